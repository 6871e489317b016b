/*
 * Base for scheduler tasks: it keeps the application context and provides static helpers that set
 * or cancel one-shot AlarmManager alarms that start a service with a given intent. scheduleTask
 * puts an intent on SchedulerService at the current time plus a delay, replacing any alarm for the
 * same intent. Subclasses supply run.
 */
package com.ixsarix.taskScheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.utils.AlarmUtils;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.utils.QuaveVexIntents;

public abstract class TaskBase
{
	protected static final String LOG_TAG = "TaskBase";
	protected Context context;

	public TaskBase(Context context)
	{
		// Keeping the application context rather than the caller's avoids holding an activity or
		// service beyond its lifetime.
		this.context = context.getApplicationContext();
	}

	public static void cancelAlarm(Context context, Intent intent, Class<?> serviceClass)
	{
		// PendingIntent matching compares action, data, type, component and categories but not
		// extras. The class must therefore be set the same way here as when scheduling, or the
		// alarm is not found.
		intent.setClass(context, serviceClass);
		// FLAG_NO_CREATE returns null when no matching pending intent exists, so cancelling an
		// alarm that was never scheduled does nothing.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_NO_CREATE);
		if(pendingIntent != null) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pendingIntent);
		}
	}
	
	public static void scheduleAlarm(Context context, Intent intent, Class<?> serviceClass,
			int rtcIndex, long schedulingTime, boolean override){
		intent.setClass(context, serviceClass);
		PendingIntent pendingIntent;
		// With override set, an existing alarm is rescheduled to the new time with the new extras.
		// Without it, an existing pending intent means nothing is scheduled and the earlier alarm
		// keeps its time.
		if(override) {
			pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pendingIntent = PendingIntent.getService(context, 0, intent,
					PendingIntent.FLAG_NO_CREATE);
			if(pendingIntent == null) {
				pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				pendingIntent = null;
			}
		}
		if (pendingIntent != null) {
			if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
				LogFacade.debug(
						serviceClass.toString(),
						"Pending intent is not null and update existing is " + override);
			}
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			AlarmUtils.scheduleOneShot(am, rtcIndex, schedulingTime, pendingIntent);
		} else {
			if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
				LogFacade.debug(
						serviceClass.toString(),
						"Pending intent is null and update existing is " + override);
			}
		}
	}
	
	public static void scheduleAlarmForIntent(Context context, QuaveVexIntents action,
			Class<?> serviceClass, int rtcIndex, long schedulingTime, boolean override) {
		scheduleAlarm(context, action.createIntent(context), serviceClass, rtcIndex,
				schedulingTime, override);
	}

	public void scheduleTask(Intent intent, long taskDuration)
	{
		long currentTime = System.currentTimeMillis();
		// taskDuration is a delay in milliseconds; for example 300000 fires five minutes from now
		// on the RTC clock, which does not wake a sleeping device.
		long timeNow = currentTime + taskDuration;
		scheduleAlarm(context, intent, SchedulerService.class, AlarmManager.RTC, timeNow,
				true);
	}

	public abstract void run();
}
