/*
 * Scheduled reminder that sends the pending action and infection reports, or postpones itself
 * until the device has been up for twenty minutes.
 */
package com.zenrivio.cloudscan.scan;

import android.content.Context;
import android.os.SystemClock;

import com.zenrivio.schedule.ReminderCallback;
import com.zenrivio.schedule.ScheduleReminder;

final class ScheduleCloudReportReminder implements ScheduleReminder {
    private static final long serialVersionUID = -3990747934865783985L;

    @Override
    public void remind(Context context, int scheduleId, ReminderCallback callback) {
        // 20 × 60 × 1000 = 1,200,000 ms, used both as the uptime threshold and as the
        // postponement.
        final long DELAYED = 20 * 60 * 1000L;
        // postpone reporting until the device has been up for a while
        if (SystemClock.elapsedRealtime() <= DELAYED) {
            // For example, at 5 minutes of uptime the reminder is postponed by the full 20
            // minutes.
            callback.postpone(DELAYED);
        } else {
            ActionReportSender.sendReports(context);
            InfectionReportSender.send(context);
            // Marks the schedule finished only after both senders have been called.
            callback.finish();
        }
    }

}
