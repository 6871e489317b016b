/*
 * Keeps one app-wide instance that posts and cancels the risky-app notification through
 * NotificationStore. Callers get the instance with getInstance, which keeps only the application
 * context. notifyRiskyApps reads the current risky-app count from AppPrivacyManager and posts a
 * notification when it is positive. clearNotification removes that notification by the same
 * resource id used to post it.
 */
package com.zenrivio.ap.managers;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.intel.android.logging.LogFacade;
import com.zenrivio.activitystack.ActivityLauncherService;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.notificationtray.NotificationData;
import com.zenrivio.notificationtray.NotificationMark;
import com.zenrivio.notificationtray.NotificationStore;
import com.zenrivio.resources.ResourceIds;

public class AppNotificationManager {

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static AppNotificationManager sInstance = null;

    private Context appContext = null;

    private AppNotificationManager(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; later calls ignore the
     * passed context.
     */
    public static synchronized AppNotificationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppNotificationManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private void cancelNewAppNotification() {
        int id = appContext.getResources().getInteger(ResourceIds.integer.ap_ntf_new_app_id);
        NotificationStore ns = NotificationStore.getInstance(appContext);
        ns.cancel(id);
    }

    /**
     * Posts as a non-reminder, so flags become 5; a count of zero or less posts nothing.
     */
    public void notifyRiskyApps() {
        AppPrivacyManager apm = AppPrivacyManager.getInstance(appContext);
        int count = apm.getRiskyAppCount2();
        if (count > 0) {
            showRiskyAppNotification(count, false);
        }
    }

    /**
     * show notification of new risky apps found
     */
    @SuppressLint("InlinedApi")
    public synchronized void showRiskyAppNotification(int newAppCount, boolean reminder) {
        // Returns without posting when the feature named by feature_aa is disabled.
        JunkFilouDelegate filou = new JunkFilouDelegate(appContext);
        if (!filou.isFeatureEnabled2(appContext.getString(ResourceIds.string.feature_aa))) {
            return;
        }
        LogFacade.debug("NotificationMgr", "notification of manual scan is sent.");
        NotificationData nd = new NotificationData();
        Resources resources = appContext.getResources();
        String appName = resources.getString(ResourceIds.string.ap_notification_ticker);
        // Both plural strings take the count twice: once to choose the plural form and once as the
        // format argument, e.g. 3 picks the "other" form and fills in 3.
        String message = resources.getQuantityString(ResourceIds.plurals.ap_module_message_post,
                newAppCount, newAppCount);
        String reminderMessage = resources.getQuantityString(ResourceIds.plurals.ap_module_message_post_reminder,
            newAppCount, newAppCount);

        // Uses the same id that cancelNewAppNotification cancels, so a new post replaces the old
        // one and a clear removes it.
        nd.id = resources.getInteger(ResourceIds.integer.ap_ntf_new_app_id);
        nd.priority = resources.getInteger(ResourceIds.integer.ap_ntf_new_app_prior);
        // Bit 1 is always set and bit 4 only for non-reminders: reminder=false gives 5,
        // reminder=true gives 1.
        nd.flags = (!reminder ? 4 : 0) | 1;
        nd.ticker = appName;
        nd.mark = new NotificationMark(ResourceIds.drawable.ic_reminder_mark, message,
                reminderMessage);
        Intent intent = IntentFactory.createIntent(appContext, "mcafee.intent.action.aa.untrustedapp");
        // REORDER_TO_FRONT brings an existing instance of the target activity forward instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_UPDATE_CURRENT keeps any existing matching PendingIntent and replaces its extras
        // with this intent's.
        nd.pendingIntent = ActivityLauncherService.createPendingIntent(appContext, intent, true,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationStore ns = NotificationStore.getInstance(appContext);
        ns.post(nd);
    }

    public synchronized void onAppStateChanged(String pkgName, boolean notableFound) {
        // do nothing
    }

    /**
     * Synchronized together with showRiskyAppNotification so a cancel and a post cannot
     * interleave.
     */
    public synchronized void clearNotification() {
        cancelNewAppNotification();
    }
}
