/*
 * Tests application start. A broadcast received before any service exists is held by
 * PostponableReceiver, and it is delivered once MMSApplication.onCreate has initialized every
 * service. The test first waits for the start that Robolectric already triggered. It then resets
 * the ServiceManager and the EventPostponer flushed flag by reflection, so the scenario begins
 * from nothing. Finally it polls, idling the main looper, until the held intent arrives.
 */
package com.quavevex.suite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.intel.android.service.ServiceManager;
import com.intel.android.service.Services;
import com.intel.android.storage.StorageManagerDelegate;
import com.zenrivio.framework.EventPostponer;
import com.zenrivio.framework.PostponableReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MMSApplicationTest {
    private Intent handled;

    @Test
    public void startRegistersEveryServiceAndFlushesPostponedEvents() throws Exception {
        MMSApplication app = (MMSApplication) RuntimeEnvironment.getApplication();
        // Waits for the start begun when Robolectric created the app, so that start cannot finish
        // after the reset below.
        ServiceManager.getInstance(app).waitInitialization();
        // as in a new process: no services yet, nothing flushed
        ServiceManager manager = Services.fresh(app);
        Field flushed = EventPostponer.class.getDeclaredField("flushed");
        flushed.setAccessible(true);
        // With flushed cleared, the postponer holds events again.
        flushed.set(null, false);

        PostponableReceiver receiver = new PostponableReceiver() {
            @Override
            protected void handleReceive(Context context, Intent intent) {
                handled = intent;
            }
        };
        // The extra n=7 lets the test check later that this same intent, with its extras, was
        // delivered.
        receiver.onReceive(app, new Intent("early.event").putExtra("n", 7));
        assertNull("held back until the services are ready", handled);

        // Called again on the reset state, so the services are registered into the fresh manager.
        app.onCreate();
        manager.waitInitialization();
        // the listeners (EventFlusher) run on the initializing thread right after the state is ready
        for (int i = 0; i < 100 && handled == null; i++) {
            // Up to 100 rounds of 20 ms, about two seconds; idling the main looper runs anything
            // posted to it.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Every name in Start.SERVICES must be registered.
        for (String name : Start.SERVICES) {
            assertNotNull(name, manager.findService(name));
        }
        // framework.xml's storage agents were inflated into the storage service
        assertEquals("ProductProvider",
                new StorageManagerDelegate(app).getItem("provider.product").getClass().getSimpleName());
        // The held intent arrives with its action and its extra unchanged.
        assertEquals("early.event", handled.getAction());
        assertEquals(7, handled.getIntExtra("n", 0));
    }
}
