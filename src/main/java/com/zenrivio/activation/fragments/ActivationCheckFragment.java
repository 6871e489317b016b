/*
 * Decides where the app goes after launch when the task runs. With silent activation it schedules
 * the main screen two seconds later; otherwise it reads the subscription type and registration
 * state and either finishes the task, shows a promo screen or opens the activation screen. Every
 * call of execute then starts a background thread that fetches and stores data through
 * CommonPhoneUtils. The delayed launch runnable is kept in a field so onDestroy can cancel it.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.intel.android.concurrent.UIThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.activation.DeferredRegistrationCheckReminder;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.registration.util.RegistrationUtils;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.zenrivio.junkfilou.JunkFilouDelegate;

public class ActivationCheckFragment extends TaskFragment {
    /**
     * Holds the pending delayed launch for onDestroy to cancel; stays null unless the silent
     * activation branch ran.
     */
    private Runnable mainLaunchTask = null;

    /**
     * Starts an activity but logs and swallows any exception, so a missing handler for the action
     * does not crash the task.
     */
    private final void launchIntentSafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (Exception e) {
            LogFacade.info("ActivationCheckFragment", "startActivityNoThrow", e);
        }
    }

    /**
     * Reports EULA acceptance through RegistrationUtils with the stored acceptance value and SKU
     * period in days, then starts the client update service only when CLU_ENABLED is set.
     */
    private void startClientUpdate() {
        ConfigManager configManager = ConfigManager.getInstance(getActivity());
        RegistrationUtils.onEulaAccepted(getActivity(), configManager.
                getStringConfig(ConfigManager.Configuration.EULA_ACCEPTED), configManager.getIntConfig(ConfigManager.Configuration.SKU_TIMEPERIOD_DAYS));

        if(configManager.getBooleanConfig(ConfigManager.Configuration.CLU_ENABLED)) {
            Intent updateintent = QuaveVexIntents.CLIENT_UPDATE_TASK.createIntent(getActivity());
            getActivity().startService(updateintent);
        }
    }

    /**
     * Runs the client update only when the EULA is suppressed and the stored flag is not yet set.
     */
    private void startUpdateIfEulaPending(){
        ConfigManager configManager = ConfigManager.getInstance(getActivity());
        boolean eulaSuppressed = configManager.isEulaSuppressed();
        boolean eulaStored = configManager.isStoredFlagSet();

        if(eulaSuppressed && !eulaStored) {
            startClientUpdate();
        }
    }

    @Override
    public void execute() {
        Activity activity = getActivity();

        if (activity != null) {
            ConfigManager config = ConfigManager.getInstance(activity);
            // Defaults to true, so a null config leads straight to the activation screen below.
            boolean showRegistration = true;

            if (config != null) {
                if(config.isSilentActivationEnabled()) {
                    //silent activation
                    if (config.isEulaSuppressed()) {
                        LogFacade.debug("ActivationCheckFragment", "In EULA Suppressed");
                        //start update for eula if needed
                        startUpdateIfEulaPending();
                    }

                    // The delayed task opens the main screen instead, so the registration launch
                    // below must be skipped.
                    showRegistration = false;
                    mainLaunchTask = new Runnable() {
                        @Override
                        public void run() {
                            launchIntentSafely(IntentFactory.createIntent(getActivity(), "mcafee.intent.action.main").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                            getActivity().finish();
                        }
                    };

                    // The launch happens 2000 ms later on the UI thread, and the runnable then
                    // finishes the host activity.
                    UIThreadHandler.postDelayed(mainLaunchTask, 2000);
                } else {  // not silent
                    JunkFilouDelegate d = new JunkFilouDelegate(activity);
                    int licenseType = d.getSubscriptionType2();

                    if(LogFacade.isLoggable("ActivationCheckFragment", Log.DEBUG)) {
                        LogFacade.debug("ActivationCheckFragment", "licenseType " + licenseType);
                    }

                    // Type 6 always goes to the activation screen, whatever the stored
                    // registration state.
                    if (licenseType == 6) {
                        showRegistration = true;
                    } else {
                        RegistrationStorage registrationSettings = RegistrationStorage.getInstance(activity);
                        boolean registered = registrationSettings.isActivated();

                        if (registered) {
                            showRegistration = false;
                            finish2();
                        } else if (config.getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION)) {
                            showRegistration = true;
                            StateManager stateManager = StateManager.getInstance(activity);
                            int mlsPromoState = stateManager.getMlsPromoState();

                            // With a positive promo-first setting and promo state 0, the promo
                            // screen replaces registration and the state becomes 5, so a later run
                            // in this branch opens the activation screen instead.
                            if ((config.getMlsPromoFirst() > 0) && (mlsPromoState == 0)) {
                                Intent mlsPromoFragmentIntent = QuaveVexIntents.MLS_PROMO_FRAGMENT.createIntent(getActivity());
                                startActivity(mlsPromoFragmentIntent);
                                StateManager.getInstance(activity).setMlsPromoState(5);
                                activity.finish();
                                showRegistration = false;
                            }
                        } else {
                            // Neither activated nor forced: registration is deferred and the task
                            // finishes after the optional license setup below.
                            showRegistration = false;

                            if (licenseType == 0) {
                                // permanent license: subscription runs until Long.MAX_VALUE
                                long currentTimestamp = System.currentTimeMillis();
                                long expiryTime = Long.MAX_VALUE;
                                // Whole days left, from milliseconds divided by 86 400 000 (1000 ×
                                // 60 × 60 × 24).
                                int remainingTime = (int) ((expiryTime - currentTimestamp) / (1000L * 60 * 60 * 24));
                                ConfigManager config1 = ConfigManager.getInstance(activity);
                                config1.setSubscriptionInformation(5, remainingTime, expiryTime, currentTimestamp, true);
                                int expireDay = config.getIntConfig(ConfigManager.Configuration.DEFERRED_REGISTRATION_EXPIRE_DAY);

                                // A daily reminder is scheduled only when the configured expire
                                // day is positive; 0 or a negative value skips it.
                                if (expireDay > 0) {
                                    DailyTrigger deferredRegistrationCheckTrigger = new DailyTrigger(expireDay, 0);
                                    new ScheduleManagerDelegate(activity).set2("mfe.schedule.deferred.registration.check", deferredRegistrationCheckTrigger, new DeferredRegistrationCheckReminder());

                                    if (LogFacade.isLoggable("ActivationCheckFragment", Log.DEBUG)) {
                                        LogFacade.debug("ActivationCheckFragment", "schedule: " + deferredRegistrationCheckTrigger);
                                    }
                                }
                            }
                            finish2();
                        }
                    }
                }
            }

            if (showRegistration) {
                LogFacade.debug("ActivationCheckFragment", "show registration");
                // launch registration
                final Intent activationIntent = IntentFactory.createIntent(activity, QuaveVexIntents.ACTIVATE_PHONE.toString());
                Intent splashIntent = activity.getIntent();
                // The IS_OOBE_ACTIVATION flag from the intent that started the host activity is
                // copied onto the activation intent; a missing extra counts as false.
                boolean isOOBEActivation = splashIntent.getBooleanExtra("IS_OOBE_ACTIVATION", false);

                if(LogFacade.isLoggable("ActivationCheckFragment", Log.DEBUG)) {
                    LogFacade.debug("ActivationCheckFragment", "show registration isOOBE: " + isOOBEActivation);
                }

                if (splashIntent != null && isOOBEActivation) {
                    activationIntent.putExtra("IS_OOBE_ACTIVATION", true);
                }

                launchIntentSafely(activationIntent);

                // The host activity is finished after the launch so it does not stay behind the
                // activation screen.
                activity.finish();
            }
        }

        // Runs off the UI thread on every call of execute, whichever branch was taken.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CommonPhoneUtils.fetchFfcAndStore(getActivity());
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        // Cancels a launch still waiting in its 2000 ms delay, so it does not fire after this
        // fragment is destroyed.
        if(mainLaunchTask != null) {
            UIThreadHandler.cancel(mainLaunchTask);
        }

        super.onDestroy();
    }
}
