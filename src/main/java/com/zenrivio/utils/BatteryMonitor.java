/*
 * Process-wide singleton that reads the current battery state and fans out charging and plug
 * events to listeners. getBatteryInfo2 reads the sticky battery broadcast on demand. A
 * BroadcastReceiver for battery changes is registered when the first plug listener is added and
 * unregistered when the last one is removed. Each notify method hands delivery to the
 * BackgroundExecutor, and listeners are iterated over a snapshot taken at dispatch time.
 */
package com.zenrivio.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.intel.android.util.SnapshotList;
import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;

public final class BatteryMonitor {

    public static final class BatteryInfo {
        public int status;
        public int plugged;
        public int health;
        public int level;
        public int scale;
        public int temperature;
        public int voltage;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(128);
            sb.append("BatteryInfo { status = ").append(status).append(", ");
            sb.append("plugged = ").append(plugged).append(", ");
            sb.append("health = ").append(health).append(", ");
            sb.append("level = ").append(level).append(", ");
            sb.append("scale = ").append(scale).append(", ");
            sb.append("temperature = ").append(temperature).append(", ");
            sb.append("voltage = ").append(voltage).append(" }");
            return sb.toString();
        }
    }

    public interface StateListener {
        void onCharging();
        void onDischarging();
    }

    public interface PlugListener {
        void onPlugChange();
    }

    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully constructed
     * monitor.
     */
    private static volatile BatteryMonitor instance = null;

    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyPlugChange();
        }
    }

    private final Context context;

    private final SnapshotList<StateListener> stateListeners = new SnapshotList<>();

    private final SnapshotList<PlugListener> plugListeners = new SnapshotList<>();

    private BatteryReceiver receiver;

    private BatteryMonitor(Context context) {
        // The application context is kept because this singleton and its registered receiver
        // outlive any single component.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the context from the first call is used; later calls return the existing instance.
     */
    public static BatteryMonitor getInstance(Context context) {
        if (null == instance) {
            synchronized (BatteryMonitor.class) {
                if (null == instance) {
                    instance = new BatteryMonitor(context);
                }
            }
        }
        return instance;
    }

    /**
     * Listeners are called on the executor thread. An exception from one listener is not caught
     * and stops delivery to the rest.
     */
    private final void dispatchCharging() {
        for (StateListener listener : stateListeners.getSnapshot()) {
            listener.onCharging();
        }
    }

    private final void dispatchDischarging() {
        for (StateListener listener : stateListeners.getSnapshot()) {
            listener.onDischarging();
        }
    }

    private final void dispatchPlugChange() {
        for (PlugListener listener : plugListeners.getSnapshot()) {
            listener.onPlugChange();
        }
    }

    /**
     * Each field comes from the matching BatteryManager extra, defaulting to 0. If no battery
     * broadcast is available, every field stays 0.
     */
    public BatteryInfo getBatteryInfo2() {
        BatteryInfo info = new BatteryInfo();
        // Registering with a null receiver returns the sticky ACTION_BATTERY_CHANGED intent
        // without leaving anything registered.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (null != intent) {
            info.status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            info.plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            info.health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            info.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            info.scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            info.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            info.voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        }

        if (LogFacade.isLoggable("BatteryManager", Log.DEBUG)) {
            LogFacade.debug("BatteryManager", "getBatteryInfo() returned " + info);
        }

        return info;
    }

    public void addPlugListener(PlugListener listener) {
        plugListeners.add(listener);
        synchronized (this) {
            // The receiver is created and registered only once, on the first plug listener, under
            // this monitor so that concurrent add and remove calls cannot register it twice.
            if (0 < plugListeners.size() && null == this.receiver) {
                this.receiver = new BatteryReceiver();
                // Every ACTION_BATTERY_CHANGED broadcast, including level-only updates, reaches
                // onReceive and becomes a plug-change notification. Because the broadcast is
                // sticky, one arrives right after registering.
                context.registerReceiver(
                        this.receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
        }
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    final void notifyCharging() {
        // Nothing is posted when no listener is registered. A listener added before the task runs
        // is still included, because the snapshot is taken at dispatch time.
        if (0 < stateListeners.size()) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    dispatchCharging();
                }
            });
        }
    }

    public void removePlugListener(PlugListener listener) {
        plugListeners.remove(listener);
        synchronized (this) {
            // The receiver is torn down once the last plug listener is gone. A failed unregister
            // is logged and the reference is still cleared, so a later add registers a new
            // receiver.
            if (0 == plugListeners.size() && null != this.receiver) {
                try {
                    context.unregisterReceiver(this.receiver);
                } catch (Exception ex) {
                    LogFacade.info("BatteryManager", "removeBatteryObserver()", ex);
                }
                this.receiver = null;
            }
        }
    }

    public void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    final void notifyDischarging() {
        if (0 < stateListeners.size()) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    dispatchDischarging();
                }
            });
        }
    }

    final void notifyPlugChange() {
        if (0 < plugListeners.size()) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    dispatchPlugChange();
                }
            });
        }
    }
}
