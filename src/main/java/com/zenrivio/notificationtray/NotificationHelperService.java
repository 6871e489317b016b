/*
 * Handles notification taps, dismissals and redirects. NotificationBuilder packs a command code (1
 * click, 2 cleared, 3 redirect), the notification id and optional extras into a PendingIntent that
 * starts this service. onStartCommand reads the code back and routes the click, clears the store
 * or sends the redirect. Afterwards it shows an optional toast, cancels an optional notification
 * and stops itself. The extra keys written in build() must match the ones read in onStartCommand.
 */
package com.zenrivio.notificationtray;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.widget.Toast;

import com.intel.android.logging.LogFacade;
import com.zenrivio.activitystack.ActivityStack;
import com.zenrivio.activitystack.ActivityStackManager;
import com.intel.android.service.BaseService;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.property.ProductProperties;
import com.zenrivio.property.UserProperties;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.ixsarix.utils.CommonPhoneUtils;

/*
 * Service for handling operations on notifications, from launching an upsell
 * to sending a pending intent.
 */
public class NotificationHelperService extends BaseService {
    
    /*
     * Inner classes.
     */
    public static class NotificationBuilder {

        private final Context context;
        private final int command;
        /**
         * Integer.MIN_VALUE when the caller gives no id; it becomes part of the action for codes
         * other than 1 and 2.
         */
        private final int notificationId;
        private boolean cancelOnClick = false;
        private CharSequence toastText = null;
        private PendingIntent redirectIntent = null;

        public NotificationBuilder(Context context, int command) {
            this.context = context.getApplicationContext();
            this.command = command;
            this.notificationId = Integer.MIN_VALUE;
        }

        public NotificationBuilder(Context context, int command, int notificationId) {
            this.context = context.getApplicationContext();
            this.command = command;
            this.notificationId = notificationId;
        }

        public NotificationBuilder setCancelOnClick() {
            cancelOnClick = true;
            return this;
        }

        public NotificationBuilder setRedirectIntent(PendingIntent intent) {
            redirectIntent = intent;
            return this;
        }

        public NotificationBuilder setToastText(CharSequence text) {
            toastText = text;
            return this;
        }

        public PendingIntent build() {
            Intent intent = IntentFactory.forClass(context, NotificationHelperService.class);
            // PendingIntents with the same action and component count as the same one, and
            // FLAG_UPDATE_CURRENT overwrites its extras. So all click intents share one action and
            // all clear intents another, while other codes get one action per id; for example, id
            // 7 gives "mfe.nhs.7" and keeps its own extras.
            switch (command) {
            case 2:
                intent.setAction("mfe.nhs.cleared");
                break;
            case 1:
                intent.setAction("mfe.nhs.clicked");
                break;
            default:
                intent.setAction("mfe.nhs." + String.valueOf(notificationId));
            }

            intent.putExtra("mfe.notification.cmd", command);
            intent.putExtra("mfe.notification.id", notificationId);
            // The redirect is attached only for code 3, the only code whose handler reads it.
            if ((3 == command) && (null != redirectIntent)) {
                intent.putExtra("mfe.notification.redirect", redirectIntent);
            }
            if (cancelOnClick) {
                // The value is this builder's notification id, so the service cancels the same
                // notification that built the intent.
                intent.putExtra("mfe.notification.cancel", notificationId);
            }
            if (null != toastText) {
                intent.putExtra("mfe.notification.tocast", toastText);
            }

            // Request code 0 for all; uniqueness comes from the action set above.
            return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

    }
    
    /*
     * Private methods.
     */
    private void reportNotificationLaunch() {
        // Nothing is sent when no report sink is available.
        ReportSink rs = new ReportManagerDelegate(getApplicationContext());
        if(rs.isAvailable()) {
            Report r = ReportBuilder.createReport("event");            
            r.set("event", "application_launch_notification");
            r.set("category", "Application");
            r.set("action", "Launched");
            // Label and value both carry the number of stored notifications at the time of the
            // tap.
            int count = NotificationStore.getInstance(getApplicationContext()).getCount();
            r.set("label", String.valueOf(count));
            r.set("value", String.valueOf(count));
            r.set("feature", "General");
            r.set("trigger", "Notification");
            r.set("interactive", "true");
            r.set("userInitiated", "true");
            rs.report(r);
        }
    }
 
    private void routeNotificationClick(Intent intent) {
        ActivityStack activityStackMgr = new ActivityStackManager(this);

        // Unregistered users under forced registration go to the launcher screen instead of any
        // notification target. It opens in a new task when no activity is open, since starting
        // from a service needs FLAG_ACTIVITY_NEW_TASK; otherwise the existing task is brought to
        // the front.
        if (!(UserProperties.getBoolean(this, "user_registered"))
                && (ProductProperties.getBoolean(this, "force_registration"))) {

            if (activityStackMgr.getActivityCount() == 0) {
                LogFacade.debug("NotificationHelperService", "Show launcher screen.");
                startActivity(IntentFactory.createIntent(this, "mcafee.intent.action.launcher").addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                LogFacade.debug("NotificationHelperService", "Move task to front.");
                activityStackMgr.moveTaskToFront();
            }
        } else {
            LogFacade.debug("NotificationHelperService", "Show notifiation screen.");
            // A missing id reads as -1. Only the id from the ws_ntf_buy_id resource opens the
            // upsell screen, flagged with upsell_initiated_event; every other id opens the
            // notifications screen.
            if (intent.getIntExtra("mfe.notification.id", -1) == getApplicationContext()
                    .getResources().getInteger(ResourceIds.integer.ws_ntf_buy_id)) {
            
                Intent i = CommonPhoneUtils.getUpsellIntent(getApplicationContext());
                i.putExtra("upsell_initiated_event", true);
                activityStackMgr.launch(i, false);
            } else {
                activityStackMgr.launch(IntentFactory.createIntent(this, "mcafee.intent.action.notifications"),
                        false);
            }
        }
    }
    
    private void clearNotifications(Intent intent) {
        // The intent is not used; the whole store is cleared.
        NotificationStore.getInstance(getApplicationContext()).clear();
    }
    
    private void sendRedirect(Intent intent) {
        Parcelable redirectIntent = intent.getParcelableExtra("mfe.notification.redirect");
        // The instanceof test also rejects null; a send that fails, such as on a cancelled
        // PendingIntent, is only logged.
        if ((null != redirectIntent) && (redirectIntent instanceof PendingIntent)) {
            try {
                ((PendingIntent) redirectIntent).send();
            }
            catch (Exception ex) {
                if (LogFacade.isLoggable("NotificationHelperService", 3)) {
                    LogFacade.verbose("NotificationHelperService", "Send: " + redirectIntent.toString(), ex);
                }
            }
        }
    }
    
    /*
     * Overriden methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int sid) {
        /*
         * Work with intents.
         */
        int control = intent.getIntExtra("mfe.notification.cmd", 0);

        switch (control) {
        
        case 2:
            /*
             * Clear the notifications store.
             */
            clearNotifications(intent);
            break;

        case 1:
            /*
             * Report the launch event.
             */
            reportNotificationLaunch();
            
            /*
             * Display the respective activities associated with the notification 
             * and finish.
             */
            routeNotificationClick(intent);
            break;
            
        case 3:
            /*
             * Report the launch event.
             */
            reportNotificationLaunch();
            
            /*
             * Sending a pending intent to the Android activity manager.
             */               
            sendRedirect(intent);
            break;

        default:
        }
        
        /*
         * Intents can also have a toast message to display and/or
         * a notification to cancel.
         */
        CharSequence csq = intent.getCharSequenceExtra("mfe.notification.tocast");
        if (null != csq) {
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(getApplicationContext(), csq, 1).show();
        }
        if (intent.hasExtra("mfe.notification.cancel")) {
            // The id was written by the builder's cancel-on-click option; the fallback 0 is never
            // used because hasExtra has already confirmed the extra.
            NotificationStore.getInstance(this).cancel(intent.getIntExtra("mfe.notification.cancel", 0));
        }

        // stopSelf with this start id stops the service only if no newer start request has
        // arrived; START_NOT_STICKY keeps the system from restarting it afterwards.
        stopSelf(sid);
        return START_NOT_STICKY;
    }

}
