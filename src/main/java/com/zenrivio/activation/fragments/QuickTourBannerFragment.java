/*
 * Controls a banner that opens the quick tour, shown only to users who are neither registered nor
 * under forced registration. refreshVisibility recomputes visibility on resume, on subscription
 * state changes and on QuickTourState notifications. The latter two are posted to the UI thread
 * through one shared runnable. The QuickTourState observer is added in onResume and removed,
 * followed by release, in onPause.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.intel.android.logging.LogFacade;
import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.fragment.toolkit.PrioritizedFragment;
import com.zenrivio.junkfilou.JunkFilouListener;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.Observable;
import java.util.Observer;

public class QuickTourBannerFragment extends BannerFragment implements JunkFilouListener {

    /**
     * One runnable is reused by both callbacks, so each one posts the same refresh.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshVisibility();
        }
    };

    private final Observer licenseObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            Activity activity = getActivity();
            if(activity != null) {
                activity.runOnUiThread(refreshTask);
            }
        }
    };

    @Override
    protected void initializeAttributes(Context context) {
        super.initializeAttributes(context);

        title = context.getText(ResourceIds.string.qt_banner_text);
        layoutId = ResourceIds.layout.quicktour_banner;
        showByDefault = false;
        intentAction = "com.ixsarix.show_quicktour";
    }

    @Override
    public void onStateChanged() {
        Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(refreshTask);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        LogFacade.debug("OneClickDownloadBannerFragment", "onCreateView");
        setRiskLevel(RiskLevel.Upsell);
        iconView.setVisibility(View.GONE);
        setSummary((CharSequence) null);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        QuickTourState.getInstance().removeObserver(licenseObserver);
        QuickTourState.getInstance().release();
    }

    @Override
    public void onResume() {
        super.onResume();
        QuickTourState.getInstance().addObserver(licenseObserver);
        // Refreshes right after registering, so the banner matches the current state without
        // waiting for a notification.
        refreshVisibility();
    }

    private void refreshVisibility() {

        Activity activity = getActivity();

        if(activity != null) {
            boolean showBanner = false;
            boolean registered = RegistrationStorage.getInstance(activity).isRegistered();
            boolean isForcedReg = ConfigManager.getInstance(activity).getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION);
            if(!registered && !isForcedReg) {
                QuickTourState.getInstance().refresh();
                // Counts visible fragments in the container's current fragment; any other fragment
                // type leaves showBanner false, so the banner is hidden.
                Object topFragment = getContainer().getFragment();
                if (topFragment instanceof PrioritizedFragment) {
                    int visibleCount = ((PrioritizedFragment) topFragment).getVisibleCount();
                    if(isHidden()) {
                        // A hidden banner is added to the count as if it were shown; for example,
                        // 0 while hidden becomes 1.
                        ++visibleCount;
                    }
                    // Shows unless the count is other than 1 while QuickTourState is active: a
                    // count of 1 always shows, and an inactive state shows at any count.
                    if(1 != visibleCount && QuickTourState.getInstance().isActive()) {
                        showBanner = false;
                    } else {
                        showBanner = true;
                    }
                }
            }

            // setHidden runs only when the current state differs from the wanted one.
            if(showBanner == isHidden()) {
                setHidden(!showBanner);
            }
        }
    }
}
