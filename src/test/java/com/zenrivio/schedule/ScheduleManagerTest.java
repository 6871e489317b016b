/*
 * Robolectric tests of the scheduler through ScheduleManagerDelegate: setting a task, its next due
 * time and alarm, firing when the receiver is woken, persistence in schedule.db, and deletion.
 * Setup registers storage with a GlobalStorageAgent child, SustentionManagerImpl and
 * ScheduleManagerImpl on a fresh manager. It then waits for the scheduler's firer thread to drain,
 * and the tests wait the same way after each step that hands work to that thread. Reminders report
 * firings through a static latch, which is reset by the test that expects a firing.
 */
package com.zenrivio.schedule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.intel.android.service.ServiceManager;
import com.intel.android.service.Services;
import com.intel.android.storage.StorageManager;
import com.zenrivio.framework.GlobalStorageAgent;
import com.zenrivio.sustention.SustentionManagerImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.zenrivio.schedule")
public class ScheduleManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ScheduleManagerImpl impl;

    /**
     * The latch is static so the reminder objects handed to the scheduler can reach it without
     * holding a reference to the test. The paused test never sets it, so its reminder must not
     * fire.
     */
    static CountDownLatch fired;

    /** Finishes at once and counts its firings. */
    static final class CountingReminder implements ScheduleReminder {
        /**
         * Fixed serial version for the reminder's serialized form.
         */
        private static final long serialVersionUID = 1L;

        @Override
        public void remind(Context context, int postponedCount, ReminderCallback callback) {
            // The callback is finished before the count drops, so by the time the latch opens the
            // scheduler has been told this reminder is done.
            callback.finish();
            fired.countDown();
        }
    }

    @Before
    public void startServices() throws Exception {
        ServiceManager manager = Services.fresh(context);
        // Clearing the sustention delegate's static sharedImpl makes delegates created later bind
        // to the SustentionManagerImpl added below, not to one kept from an earlier test.
        Field shared = Class.forName("com.zenrivio.sustention.SustentionManagerDelegate").getDeclaredField("sharedImpl");
        shared.setAccessible(true);
        shared.set(null, null);
        StorageManager storages = new StorageManager(context);
        storages.addChild(new GlobalStorageAgent(context, null));
        manager.addService(storages);
        manager.addService(new SustentionManagerImpl(context));
        impl = new ScheduleManagerImpl(context);
        manager.addService(impl);
        manager.initialize2();
        // initialize2 may already queue work on the firer thread, and waiting keeps that work from
        // overlapping the first test step.
        awaitFirer();
    }

    /** Waits until the scheduler's firer thread has no work left. */
    private void awaitFirer() throws Exception {
        Field f = ScheduleManagerImpl.class.getDeclaredField("firerExecutor");
        f.setAccessible(true);
        // The private firerExecutor is read by reflection and cast to ThreadPoolExecutor, so its
        // active count and queue can be inspected.
        ThreadPoolExecutor firer = (ThreadPoolExecutor) f.get(impl);
        // The wait is bounded to 5 seconds of wall time. On timeout it returns without failing,
        // and later assertions catch any work still running.
        long end = System.currentTimeMillis() + 5000;
        while ((firer.getActiveCount() > 0 || !firer.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    @Test
    public void intervalTaskIsSetFiredByItsAlarmPersistedAndDeleted() throws Exception {
        fired = new CountDownLatch(1);
        ScheduleManager schedules = new ScheduleManagerDelegate(context);
        // With an interval of 500, the next time is expected to fall between now and one second
        // ahead. Advancing the clock by 600 ms below moves past it.
        schedules.set2("test.interval", new IntervalTrigger(500L), new CountingReminder());
        awaitFirer();

        ScheduleManager.ScheduleInfo info = schedules.get2("test.interval");
        assertTrue(info.trigger instanceof IntervalTrigger);
        // The due time is measured against the shadow clock, which is the clock that advanceBy
        // moves below.
        long due = info.nextTime - ShadowSystemClock.currentTimeMillis();
        assertTrue("due within a second: " + due, due > 0 && due <= 1000);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The pending alarm is expected to be an elapsed-realtime wakeup alarm aimed at
        // ScheduleEventReceiver.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(ScheduleEventReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("not fired before it is due", 1, fired.getCount());

        // The alarm goes off: the receiver wakes the scheduler, which fires the due reminder.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        // The alarm's saved intent is delivered by hand to a new receiver, in place of the system
        // delivering it.
        new ScheduleEventReceiver().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
        assertTrue("reminder fired", fired.await(5, TimeUnit.SECONDS));
        // The firer may still update and store the task after the latch opens, so waiting lets
        // that finish before the database is read.
        awaitFirer();

        Map<String, ScheduledTask> stored = new HashMap<String, ScheduledTask>();
        // A new ScheduledTaskStore loads from the database, so this checks what was persisted, not
        // the scheduler's memory.
        new ScheduledTaskStore(context).load(stored);
        assertEquals(1, stored.get("test.interval").fireCount);
        assertTrue(stored.get("test.interval").trigger instanceof IntervalTrigger);
        assertTrue(context.getDatabasePath("schedule.db").exists());

        // Deletion is expected to clear both the scheduler's own record and the stored task.
        schedules.delete2("test.interval");
        assertNull(schedules.get2("test.interval"));
        stored.clear();
        new ScheduledTaskStore(context).load(stored);
        assertTrue(stored.isEmpty());
    }

    @Test
    public void pausedTaskNeverComesDueAndSetsNoAlarm() throws Exception {
        ScheduleManager schedules = new ScheduleManagerDelegate(context);
        schedules.set2("test.paused", new PausedTrigger(), new CountingReminder());
        awaitFirer();
        // A paused task reports Long.MAX_VALUE as its next time, and no alarm is scheduled for it.
        assertEquals(Long.MAX_VALUE, schedules.get2("test.paused").nextTime);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
