package com.zenrivio.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.intel.android.logging.Analyzer;
import com.intel.android.util.SnapshotList;

/**
 * Process-wide singleton that caches the screen on/off state from system broadcasts and forwards
 * each change to listeners.
 */
public final class ScreenStateMonitor {
    /**
     * The callback interface to indicate changes in the screen state.
     */
    public interface ScreenStateListener {
        /**
         * Called on a change in screen state.
         *
         * @param on If true, the screen is on; if false it is off.
         */
        public void onScreenChanged(boolean on);
    }

    private static volatile ScreenStateMonitor instance = null;
    private boolean screenOn;
    private final SnapshotList<ScreenStateListener> listeners = new SnapshotList<ScreenStateListener>(4);

    /**
     * Both receivers are registered on the context from the first getInstance call, and this class
     * never unregisters them.
     */
    private ScreenStateMonitor(Context context) {
        // A broadcast arriving during construction waits on this lock, so the initial read cannot
        // overwrite a newer state.
        synchronized (this) {
            // Listen for screen on and off broadcasts.
            context.registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context ctx, Intent intent) {
                            dispatchScreenState(true);
                        }
                    },
                    new IntentFilter(Intent.ACTION_SCREEN_ON));
            context.registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context ctx, Intent intent) {
                            dispatchScreenState(false);
                        }
                    },
                    new IntentFilter(Intent.ACTION_SCREEN_OFF));
            // Read the initial state.
            final PowerManager manager = PowerManager.class.cast(context.getSystemService(Context.POWER_SERVICE));
            this.screenOn = manager.isScreenOn();
        }
    }

    public static ScreenStateMonitor getInstance(Context context) {
        if (null == instance) {
            synchronized (ScreenStateMonitor.class) {
                if (null == instance)
                    instance = new ScreenStateMonitor(context);
            }
        }
        return instance;
    }

    /**
     * Dispatches a screen state change to the listeners.
     *
     * @param on If true, the screen is on.
     */
    private void dispatchScreenState(boolean on) {
        final long token = Analyzer.start("ScreenStateMonitor.onScreenStateChanged()");
        synchronized (this) {
            this.screenOn = on;
        }
        // Listeners run outside the lock, on the thread that delivers the broadcast.
        for (ScreenStateListener listener : this.listeners.getSnapshot())
            listener.onScreenChanged(on);
        Analyzer.stop("ScreenStateMonitor.onScreenStateChanged()", token);
    }

    /**
     * Adds a listener for screen changes.
     *
     * @param listener The listener to add.
     * @return Whether the screen is currently on.
     */
    public boolean addListener(ScreenStateListener listener) {
        // The listener is added before the state is read, so a change in between is either
        // delivered to it or reflected in the returned value.
        this.listeners.add(listener);
        final boolean initial;
        synchronized (this) {
            initial = this.screenOn;
        }
        return initial;
    }

    /**
     * Removes a listener for screen changes.
     *
     * @param listener The listener to remove.
     */
    public void removeListener(ScreenStateListener listener) {
        this.listeners.remove(listener);
    }
}
