/*
 * Robolectric test of sequential broadcast delivery. A subscription provider lists receivers, each
 * with a filter priority. A port receiver takes the broadcast and starts
 * SequentialBroadcastService, which calls the subscribed receivers one after another, highest
 * priority first, and then stops itself. The receivers record into a static synchronized list, and
 * the last one opens a latch, so the test can wait for delivery running off its own thread.
 */
package com.zenrivio.sequentialevent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.intel.android.service.ServiceManager;
import com.intel.android.service.Services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SequentialBroadcastTest {
    /**
     * Typed as Application so its shadow can report the services started from it.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * The list is synchronized because receivers may add to it from a thread other than the
     * test's. It is static because receivers are made from their classes, not from instances the
     * test holds.
     */
    static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Opened by Low, which has the lowest priority and so should be called last.
     */
    static CountDownLatch done;

    /** The port component that the system would deliver the broadcast to. */
    public static class Port extends SequentialBroadcastReceiver {
        /**
         * Port's own hook does nothing; the test relies only on its inherited onReceive, which
         * hands the intent on to the service.
         */
        @Override
        public void onSequentialReceive(Context context, BroadcastSession session) {
        }
    }

    public static class High extends SequentialBroadcastReceiver {
        @Override
        public void onSequentialReceive(Context context, BroadcastSession session) {
            // High records through the sequential hook, reading the action from the session's
            // intent.
            received.add("high:" + session.getIntent().getAction());
        }
    }

    public static class Low extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Low is a plain BroadcastReceiver, so subscriptions can also name receivers that are
            // not sequential.
            received.add("low:" + intent.getAction());
            done.countDown();
        }
    }

    /**
     * Each subscription filters "test.ACTION" at the given priority and names Port as the
     * component that receives the broadcast.
     */
    private static SubscriptionProvider.Subscription subscription(Class<? extends BroadcastReceiver> receiver, int priority) {
        SubscriptionProvider.Subscription s = new SubscriptionProvider.Subscription();
        s.receiverClass = receiver;
        s.filter = new IntentFilter("test.ACTION");
        s.filter.setPriority(priority);
        s.componentClass = Port.class;
        return s;
    }

    @Test
    public void subscribedReceiversGetTheBroadcastInPriorityOrder() throws Exception {
        received.clear();
        done = new CountDownLatch(1);
        ServiceManager manager = Services.fresh(context);
        SequentialReceiverManagerImpl impl = new SequentialReceiverManagerImpl(context);
        // Low is listed before High, so the expected order shows sorting by priority and not by
        // list position.
        impl.addChild((SubscriptionProvider) () -> Arrays.asList(subscription(Low.class, 1), subscription(High.class, 10)));
        manager.addService(impl);
        manager.initialize2();

        // The port gets the system broadcast and hands it to the sequential service.
        new Port().onReceive(context, new Intent("test.ACTION"));
        Intent start = shadowOf(context).getNextStartedService();
        assertEquals(SequentialBroadcastService.class.getName(), start.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built from
        // the recorded intent and its start command is run by hand.
        SequentialBroadcastService service =
                Robolectric.buildService(SequentialBroadcastService.class, start).create().startCommand(0, 1).get();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("high:test.ACTION", "low:test.ACTION"), received);

        // Finishing the broadcast stops the service.
        long end = System.currentTimeMillis() + 5000;
        // Stopping may be posted to the main looper, so the loop idles it between checks for up to
        // 5 seconds.
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
