/*
 * Runs as a scheduled reminder that, when the subscription type read through JunkFilouDelegate is
 * 5, stores subscription information with type 6 and then, on a background thread, notifies
 * listeners, finishes every tracked activity and reopens the phone activation screen if this app's
 * task is in front. The callback is finished on the calling thread whether or not that branch ran,
 * so the scheduler does not wait for the background work.
 */
package com.zenrivio.activation;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.activitystack.ActivityStackManager;
import com.zenrivio.activitystack.ActivityStackTarget;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.schedule.ReminderCallback;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.List;

public final class DeferredRegistrationCheckReminder implements ScheduleReminder
{
    private static final String TAG = "DeferredRegistrationCheckReminder";
    private static final long serialVersionUID = 5076452965421043439L;

    /**
     * Compares the package of the top activity in the single most recent running task with this
     * app's package. Returns false when the ActivityManager is missing or reports no tasks.
     */
    private boolean isAppOnTop(Context context) {
        boolean isOnTop = false;
        ActivityManager actMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (actMgr != null) {
            List<RunningTaskInfo> runningTasks = actMgr.getRunningTasks(1);
            if (runningTasks != null && runningTasks.size() > 0) {
                ApplicationInfo info = context.getApplicationInfo();
                isOnTop = info.packageName.equals(runningTasks.get(0).topActivity.getPackageName()) ? true
                    : false;
                if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                    LogFacade.debug(TAG, "top app:" + runningTasks.get(0).topActivity.getPackageName());
                    LogFacade.debug(TAG, "info.packageName:" + info.packageName);
                }
            }
        }
        return isOnTop;
    }

    @Override
    public void remind(final Context context, int actionId, ReminderCallback callback)
    {
        // Any other subscription type skips straight to callback.finish() with nothing stored and
        // nothing launched.
        if (new JunkFilouDelegate(context).getSubscriptionType2() == 5) {
            ConfigManager configMgr = ConfigManager.getInstance(context);
            // Both timestamps get the same current time. The write happens before the background
            // task is queued, so it comes before the listener notification below.
            configMgr.setSubscriptionInformation(6,
                999999, System.currentTimeMillis(),
                System.currentTimeMillis(), true);
            BackgroundExecutor.runInBackground(new Runnable() {
                @Override
                public void run()
                {
                    LogFacade.debug(TAG, "Response Handler notifiy lic changed");
                    new JunkFilouDelegate(context).notifyListeners();
                    ActivityStackManager actStackMgr = new ActivityStackManager(context);
                    // Activities are closed before the top-app check runs. The registration intent
                    // needs FLAG_ACTIVITY_NEW_TASK because it is started from a plain Context
                    // rather than an Activity.
                    actStackMgr.finishActivities(ActivityStackTarget.ALL);

                    LogFacade.debug(TAG, "check is running");
                    if (isAppOnTop(context)) {
                        LogFacade.debug(TAG, "launch registration.");
                        try {
                            Intent intent = IntentFactory
                                .create(context, QuaveVexIntents.ACTIVATE_PHONE.toString());
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            LogFacade.info(TAG, "startActivity", e);
                        }
                    }
                }
            });
        }
        // Runs once per remind call, right away, without waiting for the background task.
        callback.finish();
    }
}
