/*
 * Decides, on each schedule firing, whether to run a scan now, retry later or record a missed run,
 * keeping that decision in the retry, missed and pretriggered flags of PrivacyConfigManager. A
 * scan runs only on the second consecutive normal firing with the screen off: the first sets the
 * retry flag and postpones, and the next clears it and creates a type 2 task. OssScanCallback
 * holds a wake lock from its construction until release, which a finished scan or a failed task
 * creation triggers.
 */
package com.zenrivio.AppPrivacy.cloudscan;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import com.intel.android.logging.LogFacade;
import com.zenrivio.AppPrivacy.config.PrivacyConfigManager;
import com.zenrivio.cloudscan.scan.PrivacyReputation;
import com.zenrivio.schedule.ReminderCallback;
import com.zenrivio.schedule.ScheduleManagerDelegate;
import com.zenrivio.schedule.ScheduleReminder;
import com.zenrivio.sustention.SustentionLock;
import com.zenrivio.sustention.SustentionManagerDelegate;

/**
 * 定时触发AP扫描，仅在屏幕关闭时启动扫描
 *
 */
final class ScheduleScanReminder implements ScheduleReminder {
    private static final String TAG = "ScheduleScanReminder";
    private static final long serialVersionUID = -3927376334169363810L;
    private static final long RETRY_INTERVAL = 300000L;
    /**
     * Compared with SystemClock.elapsedRealtime, which counts milliseconds since boot, so 1080000
     * is 18 minutes.
     */
    private static final long MIN_START_TIME = 1080000L;

    @Override
    public void remind(Context context, int pretriggerMode, ReminderCallback callback) {

        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.debug(TAG, "fire the ap schedule scan! schedule is " + new ScheduleManagerDelegate(context).get2("mfe.schedule.ap.oss_scan"));
        }

        // ignore schedule callback triggered within MIN_START_TIME after boot
        if (SystemClock.elapsedRealtime() <= MIN_START_TIME) {
            // An early firing is deferred, not dropped, so a boot never loses the scheduled run.
            callback.postpone(MIN_START_TIME);
            return;
        }

        final PrivacyConfigManager configHelper = PrivacyConfigManager.getInstance(context);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean screenOn = pm.isScreenOn();

        // A pretrigger clears all three flags and runs no scan, so a retry left pending by an
        // earlier screen-off firing is abandoned.
        if (configHelper.isPretriggered()) {
            // it is a pretrigger
            configHelper.setRetry(false);
            configHelper.setHasMissed(false);
            configHelper.setPretriggered(false);
            callback.finish();
        } else {
            // it is a normal trigger
            if (!screenOn) {
                // if screen is off, then check if it is retry or first trigger
                configHelper.setHasMissed(false); // 不存在漏扫问题
                // The retry flag tells the postponed second firing apart from the first, so the
                // screen must stay off across the RETRY_INTERVAL wait before a scan starts.
                if (!configHelper.isRetry()) {
                    // first trigger when screen is off, we retry after
                    // RETRY_INTERVAL
                    configHelper.setRetry(true);
                    callback.postpone(RETRY_INTERVAL);
                    LogFacade.debug(TAG, "screen off, retry AP schedule scan later");
                } else {
                    // retrying after last trigger, start OSS and reset
                    // retry state
                    configHelper.setRetry(false);
                    OssScanCallback cb = new OssScanCallback(context);
                    // A null task means nothing will call onScanFinished, so the callback is
                    // released here to drop its wake lock.
                    if (null == CloudScanManager.getInstance(context).createTask(2, cb)) {
                        cb.release();
                    }
                    callback.finish();
                    LogFacade.debug(TAG, "screen off, and it is retry, start AP schedule scan");
                }
            } else {
                // screen is on, we do not start scan and mark it as missed
                LogFacade.debug(TAG, "screen on, do not start AP schedule scan, set it to be missed");
                // Setting missed and clearing retry means a later screen-off firing starts the
                // two-step wait again.
                configHelper.setHasMissed(true);
                configHelper.setRetry(false);
                callback.finish();
            }
        }

        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.debug(TAG, "AP OSS missed state: " + configHelper.hasMissed());
            LogFacade.debug(TAG, "AP OSS retry state: " + configHelper.isRetry());
            LogFacade.debug(TAG, "AP OSS pre-trigger state: " + configHelper.isPretriggered());
        }
    }

    /**
     * Constructing one acquires a wake lock at once, so each instance must reach release, through
     * onScanFinished or directly.
     */
    public static final class OssScanCallback implements CloudScanHelper.ScanCallback {

        private final Context appContext;

        private final SustentionLock wakeLock;

        public OssScanCallback(Context context) {
            wakeLock = new SustentionManagerDelegate(context) //
                    .acquireWakeLock(1, 1800000L, TAG);
            // Only the application context is kept, so the callback does not hold on to the
            // caller's context while the scan runs.
            appContext = context.getApplicationContext();
        }

        /**
         * 移除回调并释放唤醒锁
         */
        public void release() {
            // Uses the same type 2 that remind passes to createTask.
            CloudScanManager.getInstance(appContext).removeCallback(2, this);
            wakeLock.release(appContext);
        }

        @Override
        public void onScanFinished(int prevState, ScanResult2 result) {
            LogFacade.debug(TAG, "OSS finished.");
            release();
        }

        @Override
        public void onItemScanned(PrivacyReputation item, int scanedNum, int appNumber) {
        }

        @Override
        public void onStart() {
            LogFacade.debug(TAG, "OSS started.");
        }
    }
}
