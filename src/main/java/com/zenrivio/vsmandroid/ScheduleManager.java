/*
 * Holds one process-wide pair of schedulers, one for scans and one for updates, which getInstance
 * creates together and which start and stop together. Alarm callbacks reach them through
 * scheduleScan and scheduleUpdate, which pass the id and ReminderCallback on unchanged.
 * createTrigger turns a schedule configuration into a daily, weekly or paused trigger whose time
 * of day is in milliseconds. resetTriggerTime rewrites the stored update and scan times so that
 * the scan lands one hour after the update.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;

import com.intel.android.attributes.Attributes;
import com.intel.android.attributes.AttributesManagerDelegate;
import com.zenrivio.schedule.DailyTrigger;
import com.zenrivio.schedule.PausedTrigger;
import com.zenrivio.schedule.ReminderCallback;
import com.zenrivio.schedule.ScheduleRandomizer;
import com.zenrivio.schedule.ScheduleTrigger;
import com.zenrivio.schedule.WeeklyTrigger;
import com.zenrivio.vsm.config.ConfigManager2;

import java.util.Random;

/**
 * Manages schedule scan and update feature.
 */
public final class ScheduleManager {

    private final Context context;

    private final ScheduleScanManager scanManager;

    private final UpdateScheduleManager updateManager;

    private ScheduleManager(Context context) {
        // Only this field keeps the application context; the two managers below receive the
        // context as passed.
        this.context = context.getApplicationContext();

        scanManager =  new ScheduleScanManager(context);
        updateManager =  new UpdateScheduleManager(context);


    }

    /**
     * The update manager starts before the scan manager, and stop reverses that order.
     */
    public void start() {
        updateManager.start();
        scanManager.start();
    }

    public void scheduleScan(final int id, final ReminderCallback callback) {
        scanManager.onScheduleTriggered(id, callback);
    }

    public void stop() {
        scanManager.stop();
        updateManager.stop();
    }

    public void scheduleUpdate(final int id, final ReminderCallback callback) {
        updateManager.schedule(id,callback);
    }

    private static ScheduleManager instance;

    /**
     * A disabled config, or any type other than 2 or 3, yields a paused trigger. Type 2 builds a
     * daily trigger and type 3 a weekly one on cfg.dayOfWeek, each given the time of day in
     * milliseconds.
     */
    static final ScheduleTrigger createTrigger(
            final ConfigManager2.ScheduleConfig cfg, final boolean isUpdate) {
        final ScheduleTrigger trigger;

        if (cfg.enabled) {
            long seconds = cfg.timeSeconds;
            // The ten-hour shift applies only while the result stays under one day: 3600 becomes
            // 39600, but 80000 would reach 116000, so it is left unchanged.
            if (cfg.shiftForward && ((seconds + 10 * 60 * 60) < (24 * 60 * 60))) {
                seconds += 10 * 60 * 60; // + 10 Hours
            }
            // For updates only, the seconds within the minute are randomized.
            long timeMillis = seconds * 1000;
            if (isUpdate) {
                // This keeps the whole minutes and adds a random 0 to 59 seconds, so 39630 becomes
                // 39600 plus, say, 42, which is 39642000 ms after the multiplication below.
                timeMillis = (seconds / 60) * 60
                        + new Random().nextInt(60);
                timeMillis = timeMillis * 1000;
            }

            if (2 == cfg.type) {
                trigger = new DailyTrigger(1, timeMillis);
            } else if (3 == cfg.type) {
                trigger = new WeeklyTrigger(1, cfg.dayOfWeek,
                        timeMillis);
            } else {
                trigger = new PausedTrigger();
            }
        } else {
            trigger = new PausedTrigger();
        }
        return trigger;

    }
    /**
     * The instance is created lazily under the class lock, and only the first caller's context is
     * used; later contexts are ignored.
     */
    public static synchronized  ScheduleManager getInstance(Context context) {
        if(instance == null){
            instance = new ScheduleManager(context);
        }
        return instance;
    }

    /* Randomizes the update trigger time and puts the scan an hour after it. */
    public void resetTriggerTime() {

        final ConfigManager2 cfgMgr = ConfigManager2.getInstance(context);

        // The stored update time in seconds is the starting point, 7200 if unset.
        int triggerTime = cfgMgr.getInt("SETTINGS", "OsuTriggerTime", 7200);

        final int range =
                cfgMgr.getInt("SETTINGS", "OsuDispersalRange", 4 * 60 * 60 - 1);

        // Random.nextInt needs a positive bound, so a dispersal range of zero or less throws here.
        // With the defaults the result is 7200 plus a value from 0 to 14398; for example 7200 +
        // 5000 = 12200.
        triggerTime += new Random().nextInt(range);

        final AttributesManagerDelegate am = new AttributesManagerDelegate(context);

        final Attributes attrs = am.getAttributes("com.zenrivio.vsm");

        // The strict randomization step runs only when the vsm attributes exist and have
        // strictRandomTime set.
        if (attrs != null) {
            boolean strictRandomedTime = attrs.getBoolean("strictRandomTime", false);

            if (strictRandomedTime) {
                triggerTime = ScheduleRandomizer.randomize(triggerTime);
            }
        }

        cfgMgr.setString("SETTINGS", "OsuTriggerTime",
                String.valueOf(triggerTime));

        // The scan time is the saved update time plus one hour, so 12200 gives 15800.
        triggerTime += 3600;

        cfgMgr.setString("SETTINGS", "OssTriggerTime",
                Integer.toString(triggerTime));
    }

    /**
     * Returns what the scan manager reports, which is Long.MAX_VALUE when no scan alarm is
     * registered.
     */
    public long getNextScanTime(){
       return  scanManager.getNextTriggerTime();
    }


}
