package com.zenrivio.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.intel.android.concurrent.UIThreadHandler;
import com.intel.android.logging.LogFacade;
import com.intel.android.service.ServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds back intents that PostponableReceivers get before the services are initialized, and
 * hands them to their receivers again, wrapped, when EventFlusher calls flush().
 */
public final class EventPostponer {

    private static final String TAG = "EventPostponer";

    private static final String EXTRA_POSTPONED = "mfe.postponed.intent";

    private static final Object lock = new Object();

    private static final List<Postponed> postponed = new ArrayList<Postponed>();

    private static boolean flushed = false;

    private EventPostponer() {
    }

    /**
     * Keeps the intent for later and returns true while the services are not initialized and no
     * flush has run; otherwise returns false and the caller handles the intent now.
     */
    public static boolean postponeIfNeeded(Context context, BroadcastReceiver receiver, Intent intent) {
        synchronized (lock) {
            if (flushed || ServiceManager.getInstance(context).isInitialized()) {
                return false;
            }
            postponed.add(new Postponed(receiver, intent));
        }
        LogFacade.debug(TAG, "Postponed: " + intent);
        return true;
    }

    public static boolean isPostponed(Intent intent) {
        return null != intent && intent.hasExtra(EXTRA_POSTPONED);
    }

    /**
     * Returns the original intent of a wrapped one.
     */
    public static Intent restoreIntent(Intent intent) {
        return (Intent) intent.getParcelableExtra(EXTRA_POSTPONED);
    }

    /**
     * Delivers every postponed intent, wrapped, to its receiver on the UI thread.
     */
    public static void flush(Context context) {
        final Context appContext = context.getApplicationContext();
        List<Postponed> items;
        synchronized (lock) {
            flushed = true;
            items = new ArrayList<Postponed>(postponed);
            postponed.clear();
        }

        for (final Postponed item : items) {
            final Intent wrapper = new Intent(item.intent.getAction());
            wrapper.putExtra(EXTRA_POSTPONED, item.intent);
            UIThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    item.receiver.onReceive(appContext, wrapper);
                }
            });
        }
    }

    private static final class Postponed {
        final BroadcastReceiver receiver;
        final Intent intent;

        Postponed(BroadcastReceiver receiver, Intent intent) {
            this.receiver = receiver;
            this.intent = intent;
        }
    }
}
