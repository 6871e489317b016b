/*
 * Keeps the virus-detected notification in step with the threat state. When the "vsm" feature is
 * off the notification is cancelled; when on, the threat count from the SDK registry's threat
 * manager decides whether one is posted. Showing and removing both use the same notification id
 * read from resources, so removeVirusNotification cancels what showThreatNotification posted.
 */
package com.zenrivio.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.app.IntentFactory;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.res.ResourceIds;
import com.zenrivio.notificationtray.NotificationData;
import com.zenrivio.notificationtray.NotificationMark;
import com.zenrivio.notificationtray.NotificationStore;
import com.zenrivio.vsm.sdk.SdkRegistry;
import com.zenrivio.vsm.sdk.ThreatManager2;

public class ThreatNotifier {

	/**
	 * Shows threat notification bar
	 */
	public static void showThreatNotification(Context context, boolean notifyname) {
		int numberofthreats = 0;
		CharSequence threatName = null;
		CharSequence threatsDetected = null;
		JunkFilouDelegate junkFilouDelegate = new JunkFilouDelegate(context);
		if (!junkFilouDelegate.isFeatureEnabled("vsm")) {
			/*
			 * If VSM is disabled, remove the virus alert notification.
			 */
			removeVirusNotification(context);
		} else {
			/* VSM feature is enable, so show the notification */
			ThreatManager2 manager = (ThreatManager2) SdkRegistry.getInstance(context).getModule("sdk:ThreatMgr");
			// A missing threat manager module is treated as zero threats, so nothing is posted.
			if (null != manager) {
				numberofthreats = manager.getThreatCount();
			} else {
				numberofthreats = 0;
			}

			// Zero threats posts nothing but also leaves any notification already shown in place;
			// only the feature-disabled path cancels it.
			if (numberofthreats > 0) {
				// One threat uses fixed singular text; otherwise the count is formatted into the
				// strings, e.g. 3 gives the plural texts with 3.
				if (numberofthreats == 1) {
					threatName = context.getText(ResourceIds.string.vsm_str_detected_one_threat);
					threatsDetected = context.getText(ResourceIds.string.vsm_str_1_threat_found);
				} else {
					threatName = context.getString(ResourceIds.string.vsm_str_detected_threats, numberofthreats);
					threatsDetected = context.getString(ResourceIds.string.vsm_str_threats_found, numberofthreats);
				}

				NotificationData notificationData = new NotificationData();
				notificationData.id = context.getResources().getInteger(ResourceIds.integer.vsm_ntf_id_virus_detected);
				notificationData.priority = context.getResources().getInteger(
						ResourceIds.integer.vsm_ntf_priority_virus_detected);
				// Base flags are 1; notifyname adds bit 4, giving 5.
				notificationData.flags = 1;
				if (notifyname == true) {
					notificationData.flags = notificationData.flags | 4;
				}
				notificationData.text = threatsDetected;
				notificationData.mark = new NotificationMark(ResourceIds.drawable.ic_risk_mark, threatName,
						context.getText(ResourceIds.string.vsm_str_notify_threat_summary));
				Intent intent = IntentFactory.createIntent(context, "mcafee.intent.action.InfectionAlert");
				// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
				// replaces its extras with this intent's.
				notificationData.intent = PendingIntent.getActivity(context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationStore.getInstance(context).post(notificationData);
			}
		}
	}

	public static void removeVirusNotification(Context context) {
		// Returns quietly on a null context or a missing store, so callers need no checks.
		if (context == null) {
			return;
		}
		NotificationStore ntfStore = NotificationStore.getInstance(context);
		if (ntfStore == null) {
			return;
		}
		int notificationId = context.getResources().getInteger(ResourceIds.integer.vsm_ntf_id_virus_detected);
		ntfStore.cancel(notificationId);
	}

	public static void showNotification(Context context, int notifId, String message) {
		// Unlike the threat notification, this posts a plain message under the caller's id with no
		// feature or count check.
		NotificationStore.getInstance(context).postMessage(notifId, message);
	}
}
