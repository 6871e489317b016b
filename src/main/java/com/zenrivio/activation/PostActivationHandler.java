/*
 * Finishes an activation on the activation screen: it reports a timeout through BannerManager, or
 * on success chooses the next screen, marks the device activated and starts the follow-up work.
 * completeActivation picks one of three routes (a forced subscription-key screen, the normal flow,
 * or an exit broadcast for the out-of-box flow), then in every route sets the activated flag,
 * notifies the wearable, posts the background start-up to the main looper and finishes the
 * activity. The singleton keeps the activity passed to its first getInstance call.
 */
package com.zenrivio.activation;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.intel.android.logging.LogFacade;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.notificationtray.NotificationTrayManager;
import com.zenrivio.oobe.OOBEService;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.managers.DeviceManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DeviceIdUtils;
import com.ixsarix.utils.DisplayUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.wearable.utils.WearableManager;

public class PostActivationHandler {

    private static PostActivationHandler instance = null;
    ConfigManager configManager;
    RegistrationStorage registrationStorage;
    ActivationManager services;
    ActivationFlowHelper session;
    private BannerManager banners;


    private PostActivationHandler(ActivationActivity activityContext) {
        activity = activityContext;
        appContext = activity.getApplicationContext();
        configManager = ConfigManager.getInstance(appContext);
        registrationStorage = RegistrationStorage.getInstance(appContext);
        services = ActivationManager.getInstance(appContext);
        session = ActivationFlowHelper.getInstance(appContext, activityContext);
        banners = BannerManager.getInstance(appContext, activityContext);
    }

    public synchronized static PostActivationHandler getInstance(ActivationActivity activity) {
        if (instance == null) {
            instance = new PostActivationHandler(activity);
        }

        return instance;
    }

    final ActivationActivity activity;
    Context appContext;

    public static void clearInstance() {
        instance = null;
    }

    private void notifyWearable() {
        WearableManager.getInstance().notifyActivation(appContext);
    }
    /**
     * Both timeout dialogs are non-silent, so BannerManager stores them as the pending dialog; the
     * SMS variant is chosen when activation is sent over SMS.
     */
    void showActivationFailure() {
        if (!configManager
                .getBooleanConfig(ConfigManager.Configuration.SEND_TACTIVATE_OVER_SMS)) {
            banners.showDialog(activity, Constants.DialogID.ACTIVATION_ERROR_TIMEOUT, false);
        } else {
            banners.showDialog(activity,
                    Constants.DialogID.ACTIVATION_SMS_ERROR_TIMEOUT, false);
        }
    }

    void completeActivation() {
        // Drops the ActivationManager singleton, but the services field still holds the earlier
        // instance, and getServerReply below reads from it.
        ActivationManager.clearInstance(appContext);
        // The subscription-key route needs all three: forced entry during activation, sub keys
        // enabled and a trial license; the PIN from the PIN screen goes along with the intent.
        if (this.configManager.getBooleanConfig(ConfigManager.Configuration.FORCE_SUB_KEY_DURING_ACTIVATION) &&
                this.configManager.getBooleanConfig(ConfigManager.Configuration.SUB_KEY_ENABLED) && this.configManager.isTrialLicense()) {
            registrationStorage.setSubKeyPending(true);
            activity.startActivity(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY.createIntent(appContext).
                    putExtra(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY_PIN_EXTRA.toString(), activity.pinScreen.getPin())
                    .putExtra(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY_FROM_ACT_EXTRA.toString(), true)
            );
            LogFacade.debug("SendActivationState", "Starting sub key activity");
        } else if (!activity.getIntent().getBooleanExtra("IS_OOBE_ACTIVATION", false)) {

            // While an OOBEService call is running, this branch launches nothing and does not set
            // the activate action.
            if (!(OOBEService.isCallRunning())) {
                registrationStorage.setActivateAction(true);
                boolean forceReg = configManager
                        .getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION);
                boolean isLegacyPaidUser = RegistrationStorage.getInstance(appContext)
                        .isLegacyPaidUser();

                // The quick-tour route needs all of: no account yet, CREATE_PIN on or no stored
                // PIN, not a legacy paid user, and forced registration; a user who already has a
                // PIN with CREATE_PIN off goes to the else branch.
                if (!registrationStorage.isAccountCreated()
                        && (configManager
                        .getBooleanConfig(ConfigManager.Configuration.CREATE_PIN) || !registrationStorage
                        .hasPin()) && !isLegacyPaidUser && forceReg) {

                    /**
                     * If enabled, show MLS quick tour following registration,
                     * or the main menu if it has been completed already.
                     */
                    if (configManager.isShowMlsQuickTour()) {
                        // A completed tour goes straight to the main menu; otherwise the keycard
                        // email screen flag is set before the tour starts with its extra set to 2.
                        if (StateManager.getInstance(activity).isMlsQuickTourCompleted()) {
                            activity.startActivity(QuaveVexIntents.SHOW_MAIN_MENU.createIntent(appContext));
                        } else {
                            LogFacade.debug("SendActivationState", "MLS, Showing quick tour...");
                            StateManager.getInstance(activity).setShowMlsKeycardEmailScreen(true);
                            Intent i = QuaveVexIntents.SHOW_MLS_QUICKTOUR.createIntent(activity);
                            i.putExtra("INTENT_EXTRA_MLS_TOUR", 2);
                            activity.startActivity(i);
                        }
                    } else {
                        // regular quick tour with the welcome screen
                        LogFacade.debug("SendActivationState", "Showing Welcome screen now");
                        activity.startActivity(QuaveVexIntents.SHOW_QUICKTOUR.createIntent(appContext).putExtra(
                                QuaveVexIntents.SHOW_WELCOME_PIN_EXTRA.toString(), activity.pinScreen.getPin()));
                    }
                } else {
                    /*
                     * If MLS quick tour is enabled but not completed, mark it
                     * completed and show the provisioning email screen instead.
                     */
                    if (configManager.isShowMlsQuickTour()) {
                        if (!StateManager.getInstance(activity).isMlsQuickTourCompleted()) {
                            if (LogFacade.isLoggable("SendActivationState", 3)) {
                                LogFacade.debug("SendActivationState", "MLS, enabling the uptrade (provisioning email screen) for MLS quick tour...");
                            }
                            StateManager.getInstance(activity).setMlsQuickTourCompleted(true);
                            StateManager.getInstance(activity).setShowMlsKeycardEmailScreen(true); //To go thru uptrade.
                        }
                    }

                    // show the server provided screen for non-paid licenses, main screen otherwise
                    String appLatestVersionAvailable = services.getServerReply();
                    // A server reply becomes the next screen only for non-paid licenses; paid
                    // licenses, or a null reply, open the main menu.
                    if (appLatestVersionAvailable != null && !configManager.isPaidLicense()) {
                        Intent i = IntentFactory.createIntent(activity, appLatestVersionAvailable);
                        activity.startActivity(i);
                    } else {
                        activity.startActivity(QuaveVexIntents.SHOW_MAIN_MENU.createIntent(appContext));
                    }

                }
            }

        } else {
            // LGE OOBE flow
            registrationStorage.setActivateAction(true);
            // The status bar is unfrozen before the exit action is broadcast.
            CommonPhoneUtils.freezeStatusBar(appContext, false);

            // configuring the intent for OOBE events
            Intent serviceIntent = new Intent("com.zenrivio.action.LGE_OOBE_EXIT");
            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.sendBroadcast(serviceIntent);

            LogFacade.debug("SendActivationState", "Intent with action com.zenrivio.action.LGE_OOBE_EXIT has been broadcast.");
        }
        LogFacade.debug("SendActivationState", "setActivated ");
        // Runs after every route, so the activated flag is set even when the subscription-key
        // screen is still to be completed or nothing was launched.
        registrationStorage.setActivated(true);

        //notify the wearable
        notifyWearable();

        // Notify the major receivers about the completion of the
        // activation
        try {
            // The runnable runs later on the main thread, after this method has returned and
            // finish has been called when invoked on the main thread; the try block covers only
            // creating and posting it, so an exception inside run is not caught here.
            activity.handler = new Handler(Looper.getMainLooper());
            activity.handler.post(new Runnable() {

                @Override
                public void run() {
                    appContext
                            .sendBroadcast(QuaveVexIntents.REGISTRATION_COMPLETE
                                    .createIntent(appContext));
                    appContext
                            .sendBroadcast(QuaveVexIntents.SCHEDULE_SERVICE
                                    .createIntent(appContext));
                    // Uses the activity's activationProcessor, so that field must be set on the
                    // activity by the time the runnable runs.
                    activity.activationProcessor.startServices(appContext);

                    LogFacade.debug("SendActivationState",
                            "After setupServiceAfterActivation");

                    ConfigManager configMgr = ConfigManager.getInstance(appContext);
                    if (configMgr.isOldDeviceAdministrator()) {

                        // Device admin is requested only on API 16 or later, for unlimited
                        // products or non-free licenses, when admin is not yet active and the EWS
                        // component is enabled; the toast appears if admin is still inactive right
                        // after enableAdmin.
                        boolean isUnlimitedProduct = configManager.getBooleanConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT);
                        // Don't request if device admin is already active
                        if (DeviceIdUtils.getSdkVersion(appContext) >= 16 &&
                                (isUnlimitedProduct || !configManager.isFreeLicense())
                                && !DeviceManager.getInstance((Context) activity).isAdminActive()
                                && MSSComponentConfig.EWS.isEnabled(activity)) {
                            // request device admin
                            DeviceManager.getInstance((Context) activity).enableAdmin(activity);
                            if ((DeviceManager.getInstance((Context) activity)).isAdminActive() == false) {
                                DisplayUtils.showToast(activity, Constants.ToastID.ACENTER_DEVICE_ADMIN, Toast.LENGTH_LONG);
                            }
                        }
                    }

                    LogFacade.debug("SendActivationState", "building third party apps");
                    // Notify the TP manager to build the third party app list
                    appContext.sendBroadcast(QuaveVexIntents.LOAD_THIRD_PARTY_APPS.createIntent(appContext));
                    // Clearing the Notification for the "Register Now" notification
                    NotificationTrayManager.getInstance(appContext).cancel(
                            appContext.getResources().getInteger(ResourceIds.integer.ws_ntf_register_now_id));
                }
            });
        } catch (Exception e) {
            LogFacade.debug("SendActivationState",
                    "Exception in post activation handler.");
        }
        // Finishing here removes the activation screen whichever route was taken; any activity
        // chosen above has already been requested.
        activity.finish();
    }
}
