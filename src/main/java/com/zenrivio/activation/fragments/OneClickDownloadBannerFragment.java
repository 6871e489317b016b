/*
 * Shows or hides an upsell banner whose intent carries one-click download extras. updateVisibility
 * recomputes its visibility whenever the subscription listener fires or ActivationFragmentHelper
 * reports an action result. Both sources are registered in onStart and removed in onStop, and each
 * update is moved onto the UI thread before it touches the view. The banner starts hidden and
 * appears only while no action result is recorded and all config, subscription and registration
 * checks pass.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.intel.android.logging.LogFacade;
import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.junkfilou.JunkFilouListener;
import com.zenrivio.property.UserProperties;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.Observable;
import java.util.Observer;

public class OneClickDownloadBannerFragment extends BannerFragment implements JunkFilouListener, Observer {
    /**
     * Last action result from ActivationFragmentHelper; -1 means none has been recorded, and it is
     * the only value that lets the banner show.
     */
    private int actionResult = -1;

    @Override
    protected void initializeAttributes(Context context) {
        super.initializeAttributes(context);

        title = context.getText(ResourceIds.string.one_click_banner_ntf_title);
        summary = context.getText(ResourceIds.string.one_click_banner_summary);
        layoutId = ResourceIds.layout.one_click_banner;
        // Hidden until updateVisibility decides otherwise.
        showByDefault = false;
        Bundle extras = new Bundle();
        extras.putBoolean("mcafee.intent.action.ixsarix.oneclickdownload_extra", true);
        extras.putInt("mcafee.intent.action.ixsarix.oneclickdownload_extra_trigger", 0x00);
        intentExtras = extras;
    }

    @Override
    public void onStateChanged() {
        LogFacade.debug("OneClickDownloadBannerFragment", "onLicenseChanged");
        Activity activity = getActivity();

        if (activity != null) {
            // Listener callbacks may arrive off the UI thread, so the visibility change is posted
            // to it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateVisibility();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        LogFacade.debug("OneClickDownloadBannerFragment", "onCreateView");
        // Hides the icon inherited from BannerFragment, after super.onCreateView has built the
        // view.
        setRiskLevel(RiskLevel.Upsell);
        iconView.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        LogFacade.debug("OneClickDownloadBannerFragment", "onStart");
        FragmentActivity activity = getActivity();

        if (activity != null) {
            // Registers both change sources, then reads the current action result so a result
            // recorded while stopped is not missed.
            ActivationFragmentHelper.getInstance(activity).addObserver(this);
            (new JunkFilouDelegate(activity)).addListener(this);
            actionResult = ActivationFragmentHelper.getInstance(activity).getActionResult();
            updateVisibility();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LogFacade.debug("OneClickDownloadBannerFragment", "onStop");
        FragmentActivity activity = getActivity();

        if (activity != null) {
            (new JunkFilouDelegate(activity)).removeListener(this);
            ActivationFragmentHelper.getInstance(activity).deleteObserver(this);
        }
    }

    @Override
    public void update(Observable observable, Object datas) {
        final Activity activity = getActivity();
        if (activity != null) {
            // The notification payload is the new action result as an Integer.
            final int result = (Integer)datas;
            if (LogFacade.isLoggable("OneClickDownloadBannerFragment", Log.DEBUG)) {
                LogFacade.debug("OneClickDownloadBannerFragment", "update actionResult = " + result);
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Assigned on the UI thread, where updateVisibility also reads it.
                    actionResult = result;
                    updateVisibility();
                }
            });
        }
    }

    private void updateVisibility() {
        if (LogFacade.isLoggable("OneClickDownloadBannerFragment", Log.DEBUG)) {
            LogFacade.debug("OneClickDownloadBannerFragment", "updateVisibility actionResult = " + actionResult);
        }
        Activity activity = getActivity();
        if (activity != null) {
            boolean userRegistered = UserProperties.getBoolean4(activity, "user_registered");
            JunkFilouDelegate junkFilouDelegate = new JunkFilouDelegate(activity);
            long now = System.currentTimeMillis();
            long expiryTime = junkFilouDelegate.getSubscriptionExpiryTime2();

            // Milliseconds until expiry; only its sign is used, so an expiry time that is past or
            // equal to now hides the banner.
            long daysLeft = (expiryTime - now);
            // All five conditions must hold for the banner to show; for example, any recorded
            // result such as 0 hides it, even for a registered user with time left.
            if ((actionResult == -1) && ConfigManager.getInstance(activity).getBooleanConfig(ConfigManager.Configuration.ONECLICK_DOWNLOAD_ENABLED) && (daysLeft > 0)&& userRegistered && ConfigManager.getInstance(activity).getBooleanConfig(ConfigManager.Configuration.IS_PROTECT_MORE_TOP_BANNER_ENABLED)) {
                setHidden(false);
            } else {
                setHidden(true);
            }
        }
    }
}
