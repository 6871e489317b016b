/*
 * Pane fragment that keeps a premium label in step with subscription state and offers permission
 * helpers to subclasses. While started it is registered as a JunkFilouListener, and both onStart
 * and each onStateChanged queue refreshPremiumLabel on the UI thread. On resume, if any mandatory
 * permission is not granted, the fragment sends the activity back after a short delay.
 */
package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.view.View;

import com.intel.android.logging.LogFacade;
import com.intel.android.concurrent.UIThreadHandler;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.junkfilou.JunkFilouApi;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.junkfilou.JunkFilouListener;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.wsstorage.ConfigManager;

public class SubPaneFragment extends PaneFragment implements JunkFilouListener {

    /**
     * A single Runnable is reused for every queued refresh.
     */
    private final Runnable refreshRunnable = new Runnable() {
        public void run() {
            refreshPremiumLabel();
        }
    };

    protected void postRefresh() {
        Activity activity = getActivity();
        // Skipped while detached, since there is no activity to post to.
        if (activity != null) {
            activity.runOnUiThread(refreshRunnable);
        }
    }

    protected void refreshPremiumLabel() {
        // The refresh may run after the fragment left its activity or lost its view, so both are
        // checked again here.
        if (isAdded() && getView() != null) {
            View sc = getView().findViewById(ResourceIds.id.premium_label);
            if (sc != null) {
                // The label is shown only when the freemium check passes, the subscription type is
                // neither 3 nor 4, and isPremiumFeature returns true. It is hidden in every other
                // case and when the layout has no premium_label.
                if (ConfigManager.getInstance(getActivity())
                        .isFreemiumFeatureEnabled(1)) {
                    JunkFilouApi filou = new JunkFilouDelegate(getActivity());
                    if (filou.getSubscriptionType2() != 3
                            && filou.getSubscriptionType2() != 4 && isPremiumFeature())
                        sc.setVisibility(View.VISIBLE);
                    else
                        sc.setVisibility(View.GONE);
                } else {
                    sc.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Empty by default; subclasses override it to name the permissions that the three helpers
     * below check.
     */
    protected String[] requiredPermissions() {
        return new String[0];
    }

    /**
     * Exceptions are logged at verbose level, and an empty array is returned instead.
     */
    protected String[] getDeniedPermissions() {
        String[] result = new String[0];
        try {
            result = PermissionUtils.getDeniedPermissions(getActivity(),
                    requiredPermissions());
        } catch (Exception e) {
            LogFacade.verbose("SubPaneFragment", "exception happened!", e);
        }
        return result;
    }

    /**
     * Returns false if the check throws.
     */
    protected boolean arePermissionsGranted() {
        boolean result = false;
        try {
            result = PermissionUtils.isAllGranted(getActivity(),
                    requiredPermissions());
        } catch (Exception e) {
            LogFacade.verbose("SubPaneFragment", "exception happened!", e);
        }
        return result;
    }

    /**
     * Returns false if the check throws.
     */
    protected boolean hasAnyPermission() {
        boolean result = false;
        try {
            result = PermissionUtils.isAnyGranted(getActivity(),
                    requiredPermissions());
        } catch (Exception e) {
            LogFacade.verbose("SubPaneFragment", "exception happened!", e);
        }
        return result;
    }

    @Override
    public void onStateChanged() {
        postRefresh();
    }

    protected void goBack() {
        // getActivity is null when the fragment is not added, so the back press is skipped then.
        if (isAdded()) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null or empty mandatory list skips the check.
        String[] permissions = getMandatoryPermissions();
        if (permissions != null && permissions.length != 0
                && !PermissionUtils
                        .isGranted(getActivity(), permissions)) {
            // not granted, go back soon
            UIThreadHandler.postDelayed(new Runnable() {
                public void run() {
                    goBack();
                }
            }, 30);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration is paired with removeListener in onStop, and the onStateChanged call below
        // refreshes the label right away.
        new JunkFilouDelegate(getActivity()).addListener(this);

        onStateChanged();
    }

    @Override
    public void onStop() {
        super.onStop();

        new JunkFilouDelegate(getActivity()).removeListener(this);
    }
}
