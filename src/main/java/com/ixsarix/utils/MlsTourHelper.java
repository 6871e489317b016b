/*
 * Decides whether to offer the quick tour and launches it. shouldShowMlsTour returns true only
 * when config enables the tour, StateManager says the tour is not completed and the network is
 * connected. The tour must also either not have started yet or be forced by config.
 * launchMlsQuickTour marks the tour as started before starting its activity, so later checks
 * return false unless the force flag is set.
 */
package com.ixsarix.utils;

import android.app.Activity;
import android.content.Intent;

import com.intel.android.logging.LogFacade;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

public class MlsTourHelper {

    private static final String TAG = "MLSTourHelper";

    public static boolean shouldShowMlsTour(Activity activity) {
        ConfigManager cm = ConfigManager.getInstance(activity);
        boolean showTour = cm.isShowMlsQuickTour();
        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.debug(TAG, "MLS, shouldShowMLSTour = "  + showTour);
        }

        if (showTour) {
            boolean tourCompleted = StateManager.getInstance(activity).isMlsQuickTourCompleted();
            if (LogFacade.isLoggable(TAG, 3)) {
                LogFacade.debug(TAG, "MLS, tourCompleted = "  + tourCompleted);
            }

            if(!tourCompleted) {
                if (CommonPhoneUtils.isNetworkConnected(activity)) {
                    boolean forceShowTour = cm.isForceMlsQuickTour();
                    boolean tourStarted = StateManager.getInstance(activity).isMlsQuickTourStarted();
                    if (LogFacade.isLoggable(TAG, 3)) {
                        LogFacade.debug(TAG, "MLS, tourStarted = "  + tourStarted + ", shouldForceTour = " + forceShowTour);
                    }
                    // Once launchMlsQuickTour has run, tourStarted stays true, so only the force
                    // flag lets the tour show again.
                    if (!tourStarted || forceShowTour) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void launchMlsQuickTour(Activity activity) {
        StateManager.getInstance(activity).setMlsQuickTourStarted(true);
        Intent intent = QuaveVexIntents.SHOW_MLS_QUICKTOUR.createIntent(activity);
        intent.putExtra("INTENT_EXTRA_MLS_TOUR", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The result returns to this activity's onActivityResult under request code 5051. The
        // intent carries the tour extra and the no-animation flag.
        activity.startActivityForResult(intent, 5051);
    }
}
