/*
 * Drives a repeating notification that asks the user to set security questions. Each counted round
 * is stored in StateManager, and the tip stops once the stored count passes the configured limit.
 * The constructor reads a launch reason extra, and run uses it with the count to skip, only
 * reschedule, or show the notification and reschedule. scheduleNextTask sets the next alarm and
 * raises the stored count except on boot launches, and cancelUserTipScheduler cancels the pending
 * alarm. scheduleNextTask uses the userTipCount field that run loads, so run must come first.
 */
package com.ixsarix.taskScheduler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.intel.android.logging.LogFacade;
import com.zenrivio.commandService.CommandService;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.QuaveVexIntents;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SecurityQuestionUserTipSchedulerTask extends TaskBase {

	private CommandService commandService;
	/**
	 * Loaded from StateManager in run; if scheduleNextTask runs before that, it stores 1.
	 */
	private int userTipCount = 0;
	/**
	 * Stays empty without a launch intent. An intent lacking the extra sets it to null, which the
	 * TextUtils.isEmpty checks treat as empty.
	 */
	private String launchReason = "";
	
	public SecurityQuestionUserTipSchedulerTask(Context context, CommandService commandService, Intent launchIntent) {
		super(context);
		this.commandService = commandService;
		
		if(launchIntent != null) {
			launchReason = launchIntent.getStringExtra("sq.user.tip.scheduler.launch");
			LogFacade.debug("SecurityQuestionUserTipSchedulerTask", "ALARM_EXTRA_COUNT =" + launchIntent.getIntExtra(Intent.EXTRA_ALARM_COUNT, -1));
		}
	}
	
	public static void cancelUserTipScheduler(Context context) {
		cancelAlarm(context, QuaveVexIntents.SECURITY_QUESTION_USER_TIP_SCHEDULER.createIntent(context), SchedulerService.class);
	}
	
	/**
	 * @return true if the stored user tip count has not passed SECURITY_QUESTION_USER_TIP_SCHEDULE_LIMIT
	 */
	public static boolean shouldShowUserTip(Context context) {
		
		ConfigManager configMgr = ConfigManager.getInstance(context);
		StateManager stateMgr = StateManager.getInstance(context);
		int userTipCount = stateMgr.getSecurityQuestionsTipCount();
		// With a limit of 3, stored counts 0 to 3 return true and 4 returns false.
		int maxUserTipCount = configMgr.getIntConfig(ConfigManager.Configuration.SECURITY_QUESTION_USER_TIP_SCHEDULE_LIMIT);
		
		/*
		 * We should show usertip scheduler 
		 *      when current scheduleCount is less than or equal to the SECURITY_QUESTION_USER_TIP_SCHEDULE_LIMIT configured
		 * 
		 * We should not trigger show usertip scheduler
		 *      when current scheduleCount is greater than SECURITY_QUESTION_USER_TIP_SCHEDULE_LIMIT configured
		 */
		return userTipCount <= maxUserTipCount;
	}
	
	private void showUserTipNotification() {
		LogFacade.debug("SecurityQuestionUserTipSchedulerTask", "showUserTipNotification called");
		NotificationManager mNotificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification;
		int icon = ResourceIds.drawable.shell;

		String statusLabel = String.format(context.getString(ResourceIds.string.user_tip_notification_description),
						context.getResources().getString(ResourceIds.string.app_short_name));
		
		Intent uiIntent = QuaveVexIntents.SHOW_SECURITY_QUESTION_USER_TIP.createIntent(context)
				.putExtra("VISITED_FROM", "notification");
		
		// Request code 0 with FLAG_UPDATE_CURRENT makes repeated notifications reuse one
		// PendingIntent and refresh its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, uiIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Notification.Builder is available from API 11; older devices use the legacy constructor
		// plus a reflective setLatestEventInfo call.
		if (Build.VERSION.SDK_INT >= 11) {
			Notification.Builder builder = new Notification.Builder(context);

			builder.setSmallIcon(icon);
			builder.setWhen(System.currentTimeMillis());
			builder.setTicker(context.getText(ResourceIds.string.ws_set_security_question));
			builder.setContentTitle(context.getText(ResourceIds.string.ws_set_security_question));
			builder.setContentText(statusLabel);
			builder.setContentIntent(contentIntent);

			notification = builder.build();

		} else {
			notification = new Notification(icon, context.getText(ResourceIds.string.ws_set_security_question), System.currentTimeMillis());
			try {
				// The method is looked up reflectively, so it is not needed at compile time. Any
				// reflective failure is swallowed and the notification is still posted.
				Method setLatestEventInfo = Notification.class.getDeclaredMethod("setLatestEventInfo", new Class[] {Context.class, CharSequence.class, CharSequence.class, PendingIntent.class });
				setLatestEventInfo.invoke(notification, context, context.getText(ResourceIds.string.ws_set_security_question), statusLabel, contentIntent);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (InvocationTargetException e) {
			}
		}
		
		// Send the notification.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The shared Constants.NOTIFICATION_ID replaces any notification already posted under that
		// id instead of adding another.
		mNotificationMgr.notify(Constants.NOTIFICATION_ID, notification);
	}
	
	@Override
	public void run() {
		LogFacade.debug("SecurityQuestionUserTipSchedulerTask", "SecurityQuestionUserTipSchedulerTask is starting .... ");
		if (commandService != null) {
			commandService.operationStart("SecurityQuestionUserTipSchedulerTask", "SecurityQuestionUserTipSchedulerTask is starting .... ");
			
			ConfigManager configMgr = ConfigManager.getInstance(context);
			// A false SECURITY_QUESTION_ENABLED or an interval of zero or less disables the tip
			// entirely.
			if (configMgr.getBooleanConfig(ConfigManager.Configuration.SECURITY_QUESTION_ENABLED)
					&& (configMgr.getLongConfig(ConfigManager.Configuration.SECURITY_QUESTION_USER_TIP_INTERVAL) > 0)) {
				StateManager stateMgr = StateManager.getInstance(context);
				userTipCount = stateMgr.getSecurityQuestionsTipCount();
				int maxUserTipCount = configMgr.getIntConfig(ConfigManager.Configuration.SECURITY_QUESTION_USER_TIP_SCHEDULE_LIMIT);
				 // Trace with a limit of 3: a count of 4 returns with nothing scheduled. An
				 // on.upgrade launch with a count of 2 also returns, but with a count of 0 it
				 // falls through. A count of 0, or any on.boot.completed launch, only reschedules.
				 // Otherwise, for example a count of 2 with no reason, the notification is shown
				 // and the next round is scheduled.
				 if (userTipCount > maxUserTipCount
						 || (!TextUtils.isEmpty(launchReason) && launchReason.equals("on.upgrade") && userTipCount != 0)) {
					 return;
				 } else if (userTipCount == 0
						 || (!TextUtils.isEmpty(launchReason) && launchReason.equals("on.boot.completed"))) {
					 // On the first round the count moves from 0 to 1 with no notification, so the
					 // first tip appears one interval later.
					 scheduleNextTask();
				 } else {
					 showUserTipNotification();
					 scheduleNextTask();
				 }
			}
		}
	}

	public void scheduleNextTask() {
		ConfigManager configManager = ConfigManager.getInstance(context);
		long interval = configManager.getLongConfig(ConfigManager.Configuration.SECURITY_QUESTION_USER_TIP_INTERVAL);
		Intent intent  = QuaveVexIntents.SECURITY_QUESTION_USER_TIP_SCHEDULER.createIntent(context);
		scheduleTask(intent, interval);
		
		// A boot launch re-arms the alarm without counting, so a reboot does not use up one of the
		// allowed rounds.
		if (TextUtils.isEmpty(launchReason) || (!launchReason.equals("on.boot.completed"))) {
			StateManager stateMgr = StateManager.getInstance(context);
			// Stores one more than the value run read, for example 2 becomes 3.
			stateMgr.setSecurityQuestionsTipCount(userTipCount + 1);
		}
	}
}
