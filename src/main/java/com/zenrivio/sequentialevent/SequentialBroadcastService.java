package com.zenrivio.sequentialevent;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.intel.android.concurrent.UIThreadHandler;
import com.intel.android.logging.LogFacade;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs while sequential broadcasts are being delivered. dispatchBroadcast starts it with the
 * intent and the class name of the port receiver that got it; each start becomes a
 * PendingBroadcast for the listener (SequentialReceiverManagerImpl). The service stops when all
 * are finished.
 */
public class SequentialBroadcastService extends Service {

    private static final String TAG = "SequentialBroadcastService";

    private static final String EXTRA_INTENT = "mfe.sequential.intent";

    private static final String EXTRA_PORT = "mfe.sequential.port";

    public interface Listener {
        public void onBroadcast(PendingBroadcast broadcast);
    }

    private static Listener listener;

    /**
     * Broadcasts started before a listener is set.
     */
    private static final List<PendingBroadcast> waiting = new ArrayList<PendingBroadcast>();

    private int outstanding;

    private int lastStartId;

    public static void setListener(Listener l) {
        List<PendingBroadcast> queued;
        synchronized (waiting) {
            listener = l;
            queued = new ArrayList<PendingBroadcast>(waiting);
            waiting.clear();
        }
        for (PendingBroadcast broadcast : queued) {
            l.onBroadcast(broadcast);
        }
    }

    /**
     * Queues the intent that the receiver (a port component) got for sequential delivery.
     */
    public static void dispatchBroadcast(Context context, BroadcastReceiver receiver, Intent intent) {
        Intent service = new Intent(context, SequentialBroadcastService.class);
        service.putExtra(EXTRA_INTENT, intent);
        service.putExtra(EXTRA_PORT, receiver.getClass().getName());
        context.startService(service);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        Intent broadcastIntent = (null != intent) ? (Intent) intent.getParcelableExtra(EXTRA_INTENT) : null;
        if (null == broadcastIntent) {
            if (0 == outstanding) {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }

        outstanding++;
        PendingBroadcast broadcast = new PendingBroadcast(this, broadcastIntent, intent.getStringExtra(EXTRA_PORT));
        Listener l;
        synchronized (waiting) {
            l = listener;
            if (null == l) {
                waiting.add(broadcast);
            }
        }
        if (null != l) {
            l.onBroadcast(broadcast);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void onFinished() {
        if (0 == --outstanding) {
            stopSelf(lastStartId);
        }
    }

    /**
     * One broadcast waiting for delivery.
     */
    public static final class PendingBroadcast {

        private final SequentialBroadcastService service;

        private final Intent intent;

        private final String port;

        private boolean finished;

        PendingBroadcast(SequentialBroadcastService service, Intent intent, String port) {
            this.service = service;
            this.intent = intent;
            this.port = port;
        }

        public Intent getIntent() {
            return intent;
        }

        /**
         * The class name of the port receiver that got the broadcast; subscriptions are keyed by
         * it.
         */
        public String getAction() {
            return port;
        }

        /**
         * Delivery is over; the service stops once no broadcast is left.
         */
        public void finish() {
            synchronized (this) {
                if (finished) {
                    return;
                }
                finished = true;
            }
            UIThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.onFinished();
                }
            });
            LogFacade.debug(TAG, "finished: " + intent);
        }
    }
}
