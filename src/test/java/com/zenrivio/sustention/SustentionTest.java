/*
 * Robolectric tests of sustention locks. While any lock from the manager is held,
 * SustentionService is started and an acquired wake lock is held. Releasing the last lock stops
 * the service and releases the wake lock. Each test clears the delegate's static sharedImpl so
 * that a new SustentionManagerDelegate binds to the implementation present in that test. With no
 * SustentionManagerImpl registered, the returned lock starts nothing and isLockHeld stays false.
 */
package com.zenrivio.sustention;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.intel.android.service.ServiceManager;
import com.intel.android.service.Services;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SustentionTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The application's shadow records the services started and stopped during the test.
     */
    private ShadowApplication app;

    @Before
    public void startServices() throws Exception {
        ServiceManager manager = Services.fresh(context);
        // sharedImpl is cleared after the fresh manager is made and before the implementation is
        // registered, so no delegate keeps an earlier test's instance.
        Field shared = SustentionManagerDelegate.class.getDeclaredField("sharedImpl");
        shared.setAccessible(true);
        shared.set(null, null);
        manager.addService(new SustentionManagerImpl(context));
        manager.initialize2();
        app = shadowOf(context);
    }

    private static boolean isSustentionService(Intent intent) {
        // getNextStartedService and getNextStoppedService return null when none is queued, hence
        // the null check.
        return intent != null && SustentionService.class.getName().equals(intent.getComponent().getClassName());
    }

    @Test
    public void serviceRunsWhileAnyLockIsHeld() {
        SustentionManager manager = new SustentionManagerDelegate(context);
        SustentionLock first = manager.acquireLock();
        // The second lock also takes a partial wake lock, with a timeout of 60000L and the tag
        // "test".
        SustentionLock second = manager.acquireWakeLock(PowerManager.PARTIAL_WAKE_LOCK, 60000L, "test");
        assertTrue(isSustentionService(app.getNextStartedService()));
        assertTrue(manager.isLockHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        first.release(context);
        // With two locks out, releasing one keeps isLockHeld true.
        assertTrue("one lock still held", manager.isLockHeld());

        second.release(context);
        assertFalse(manager.isLockHeld());
        // The service stop and the wake lock release only show up after the last lock is released.
        assertTrue(isSustentionService(app.getNextStoppedService()));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void withoutTheServiceLocksAreDummies() throws Exception {
        // The fresh manager is initialized with no services, and sharedImpl is then cleared, so
        // the delegate below has no implementation to bind to.
        Services.fresh(context).initialize2();
        Field shared = SustentionManagerDelegate.class.getDeclaredField("sharedImpl");
        shared.setAccessible(true);
        shared.set(null, null);
        SustentionManager manager = new SustentionManagerDelegate(context);
        SustentionLock lock = manager.acquireLock();
        assertFalse(manager.isLockHeld());
        lock.release(context);
        // Releasing the lock that was returned without the service starts nothing.
        assertNull(app.getNextStartedService());
    }
}
