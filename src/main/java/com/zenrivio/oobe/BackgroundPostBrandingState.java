/*
 * Finishes background registration once branding is done, using static methods that keep no fields
 * and reach shared state through singleton stores obtained from the context. launch copies device
 * and config facts (tablet, preload, initial-scan flags) into StateManager and
 * RegistrationStorage. startServicesAfterActivation3 starts messaging registration on a background
 * executor and asks for heartbeat scheduling. sendActivationDone then copies registration data,
 * loads telephony info and runs startPostActivationProcesses, which sends a fixed series of
 * broadcasts, marks registration completed and shows a notification. BackgroundRegistrationImpl
 * calls startServicesAfterActivation3 before sendActivationDone.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.activation.ActivationManager;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.messaging.MessagingDelegate;
import com.zenrivio.messaging.MessagingService;
import com.zenrivio.notificationtray.NotificationStore;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.core.SubscriptionCheckThread;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

final class BackgroundPostBrandingState {
    private static final String TAG = "BackgroundPostDynamicBrandingState";

    public static void launch(Context context) {
        LogFacade.debug(TAG, "launchBGPostBrandingState start");
        // The tablet mark is only ever set here, never cleared, so a non-tablet launch leaves any
        // earlier mark in place.
        if (CommonPhoneUtils.isTablet(context)) {
            StateManager stateManager = StateManager.getInstance(context);
            stateManager.markTablet();
        }
        // Both branches write the flag, so the stored preload value always follows the current
        // config and overwrites any earlier value.
        if (ConfigManager.getInstance(context).isPreloadEnabled()) {
            RegistrationStorage.getInstance(context).setPreloadEnabled(true);
        } else {
            RegistrationStorage.getInstance(context).setPreloadEnabled(false);
        }
        // bit 1: VSM initial scan, bit 2: AP initial scan
        final int oobeFlags = StateManager.getInstance(context).getOobeFlags(3);
        // Each scan flag is one bit tested on its own: with oobeFlags = 2 the mask 1 gives 0, so
        // the VSM scan is disabled and the next line enables the AP scan; with 3 both are enabled
        // and with 0 both are disabled.
        StateManager.getInstance(context).setVsmInitialScanEnable(((oobeFlags & 1) != 0));
        StateManager.getInstance(context).setApInitialScanEnable(((oobeFlags & 2) != 0));
    }

   /**
    * Messaging registration runs asynchronously, so the services-started flag and the heartbeat
    * broadcast below happen before register2 finishes, and also when it fails or when messaging is
    * unavailable.
    */
   static void startServicesAfterActivation3(Context context) {
        LogFacade.debug(TAG, "Starting services after activation");
        // Declared final so the anonymous Runnable can capture it.
        final MessagingService messagingService = new MessagingDelegate(context);
       if (messagingService.isAvailable2()) {
           BackgroundExecutor.execute(new Runnable() {
               @Override
               public void run() {
                   try {
                       // Any exception from registration is logged and dropped, so a failure here
                       // never stops the rest of the activation steps.
                       messagingService.register2();
                   } catch (Exception e) {
                       LogFacade.info(TAG, "startServicesAfterActivation()", e);
                   }
               }
           });
       }
        RegistrationStorage.getInstance(context).setServicesStarted(true);
        context.sendBroadcast(QuaveVexIntents.SCHEDULE_HB.createIntent(context));
    }
    
    /**
     * Saves email and MCC into RegistrationStorage, loads telephony info and only then starts the
     * post-activation broadcasts, so those steps run with telephony data already loaded.
     */
    static void sendActivationDone(Context context) {
        LogFacade.debug(TAG, "sendingBGActivationDone start");
        String newEmail = RegistrationStorage.getInstance(context).getUserEmail();
        // An empty user email leaves the stored default email unchanged rather than clearing it.
        if (!TextUtils.isEmpty(newEmail)) {
            // save default email registered with mcafee
            RegistrationStorage.getInstance(context).setDefaultEmail(newEmail);
        }

        String mcc = CommonPhoneUtils.getMcc(context);
        LogFacade.debug(TAG, "setting MCC now for OOBE registration to: " + mcc);
        // An empty MCC skips the write, so whatever MCC was stored earlier is kept.
        if (!TextUtils.isEmpty(mcc)) {
            RegistrationStorage.getInstance(context).setMcc(mcc);
        }

        if (ConfigManager.getInstance(context).getBooleanConfig(
                ConfigManager.Configuration.PAYMENT_ENABLED)) {
            final long regTime = RegistrationStorage.getInstance(context).getRegistrationTime();
            RegistrationStorage.getInstance(context).setRegistrationTime(regTime);
        }

        completeActivation(context);
        // start post activation processes
        startPostActivationProcesses(context);

        LogFacade.debug(TAG, "sendingBGActivationDone end");
    }

    private static void completeActivation(Context context) {
        ActivationManager activationManager = ActivationManager.getInstance(context);
        activationManager.loadTelephonyInfo();
    }

    /**
     * Runs the post-activation steps in a fixed order: service scheduling, the JunkFilou listener
     * notice, the subscription alarm, the third-party app load, the state broadcast, the
     * completion flag and broadcast, and finally the notification.
     */
    private static void startPostActivationProcesses(Context context) {
        LogFacade.debug(TAG, "startBGPostActivationProcesses start");

        // The welcome screen is marked shown only when legacy activation support is off; with it
        // on, the stored value is left untouched.
        if (!ConfigManager.getInstance(context).getBooleanConfig(
                ConfigManager.Configuration.LEGACY_ACTIVATION_SUPPORT)) {
            StateManager.getInstance(context).setWelcomeScreenShown(true);
        }

        context.sendBroadcast(QuaveVexIntents.SCHEDULE_SERVICE.createIntent(context));

        JunkFilouDelegate junkfilou = new JunkFilouDelegate(context);
        junkfilou.notifyListenersAsync();

        LogFacade.debug(TAG, "After startOtherComponentsAfterActivation");

        SubscriptionCheckThread.scheduleSubscriptionAlarm(context, true);
        LogFacade.debug(TAG, "After setupServiceAfterActivation");

        LogFacade.debug(TAG, "building third party apps");

        // load third party apps
        context.sendBroadcast(QuaveVexIntents.LOAD_THIRD_PARTY_APPS.createIntent(context));

        // set the broadcast state receiver..
        Intent intent = new Intent(QuaveVexIntents.STATE_RECEIVER.toString()).putExtra("state", 1);
        context.sendBroadcast(intent);

        // The completed flag is stored before REGISTRATION_COMPLETE is broadcast, so receivers
        // that read RegistrationStorage already see it as true.
        RegistrationStorage.getInstance(context).setRegistrationCompleted(true);
        context.sendBroadcast(QuaveVexIntents.REGISTRATION_COMPLETE.createIntent(context));

        // raise notification for activation done
        NotificationStore.getInstance(context).show(
                context.getResources().getInteger(ResourceIds.integer.ws_ntf_register_now_id));

        LogFacade.debug(TAG, "startBGPostActivationProcesses end");
    }

}
