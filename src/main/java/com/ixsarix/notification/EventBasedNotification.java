package com.ixsarix.notification;

import android.content.Context;

import com.ixsarix.dataStorage.AppConfigStore;

/**
 * Events that event-based notifications are keyed on. Each handler records when its event last
 * happened (AppConfigStore.setEventTime); the notifications themselves are not in the tree.
 */
public final class EventBasedNotification {

	public enum EventTypes {
		SMS_RECEIVED("EventTimeSmsReceived"),
		REGISTRATION_COMPLETE("EventTimeRegistrationComplete"),
		BROWSING_SESSION("EventTimeBrowsingSession"),
		PACKAGE_ADDED("EventTimePackageAdded"),
		MEDIA_MOUNTED("EventTimeMediaMounted");

		private final String key;

		EventTypes(String key) {
			this.key = key;
		}

		/** The preference key the event time is stored under. */
		public String getKey() {
			return key;
		}
	}

	private EventBasedNotification() {
	}

	public static void onSmsReceived(Context context) {
		AppConfigStore.initBuddyUri(context).setEventTime(EventTypes.SMS_RECEIVED);
	}

	public static void onRegistrationComplete(Context context) {
		AppConfigStore.initBuddyUri(context).setEventTime(EventTypes.REGISTRATION_COMPLETE);
	}

	public static void onBrowsingSession(Context context) {
		AppConfigStore.initBuddyUri(context).setEventTime(EventTypes.BROWSING_SESSION);
	}

	public static void onPackageAdded(Context context) {
		AppConfigStore.initBuddyUri(context).setEventTime(EventTypes.PACKAGE_ADDED);
	}

	public static void onMediaMounted(Context context) {
		AppConfigStore.initBuddyUri(context).setEventTime(EventTypes.MEDIA_MOUNTED);
	}
}
