/*
 * Schedules and shows reminder notifications from a pipe-delimited settings message, keeping all
 * state as strings in the private "LocationReminder" SharedPreferences. initSettings must run
 * first: it wipes the store, parses the message and records the registration time.
 * scheduleNotifications then sets one alarm for a one-shot first reminder and one for a recurring
 * second reminder. LocNotifReceiver handles those alarms and shows a notification only when
 * StateManager reports activation. After each second reminder it calls scheduleSecondNotif again,
 * so the second reminder renews itself as a chain of one-shot alarms.
 */
package com.ixsarix.managers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.AlarmUtils;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

public class LocReminderMgr {

	/**
	 * Alarm target for both reminder types, with the NOTIF_TYPE extra choosing the branch; the
	 * notification's own tap intent carries -1, so taps reach the final branch, which does
	 * nothing.
	 */
	public static class LocNotifReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context _ctx, Intent _intent) {
			String productName = AppConfigStore.initBuddyUri(_ctx).getApplicationName();
			StateManager sm = StateManager.getInstance(_ctx);
			int lNotifType = _intent.getIntExtra("NOTIF_TYPE", -1);
			if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
				LogFacade.debug(LOG_TAG, "onReceive:called lNotifType"
						+ lNotifType);
			}

			if (NOTIF_TYPE_FIRST == lNotifType) {
				LogFacade.debug(LOG_TAG, "onReceive:first notification shown");
				// The shown flag is written before the activation check, so a suppressed first
				// reminder still counts as done and scheduleFirstNotif will not set it again.
				setPref(_ctx, SP_KEY_FIRST_NOTIF_SHOWN, "true");
				if (sm.isActivated()) {

					String title = StringUtils.formatTemplate(
							_ctx.getString(ResourceIds.string.ws_loc_notification_title_rec),
							new String[] { productName });
					String message = StringUtils.formatTemplate(
							_ctx.getString(ResourceIds.string.ws_loc_notification_msg_rec),
							new String[] { productName });
					showNotification(_ctx, title, message);
				} else {
					if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
						LogFacade
								.debug(LOG_TAG,
										"Product not activated and thus suppressing the notification");
					}

				}

			} else if (NOTIF_TYPE_SECOND == lNotifType) {
				LogFacade.debug(LOG_TAG, "onReceive:second notification shown");
				// This time is stored before rescheduling so that scheduleSecondNotif sees last >=
				// next and works out a fresh time instead of reusing the one that just fired; it
				// is stored even when the notification is suppressed.
				setPref(_ctx, SP_KEY_LAST_SEC_NOTIF_TIME,
						String.valueOf(System.currentTimeMillis()));
				if (sm.isActivated()) {
					String title = StringUtils.formatTemplate(
							_ctx.getString(ResourceIds.string.ws_loc_notification_title_rec),
							new String[] { productName });
					String message = StringUtils.formatTemplate(
							_ctx.getString(ResourceIds.string.ws_loc_notification_msg_rec),
							new String[] { productName });
					showNotification(_ctx, title, message);
				} else {
					if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
						LogFacade
								.debug(LOG_TAG,
										"Product not activated and thus suppressing the notification");
					}

				}
				// On each second notification schedule the next
				scheduleSecondNotif(_ctx);
			} else {
				LogFacade
						.debug(LOG_TAG,
								"onReceive:may be called because of notification click, don't do anything");
			}
		}

	}

	private static String formatTime(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss");
		Date atime = new Date(time);

		return sdf.format(atime);

	}

	private static final String LOG_TAG = "LocReminderMgr";

	/**
	 * These strings are the stored key names; renaming one leaves values saved under the old name
	 * unread.
	 */
	private static final String SP_KEY_LAST_SEC_NOTIF_TIME = "lastSectNotifTime";
	private static final String SP_KEY_NEXT_SEC_NOTIF_TIME = "nextSectNotifTime";
	private static final String SP_KEY_FIRST_NOTIF_SHOWN = "firstNotifShown";
	private static final String SP_KEY_FIRST_NOTIF_PERIOD = "firstNotifPeriod";
	private static final String SP_KEY_SEC_NOTIF_PERIOD = "secNotifPeriod";
	private static final String SP_KEY_SEC_NOTIF_RAMDOM_PERIOD = "secNotifRamdomPeriod";
	private static final String SP_KEY_SEC_NOTIF_RAMDOM_START_TIME = "secNotifRamdomStartTime";
	private static final String SP_KEY_SEC_NOTIF_RAMDOM_END_TIME = "secNotifRamdomEndTime";
	private static final String SP_KEY_PRODUCT_REG_TIME = "productRegTime";

	private static final int NOTIF_REQUEST_CODE_FIRST = 2030507;

	private static final long MILLISEC_IN_A_SECOND = 1000;

	private static final long MILLISEC_IN_A_HOUR = 3600 * MILLISEC_IN_A_SECOND;

	private static final long MILLISEC_IN_A_DAY = 24 * MILLISEC_IN_A_HOUR;

	private static final int NOTIF_TYPE_FIRST = 1;

	private static final int NOTIF_TYPE_SECOND = 2;

	/**
	 * With an empty store both schedulers read their "-1" defaults and set no alarm, so
	 * initSettings has to run before this.
	 */
	public static void scheduleNotifications(Context _ctx) {
		LogFacade.debug(LOG_TAG, "scheduleNotification called");
		scheduleFirstNotif(_ctx);
		scheduleSecondNotif(_ctx);
	}

	private static void scheduleAlarm(Context _ctx, long time,
			int notificationType,int requestCode) {
		AlarmManager manager = (AlarmManager) _ctx
				.getSystemService(Context.ALARM_SERVICE);
		Intent lNotifReceiver = new Intent(_ctx, LocNotifReceiver.class);
		lNotifReceiver.putExtra("NOTIF_TYPE", notificationType);
		// FLAG_CANCEL_CURRENT with a per-type request code means a new schedule of a type drops
		// its earlier pending alarm; the first and second types use different codes, so they never
		// replace each other.
		PendingIntent lNotifIntent = PendingIntent.getBroadcast(_ctx,
				requestCode, lNotifReceiver,
				PendingIntent.FLAG_CANCEL_CURRENT);
		// RTC is wall-clock time and, unlike RTC_WAKEUP, does not wake a sleeping device; the
		// alarm is delivered when the device next wakes.
		AlarmUtils.scheduleOneShot(manager, AlarmManager.RTC, time, lNotifIntent);
	}

	/**
	 * Raw parsed fields: the first period in seconds, the second period and its random spread in
	 * whole days, and the daily window bounds as decimal hours.
	 */
	static class ReminderSettings {
		String header;
		String firstNotifPeriod;
		String secNotifPeriod;
		String secNotifRandomPeriod;
		String secNotifRandomStartTime;
		String secNotifRandomEndTime;
	};

	private static final int NOTIF_REQUEST_CODE_SECOND = 2030608;

	private static void saveSettings(Context _ctx, ReminderSettings _settings) {
		SharedPreferences sp = _ctx.getSharedPreferences("LocationReminder",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putString(SP_KEY_FIRST_NOTIF_PERIOD, _settings.firstNotifPeriod);
		e.putString(SP_KEY_SEC_NOTIF_PERIOD, _settings.secNotifPeriod);
		e.putString(SP_KEY_SEC_NOTIF_RAMDOM_PERIOD, _settings.secNotifRandomPeriod);
		e.putString(SP_KEY_SEC_NOTIF_RAMDOM_START_TIME, _settings.secNotifRandomStartTime);
		e.putString(SP_KEY_SEC_NOTIF_RAMDOM_END_TIME, _settings.secNotifRandomEndTime);
		String time = String.valueOf(System.currentTimeMillis());
		// One timestamp serves as the base for the first reminder and for the first
		// second-reminder calculation.
		e.putString(SP_KEY_PRODUCT_REG_TIME, time);

		// the second notification period starts counting from now
		e.putString(SP_KEY_LAST_SEC_NOTIF_TIME, time);
		e.commit();
	}

	public static void initSettings(Context _ctx, String _message) {
		if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
			LogFacade.debug(LOG_TAG, "init called :" + _message);
		}
		// Clearing also drops the next-second-time and first-shown keys, so a new init restarts
		// both reminders from scratch.
		clearPrefs(_ctx);
		ReminderSettings settings = parseSettings(_ctx, _message);
		saveSettings(_ctx, settings);

	}

	/**
	 * Truncates a timestamp to local midnight by subtracting the elapsed hour, minute, second and
	 * millisecond fields; for 14:30:05.250 that is 14*3,600,000 + 30*60,000 + 5,000 + 250 =
	 * 52,205,250 ms.
	 */
	private static long startOfDay(long time) {

		if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
			LogFacade.debug(LOG_TAG, " before resetting time is :"
					+ formatTime(time));
		}

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);

		long h = cal.get(Calendar.HOUR_OF_DAY);
		long m = cal.get(Calendar.MINUTE);
		long s = cal.get(Calendar.SECOND);
		long ms = cal.get(Calendar.MILLISECOND);

		long timeAtStartOfDay = h * MILLISEC_IN_A_HOUR + m * 60
				* MILLISEC_IN_A_SECOND + s * MILLISEC_IN_A_SECOND + ms;

		time = time - timeAtStartOfDay;

		if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
			LogFacade.debug(LOG_TAG, " after resetting time is :"
					+ formatTime(time));
		}

		return time;
	}

	private static ReminderSettings parseSettings(Context _ctx, String _message) {
		// Fields are positional: header|firstPeriod|secPeriod|randomPeriod|HH:MM-HH:MM.
		// StringTokenizer skips empty tokens, so an empty field shifts later ones left; tokens
		// past the fifth are ignored and missing ones leave fields null.
		StringTokenizer tokens = new StringTokenizer(_message, "|");
		int count = 0;
		ReminderSettings settings = new ReminderSettings();
		while (tokens.hasMoreTokens()) {

			String token = tokens.nextToken();
			switch (count) {
			case 0:
				settings.header = token;
				break;
			case 1:
				settings.firstNotifPeriod = token;
				break;
			case 2:
				settings.secNotifPeriod = token;
				break;
			case 3:
				settings.secNotifRandomPeriod = token;
				break;
			case 4: {

				// The window becomes decimal hours with two decimals, so 09:30-17:45 gives start
				// "9.50" and end "17.75"; Locale.US keeps a dot separator that Float.parseFloat
				// can read back.
				String[] parts = token.split("-");

				String[] startTimes = parts[0].split(":");
				settings.secNotifRandomStartTime = String.format(Locale.US, "%.2f",
						(Integer.parseInt(startTimes[0]) + (Integer
								.parseInt(startTimes[1]) / 60f)));

				String[] endTimes = parts[1].split(":");
				settings.secNotifRandomEndTime = String.format(Locale.US, "%.2f",
						(Integer.parseInt(endTimes[0]) + (Integer
								.parseInt(endTimes[1]) / 60f)));
				if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
					LogFacade.debug(LOG_TAG, "start time:" + settings.secNotifRandomStartTime
							+ " end time:" + settings.secNotifRandomEndTime);
				}
				break;
			}

			}
			count++;
		}
		return settings;
	}

	public static void scheduleSecondNotif(Context _ctx) {
		LogFacade.debug(LOG_TAG, "scheduleSecNotification called");
		String stime = LocReminderMgr
				.getPref(_ctx, SP_KEY_SEC_NOTIF_PERIOD, "-1");
		long sLastNotifTime, sNextNotifTime;

		long lSecNotifPeriod = Integer.parseInt(stime);
		if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
			LogFacade.debug(LOG_TAG, "scheduleSecNotification lSecNotifPeriod:"
					+ lSecNotifPeriod);
		}
		// The default of -1 (no settings) and any period of zero or less turn the second reminder
		// off.
		if (lSecNotifPeriod > 0) {
			stime = LocReminderMgr.getPref(_ctx,
					SP_KEY_SEC_NOTIF_RAMDOM_PERIOD, "0");
			long lSecNotifRandomPeriod = Integer.parseInt(stime);

			// Because the period must be larger than the spread, the earliest candidate, period
			// minus spread days, is always at least one day after the last reminder.
			if (lSecNotifPeriod > lSecNotifRandomPeriod) {

				stime = LocReminderMgr.getPref(_ctx,
						SP_KEY_LAST_SEC_NOTIF_TIME, "0");
				sLastNotifTime = Long.parseLong(stime);
				stime = LocReminderMgr.getPref(_ctx,
						SP_KEY_NEXT_SEC_NOTIF_TIME, "0");
				sNextNotifTime = Long.parseLong(stime);

				// last >= next means the earlier reminder has fired, since the receiver stores
				// last when it fires, or no next time was stored yet, since it defaults to 0;
				// otherwise the stored time is still pending.
				if (sLastNotifTime >= sNextNotifTime) {

					// calculate the next repeat time
					Random ran = new Random();
					// nextInt(2r+1) - r gives a whole-day offset in [-r, r]; with r = 2,
					// nextInt(5) yields 0..4, so the offset is -2..+2 days.
					long randomPeriod = (ran.nextInt((int) (lSecNotifRandomPeriod * 2) + 1) - lSecNotifRandomPeriod)
							* MILLISEC_IN_A_DAY;
					sNextNotifTime = sLastNotifTime
							+ (lSecNotifPeriod * MILLISEC_IN_A_DAY)
							+ randomPeriod;

					// reset the time to start of day
					sNextNotifTime = startOfDay(sNextNotifTime);

					String sLocRamdomStartTime = LocReminderMgr.getPref(_ctx,
							SP_KEY_SEC_NOTIF_RAMDOM_START_TIME, "0");
					String sLocRamdomEndTime = LocReminderMgr.getPref(_ctx,
							SP_KEY_SEC_NOTIF_RAMDOM_END_TIME, "0");
					float lLocRamdomStartTime = Float
							.parseFloat(sLocRamdomStartTime);
					float lLocRamdomEndTime = Float
							.parseFloat(sLocRamdomEndTime);

					// Picks a uniform hour inside the daily window: with start 9.5 and end 17.75,
					// a draw of 0.2 gives 9.5 + 0.2*8.25 = 11.15 hours, or 40,140,000 ms after
					// midnight.
					float fRanTime = (ran.nextFloat() * (lLocRamdomEndTime - lLocRamdomStartTime))
							+ lLocRamdomStartTime;
					float fRandomAtMillis = fRanTime * MILLISEC_IN_A_HOUR;

					long randomAtMillis = (long) fRandomAtMillis;

					if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
						LogFacade.debug(LOG_TAG, "random time"
								+ randomAtMillis / MILLISEC_IN_A_HOUR
								+ " random period" + randomPeriod
								/ MILLISEC_IN_A_DAY);
					}

					sNextNotifTime = sNextNotifTime + randomAtMillis;

					// Storing the chosen time lets a later call reuse it while it is pending
					// instead of drawing a new one.
					LocReminderMgr.setPref(_ctx, SP_KEY_NEXT_SEC_NOTIF_TIME,
							String.valueOf(sNextNotifTime));
				} else {
					// The stored time is used again; if it has already passed, the one-shot alarm
					// is due at once.
					LogFacade.debug(LOG_TAG,
							"Old set alarm not shown so schedule it again");
				}

				if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
					LogFacade.debug(LOG_TAG,
							"next schedule notification time is"
									+ formatTime(sNextNotifTime));
				}
				// 2 equals NOTIF_TYPE_SECOND.
				scheduleAlarm(_ctx, sNextNotifTime, 2,NOTIF_REQUEST_CODE_SECOND);
			}
		}
	}

	private static String getPref(Context _ctx, String _key, String _defVal) {
		SharedPreferences sp = _ctx.getSharedPreferences("LocationReminder",
				Context.MODE_PRIVATE);
		return sp.getString(_key, _defVal);
	}

	private static final int NOTIF_ID = 102;

	@SuppressWarnings("deprecation")
	private static void showNotification(Context context, String contentTitle,
			String contentText) {
		LogFacade.debug(LOG_TAG, "showNotification called");
		Notification notification;
		NotificationManager mgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		final int ws_notificationIcon = ResourceIds.drawable.shell;
		Intent intent = new Intent(context, LocNotifReceiver.class);
		// The tap intent goes back to the same receiver with type -1, which it ignores, so a tap
		// only dismisses the notification through FLAG_AUTO_CANCEL.
		intent.putExtra("NOTIF_TYPE", -1);
		PendingIntent nIntent = PendingIntent.getBroadcast(context,
				2130609, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Notification.Builder builder = new Notification.Builder(context);
			builder.setSmallIcon(ws_notificationIcon);
			builder.setWhen(System.currentTimeMillis());
			builder.setTicker(contentText);
			builder.setContentTitle(contentTitle);
			builder.setContentText(contentText);
			builder.setContentIntent(nIntent);
			notification = builder.build();
		} else {
			notification = new Notification(ws_notificationIcon, contentText,
					System.currentTimeMillis());
			// Older platforms lack Notification.Builder, so setLatestEventInfo is called by
			// reflection; any reflection failure is swallowed and the notification is posted
			// without that content.
			Class<Notification> c = Notification.class;

			try {
				Method m = c.getDeclaredMethod("setLatestEventInfo",
						Context.class, String.class, String.class,
						PendingIntent.class);
				m.invoke(notification, context, contentTitle, contentText,
						nIntent);
			} catch (NoSuchMethodException e) {
				// This should never happen
			} catch (IllegalAccessException e) {
				// This should never happen
			} catch (IllegalArgumentException e) {
				// This should never happen
			} catch (InvocationTargetException e) {
				// This should never happen
			}
		}
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// A fixed NOTIF_ID means each new reminder replaces one still showing instead of stacking.
		mgr.notify(NOTIF_ID, notification);
	}

	@SuppressWarnings("static-access")
	public static void scheduleInstantSecNotif(Context _ctx) {
		// Setting next to now fires the alarm at once; when it fires, the receiver stores a later
		// last time, last >= next holds, and the regular period calculation takes over.
		long millis = System.currentTimeMillis();
		LocReminderMgr.setPref(_ctx, LocReminderMgr.SP_KEY_NEXT_SEC_NOTIF_TIME,
				String.valueOf(millis));

		if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
			LogFacade.debug(LOG_TAG,
					"scheduleInstantSecNotification : on upgrade second notif will be shown at "
							+ formatTime(millis));
		}
		LocReminderMgr.scheduleAlarm(_ctx, millis, NOTIF_TYPE_SECOND,NOTIF_REQUEST_CODE_SECOND);
	}

	private static void scheduleFirstNotif(Context _ctx) {
		LogFacade.debug(LOG_TAG, "scheduleFirstNotification called");
		String stime = LocReminderMgr.getPref(_ctx,
				LocReminderMgr.SP_KEY_FIRST_NOTIF_PERIOD, "-1");
		int lFirstNotifPeriod = Integer.parseInt(stime);

		if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
			LogFacade.debug(LOG_TAG,
					"scheduleFirstNotification lFirstNotifPeriod:"
							+ lFirstNotifPeriod);
		}
		// Zero is allowed and means the registration moment itself; the period is in seconds, so
		// 86400 schedules the reminder one day after registration.
		if (lFirstNotifPeriod >= 0) {
			boolean isShown = Boolean.parseBoolean(LocReminderMgr.getPref(_ctx,
					LocReminderMgr.SP_KEY_FIRST_NOTIF_SHOWN, "false"));
			// Once the receiver has recorded the first reminder, it is never scheduled again until
			// initSettings clears the store.
			if (!isShown) {
				stime = LocReminderMgr.getPref(_ctx,
						LocReminderMgr.SP_KEY_PRODUCT_REG_TIME, "0");
				long time = lFirstNotifPeriod * MILLISEC_IN_A_SECOND
						+ Long.parseLong(stime);
				if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
					LogFacade.debug(LOG_TAG, "first notification time is"
							+ formatTime(time));
				}
				scheduleAlarm(_ctx, time, NOTIF_TYPE_FIRST,NOTIF_REQUEST_CODE_FIRST);
			}
		}
	}

	private static void setPref(Context _ctx, String key, String value) {
		SharedPreferences sp = _ctx.getSharedPreferences("LocationReminder",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putString(key, value);
		// commit writes at once, so the value is in place before the scheduler reads it in the
		// same call chain.
		e.commit();
	}

	private static void clearPrefs(Context _ctx) {
		SharedPreferences sp = _ctx.getSharedPreferences("LocationReminder",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.clear();
		e.commit();
	}

}
