/*
 * Receives the app's own broadcast intents. handleReceive records the current configuration, then
 * hands the real work to a background executor. There, activated devices get their tasks and
 * subscription alarm rescheduled, and the intent's action selects the work: SMS send results,
 * subscription and heartbeat scheduling, device-admin lock, upsell notifications, registration and
 * browsing events, app list refresh, or debug log control. SMS failures feed two retry paths that
 * store the message in AppConfigStore and start a resend service. Any throwable in the background
 * work is caught and at most logged.
 */
package com.ixsarix.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.framework.PostponableReceiver;
import com.zenrivio.junkfilou.JunkFilouApi;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.property.UserProperties;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.CommandWrapper;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.notification.EventBasedNotification;
import com.ixsarix.notification.NotificationUpdater;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationManager;
import com.ixsarix.sms.SmsSender;
import com.ixsarix.taskScheduler.TaskScheduler;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DebugLoggingUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.logging.LogManager;

public class QuaveVexReceiver extends PostponableReceiver {

	/**
	 * Assigned inside the background task on each broadcast rather than in handleReceive.
	 */
	AppConfigStore dataStorage;

	/**
	 * Acts only when auto backup is on and getOsVersion reports below 4. It clears all
	 * TaskScheduler tasks before scheduling them again, so the schedule is rebuilt rather than
	 * added to.
	 */
	public static void rescheduleTasks(Context context) {
		AppConfigStore dataStorage = AppConfigStore.initBuddyUri(context);
		if (dataStorage.isAutoBackupEnabled()) {
			if (CommonPhoneUtils.getOsVersion(context) < 4) {
				TaskScheduler.clearTasks(context);
				TaskScheduler
						.scheduleTasks(context);
			}
		}
	}

	/**
	 * Retry path for messages to the SMS gateway. The retry count picks how the gateway number is
	 * prefixed, then the message is stored and the resend service is started. Counts outside 2 to
	 * 4 do nothing.
	 */
	private void resendSms(Context context, Intent intent, int result) {
		// A missing retry extra reads as 0, which falls outside both retry ranges handled below.
		int numTries = intent.getIntExtra("com.ixsarix.sms.retries", 0);
		if (numTries > 1 && numTries <= 4) {
			String address = intent.getStringExtra("com.ixsarix.sms.address");
			String smsBody = intent.getStringExtra("com.ixsarix.sms.body");
    		AppConfigStore dataStorage = AppConfigStore.initBuddyUri(context);
			
			if (LogFacade.isLoggable("QuaveVexReceiver", 3)) {
        		LogFacade.debug("QuaveVexReceiver", "resendCDMASMS numTries " + numTries 
        				+ " address " + address + " SMS body " + smsBody);
    		}	
			// Example with gateway number N: 4 tries gives "00" + N, 3 gives "0" + N, and 2 gives
			// N. The range check above leaves no other case.
			switch(numTries) {
    			case 4:
    				address = "00" + dataStorage.getSmsGatewayNumber();
    				break;
    			case 3:
    				address = "0" + dataStorage.getSmsGatewayNumber();
    				break;
    			case 2:
    				address = dataStorage.getSmsGatewayNumber();
    				break;
    		}		
			if (LogFacade.isLoggable("QuaveVexReceiver", 3)) {
        		LogFacade.debug("QuaveVexReceiver", "SMS Address " + address + " SMS body " + smsBody);
    		}	

			// Always stored with the delete flag false; the incoming com.ixsarix.sms.delete extra
			// is not consulted on this path.
			AppConfigStore.initBuddyUri(context).storeSms(address, smsBody, numTries,
					false);
			Intent i = QuaveVexIntents.RESEND_STORED_SMS.createIntent(context);
			context.startService(i);
		}
	}

	/**
	 * Generic retry. With 2 or 3 tries, the message is stored with its delete flag and resent once
	 * the phone reports in service. With 1 or fewer, including the default 0, the original intent
	 * is sent again at once through SmsSender. Above 3, nothing happens.
	 */
	private void retrySendSms(Context context, Intent intent, int result){
        int numTries = intent.getIntExtra("com.ixsarix.sms.retries", 0);
        if (numTries > 1 && numTries <= 3) {
            String address = intent.getStringExtra("com.ixsarix.sms.address");
            String smsBody = intent.getStringExtra("com.ixsarix.sms.body");
            boolean deleteSms = intent.getBooleanExtra("com.ixsarix.sms.delete", false);
            AppConfigStore.initBuddyUri(context).storeSms(address, smsBody,
                    numTries, deleteSms);


            PhoneStateListener mPhoneStateListener = null;
            final TelephonyManager mTelephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Resend the stored SMS once the phone is back in service
            mPhoneStateListener = new PhoneStateListener() {
                @Override
                public void onServiceStateChanged(
                        ServiceState serviceState) {
                    if (LogFacade.isLoggable(
                            "QuaveVexReceiver", 3)) {
                        LogFacade.debug("QuaveVexReceiver",
                                "onServiceStateChanged called with state as "
                                        + serviceState.getState());
                    }
                    // The first in-service state starts the resend service and unregisters this
                    // listener with LISTEN_NONE, so each listener triggers at most one resend.
                    if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
                        LogFacade.debug("QuaveVexReceiver", "Resending stored SMS ");
                        Intent i = QuaveVexIntents.RESEND_STORED_SMS
                                .createIntent(context);
                        context.startService(i);
                        mTelephonyManager.listen(this,
                                PhoneStateListener.LISTEN_NONE);
                    }
                }

            };
            mTelephonyManager.listen(mPhoneStateListener,
                    PhoneStateListener.LISTEN_SERVICE_STATE);
        } else if(numTries <=3){
            SmsSender.sendSmsIntent(context, intent, true);
        }

    }

	/**
	 * Writes the current resource configuration to AppConfigStore and reads the EULA flag on the
	 * calling thread, before the intent checks. All other work is handed to BackgroundExecutor.
	 */
	@Override
	public void handleReceive(Context context, final Intent intent) {
		final Context appContext = context.getApplicationContext();
		Configuration configuration = context.getResources().getConfiguration();
		AppConfigStore.initBuddyUri(appContext.getApplicationContext()).updateConfiguration(
				configuration);
		// Only logged below; no branch depends on it.
		final boolean eulaAccepted = AppConfigStore.initBuddyUri(appContext)
				.isEulaAccepted();
		if (intent == null) {
			return;
		}
		String strAction = intent.getAction();
		if (strAction == null) {
			return;
		}

		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					dataStorage = AppConfigStore
							.initBuddyUri(appContext.getApplicationContext());
					// Runs for every action, before the switch, whenever the device is activated.
					// The subscription alarm is scheduled with false here and with true for
					// CHECK_SUB_SCHEDULE_CHECK.
					if (dataStorage.isActivated()) {
                        rescheduleTasks(appContext);
                        SubscriptionCheckThread
                                .scheduleSubscriptionAlarm(appContext, false);
					}
					if (LogFacade.isLoggable(
							"QuaveVexReceiver", 3)) {
						LogFacade.debug("QuaveVexReceiver", "Received "
								+ intent.getAction());
						LogFacade.debug("QuaveVexReceiver",
								"Intent gets action = " + intent.getAction());
						LogFacade.debug("QuaveVexReceiver",
								"Eula Accepted: " + eulaAccepted);
					}
					// Maps the action string to an enum constant. Actions without a case fall to
					// the default and are ignored.
					QuaveVexIntents intentAction = QuaveVexIntents
							.fromIntentString(intent.getAction());
					switch (intentAction) {

						case SEND_SMS:
							LogFacade.debug("QuaveVexReceiver", "Received com.ixsarix.send_sms");
							// Takes the same retry path as a failed send, chosen only by the retry
							// count in the intent.
							retrySendSms(appContext, intent, -1);
							break;
						case RESEND_SMS: {
							if (LogFacade.isLoggable(
									"QuaveVexReceiver", 3)) {
								LogFacade.debug("QuaveVexReceiver",
										"Received com.ixsarix.resend_sms For "
												+ intent.getStringExtra("com.ixsarix.sms.address")
												+ " : "
												+ intent.getStringExtra("com.ixsarix.sms.body"));
							}
							// For a sent-SMS broadcast, this is the outcome SmsManager reported
							// for the send.
							int result = getResultCode();
							if (LogFacade.isLoggable(
									"QuaveVexReceiver", 3)) {
								LogFacade.debug("QuaveVexReceiver",
										"Result code - " + result
												+ "Client version "
												+ CommonPhoneUtils
														.getVersionName(appContext));
							}

							// Generic failure goes to resendSms when the address contains the
							// gateway number, and to retrySendSms otherwise. Radio off, null PDU
							// and no service go to retrySendSms. Any other code, including
							// success, is only logged.
							switch (result) {
							case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
								// The address extra must be present here, or contains throws; that
								// throwable is caught by the handler at the end.
								if (intent.getStringExtra("com.ixsarix.sms.address").contains(
										AppConfigStore.initBuddyUri(
												appContext).getSmsGatewayNumber())) {
									resendSms(appContext, intent, result);
									break;
								}
								retrySendSms(appContext, intent, result);
								break;
							case SmsManager.RESULT_ERROR_RADIO_OFF:
							case SmsManager.RESULT_ERROR_NULL_PDU:
							case SmsManager.RESULT_ERROR_NO_SERVICE:
								retrySendSms(appContext, intent, result);
								break;
							default:
                                LogFacade.debug("QuaveVexReceiver", "Sent msg successfully");
                                break;
							}
							break;
						}

					case CHECK_SUB_SCHEDULE_CHECK:
						SubscriptionCheckThread
								.scheduleSubscriptionAlarm(appContext, true);
						break;

					// Locks with a delay only when the lock feature is enabled and
					// LOCK_ON_DA_DISABLE is set. The isadb extra defaults to 7 when absent.
					case DEVICEADMIN_EXECUTE_LOCK: {
						//Check for Lock On DA Disable configuration before locking phone.
						boolean bLockOnDADisable= ConfigManager.getInstance(appContext).getBooleanConfig(ConfigManager.Configuration.LOCK_ON_DA_DISABLE);
						LogFacade.debug("QuaveVexReceiver", "bLockOnDADisable :" + bLockOnDADisable);
						if (WSFeatureConfig.ELock_Device.isEnabled(appContext) && bLockOnDADisable)
							CommandWrapper.lockPhoneWithDelay(appContext, true, intent.getIntExtra("isadb", 7));
						break;
					}

                    // Hides the notification only while upsell notifications are enabled in
                    // config.
                    case HIDE_UPSELL_NOTIFICATION:
                        //Remove the upsell notification
                        if (ConfigManager.getInstance(appContext).getBooleanConfig(ConfigManager.Configuration.SHOW_UPSELL_NOTIFICATION)){
                            UpsellNotificationManager.getInstance(appContext).hideUpsellNotification();
                        }
                        break;

                    case SHOW_UPSELL_NOTIFICATION: {
                        // display upsell notification
                        LogFacade.debug("QuaveVexReceiver", "received SHOW_UPSELL_NOTIFICATION event");
                        JunkFilouApi junkfilouApi = new JunkFilouDelegate(appContext);
                        // Shows the notification and schedules the next one only for a registered
                        // user with upsell enabled, and only when the subscription type is 2 or
                        // uptrade in an active subscription is enabled.
                        if(UserProperties.getBoolean(appContext, "user_registered")
                            && ConfigManager.getInstance(appContext).getBooleanConfig(ConfigManager.Configuration.SHOW_UPSELL_NOTIFICATION)
                            && (junkfilouApi.getSubscriptionType() == 2
                                 || ConfigManager.getInstance(appContext).getBooleanConfig(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION))){
                                UpsellNotificationManager.getInstance(appContext).showUpsellNotification();
                                UpsellNotificationManager.getInstance(appContext).scheduleNextUpsellNotification();
                        }
                        break;
                    }

					// Heartbeat and scheduler-service requests are passed straight to their
					// schedulers.
					case SCHEDULE_HB:
						CommandSender.scheduleHeartbeat(appContext);
						break;

					case SCHEDULE_SERVICE:
						SchedulerService.schedule(appContext);
						break;
					case REGISTRATION_COMPLETE:
						LogFacade.debug("QuaveVexReceiver",
								"Registration completed");
						EventBasedNotification.onRegistrationComplete(appContext);
						break;
					case BROWSING_SESSION_TRIGGER:
						LogFacade.debug("QuaveVexReceiver",
								"Browsing Session Triggered");
						EventBasedNotification.onBrowsingSession(appContext);
						break;
					case LOAD_THIRD_PARTY_APPS: {
						LogFacade
								.debug("QuaveVexReceiver",
										"pulled third party data, building the app list");
						// Refreshes notifications first, then tells the JunkFilou delegate's
						// listeners to update.
						NotificationUpdater.update(appContext, true);
						JunkFilouDelegate delegate = new JunkFilouDelegate(appContext);
						delegate.notifyListeners();
						break;
					}
                    case DEBUG_LOGGING_CLICK_TIMER_OVER:
                        LogFacade.debug("QuaveVexReceiver", "DL, click timer over...");
                        // Toggles debug logging once the click timer ends.
                        DebugLoggingUtils.toggleDebugLogging(appContext);
                        break;
                    case DEBUG_LOGGING_START:
                        LogFacade.debug("QuaveVexReceiver", "DL, start logging, register stop alarm");
                        // Starts capturing logs, then schedules the alarm that later stops them.
                        LogManager.getInstance(appContext).startLogging();
                        DebugLoggingUtils.scheduleDisableLogging(appContext);
                        break;
                    case DEBUG_LOGGING_TIME_OVER:
                    // Both an expired timer and an explicit stop end capture and reset the click
                    // count.
                    case DEBUG_LOGGING_STOP:
                        LogFacade.debug("QuaveVexReceiver", "DL, logging done, send to server");
                        LogManager.getInstance(appContext).stopLogging();
                        DebugLoggingUtils.resetClickCount(appContext);
                        break;
					default:
						break;
					}
				} catch (Throwable th) {
					if (LogFacade.isLoggable(
							"QuaveVexReceiver", 3)) {
						LogFacade.debug("QuaveVexReceiver", "Exception:"
								+ th + "\n" + "Stack Trace: " + th.getStackTrace());
					}
				}
			}
		});
	}

}
