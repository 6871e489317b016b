package com.ixsarix.fragments;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.intel.android.logging.LogFacade;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.property.ProductProperties;
import com.zenrivio.property.UserProperties;
import com.zenrivio.utils.AppVersionNumber;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.AppConfigStore;

/*
 * Updates the stored MLS display state and launch counters.
 */
public class MLSPromoCheckFragment extends TaskFragment {

    private final String tag = MLSPromoCheckFragment.class.getSimpleName();

    @Override
    public void runTask() {

        FragmentActivity activity = getActivity();
        // The Activity could have been destroyed beneath, so check it for null.
        if (activity != null) {
            checkMlsPromo(activity);
        }
    }

    public void checkMlsPromo(Context context) {

        int mlsDisplayCount = 0;
        int mlsDisplayState = 0;
        int launchCount = 0;

        ConfigManager configManager = ConfigManager.getInstance(context);

        // Read the force registration for MLS
        boolean isForceRegistration = configManager.getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION);

        if (LogFacade.isLoggable(tag, 3)) {
            LogFacade.debug(tag, "isForceRegistration  = " + isForceRegistration);
        }

        final AppConfigStore stateManager = AppConfigStore.initBuddyUri(context);

        // Current MLS display state
        mlsDisplayState = stateManager.getMlsDisplayState();
        // With forced registration the counters are neither read nor written, and the stored state
        // is written back unchanged.
        if (!isForceRegistration) {
            launchCount = stateManager.getMlsLaunchCount();

            // Read the number of total times MLS can be displayed
            mlsDisplayCount = configManager.getMlsDisplayCount();
            if (LogFacade.isLoggable(tag, 3)) {
                LogFacade.debug(tag, "mlsDisplayCount  = " + mlsDisplayCount);
            }

            // checks if the user has already registered the product or not.
            boolean isRegistered = UserProperties.getBoolean(context, "user_registered");

            // Read the number of times MLS has been displayed
            int msDisplayedCount = stateManager.getMlsDisplayedCount();

            /*
             * MLS should not be displayed if the user is already registered, MLS is already
             * disabled (state 5), mlsDisplayCount is 0 or mlsDisplayCount has been reached.
             */
            if (isRegistered || (mlsDisplayState == 5) ||
                    (mlsDisplayCount <= 0) || (msDisplayedCount >= mlsDisplayCount)) {

                // Once the state is 5 it stays 5 here, and the launch count is no longer stored.
                mlsDisplayState = 5;
            } else {

                // Number of launches before MLS is displayed the first time
                int mlsFirstCount = configManager.getMlsFirstCount();
                if (LogFacade.isLoggable(tag, 3)) {
                    LogFacade.debug(tag, "mlsFirstCount  = " + mlsFirstCount);
                }

                // Number of launches between MLS displays
                int mlsTriggerDiff = configManager.getMlsTriggerDiff();
                if (LogFacade.isLoggable(tag, 3)) {
                    LogFacade.debug(tag, "mlsTriggerDiff  = " + mlsTriggerDiff);
                }


                // The count is raised before the thresholds are compared, so a stored count of 2
                // with a threshold of 3 triggers on this run.
                launchCount++;

                // State 0 moves to 1 when both version names are non-empty and the stored one
                // compares greater than the current one, or when launchCount reaches
                // mlsFirstCount. For example, with mlsFirstCount 3 the move happens on the third
                // counted run.
                if (mlsDisplayState == 0) {

                    String prevverName = stateManager.getStoredVersionName();
                    String currverName = ProductProperties.getString(getActivity(), "product_verName");
                    AppVersionNumber prevVerNumber = new AppVersionNumber(prevverName);
                    AppVersionNumber currVerNumber = new AppVersionNumber(currverName);

                    // Leave the initial state when the stored version compares greater than the
                    // current one or once mlsFirstCount launches are reached
                    if (!(TextUtils.isEmpty(prevverName) || TextUtils.isEmpty(currverName)
                            || (prevVerNumber.compareTo(currVerNumber) <= 0))
                            || launchCount >= mlsFirstCount) {
                        mlsDisplayState = 1;
                    }
                } else if (mlsDisplayState == 3) {
                    // ready to display MLS
                    if (launchCount >= mlsTriggerDiff) {
                        mlsDisplayState = 4;
                    }
                } else if (mlsDisplayState == 2) {
                    // Leaving state 2 records one more display and restarts the count at 1. With
                    // mlsTriggerDiff 3, state 3 becomes 4 two runs later, at counts 2 and 3.
                    stateManager.setMlsDisplayedCount(msDisplayedCount + 1);
                    mlsDisplayState = 3;
                    // Restart counting launches
                    launchCount = 1;
                }

                // States 1 and 4 are never moved on by this method; only their launch count
                // advances.
                stateManager.setMlsLaunchCount(launchCount);
            }
        }

        if (LogFacade.isLoggable(tag, 3)) {
            LogFacade.debug(tag, "mlsDisplayState  = " + mlsDisplayState);
        }

        // The state is stored on every path, even when it is unchanged, before the task is
        // finished.
        stateManager.setMlsDisplayState(mlsDisplayState);
        finishTask();
    }

}
