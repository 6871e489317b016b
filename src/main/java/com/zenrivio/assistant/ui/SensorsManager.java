/*
 * Builds and owns the battery sensors of the "manual" optimization mode and reports when their
 * state changes. init parses the sensors_mode resource array into item states, starts a
 * BatterySensorItem for each state whose label matches a manual-mode item, and subscribes to it.
 * Sensor notifications and init itself lead to refreshState, which recomputes whether the manual
 * mode is active and notifies this Observable's observers. waitInited lets another thread block
 * until init has finished.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.logging.LogFacade;
import com.zenrivio.batteryadvisor.newmode.Mode;
import com.zenrivio.batteryadvisor.newmode.ModeItem;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.sensor.BatterySensorItem;
import com.zenrivio.batteryadvisor.sensor.DeviceStateMatcherFactory;
import com.zenrivio.resources.ResourceIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SensorsManager extends Observable {
    private static SensorsManager sInstance;
    /**
     * True by default and while not initialized; afterwards it tracks whether the manual mode is
     * active.
     */
    private volatile boolean mActive = true;
    private volatile boolean mInited = false;
    private ThreadFactory mThreadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);

            t.setPriority(Thread.MIN_PRIORITY);

            return t;
        }
    };
    /**
     * A single worker thread, so init, deInit and sensor refreshes queued here run one at a time
     * in submission order.
     */
    private Executor mExecutor = Executors.newSingleThreadExecutor(mThreadFactory);
    private DeviceStateMatcherFactory mSensorFactory =
        new DeviceStateMatcherFactory();
    private List<BatterySensorItem> mSensors = new ArrayList<BatterySensorItem>();
    private Context mContext;
    /**
     * Moves each sensor notification onto the worker thread rather than refreshing on the
     * notifying thread.
     */
    private Observer mSensorObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    refreshState();
                }
            });
        }
    };

    public SensorsManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized SensorsManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SensorsManager(context);
        }

        return sInstance;
    }

    /**
     * The list is locked only for the add; subscribing happens outside the lock.
     */
    private void addSensor(BatterySensorItem sensor) {
        synchronized (mSensors) {
            mSensors.add(sensor);
        }

        sensor.addObserver(mSensorObserver);
    }

    private void removeAllSensors() {
        synchronized (mSensors) {
            for (BatterySensorItem sensor : mSensors) {
                sensor.register();
            }

            mSensors.clear();
        }
    }

    private void refreshState() {
        if (isInited()) {
            mActive = OptimizationManager.getInstance(mContext).isModeActive(
                "manual");
        } else {
            mActive = true;
        }

        setChanged();
        notifyObservers();
    }

    /**
     * Queues init on the worker thread; waitInited blocks until it completes.
     */
    public void initAsync() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LogFacade.debug("BOSensorsManager", "do init in");

                init();

                LogFacade.debug("BOSensorsManager", "do init out");
            }
        });
    }

    /**
     * Returns at once when already initialized. With no manual mode no sensors are added, yet the
     * manager is still marked initialized.
     */
    public void init() {
        if (mInited) {
            return;
        }

        Mode manualMode = OptimizationManager.getInstance(mContext).getMode("manual");

        if (manualMode != null) {
            List<BatterySensorItem.ItemState> sensors = getModeSensors();

            for (BatterySensorItem.ItemState state : sensors) {
                for (ModeItem item : manualMode.getItems()) {
                    try {
                        // Every state is compared with every manual-mode item; only matching,
                        // available sensors are started and kept, and a failure for one item is
                        // logged while the rest continue.
                        if (TextUtils.equals(state.label, item.name)) {
                            BatterySensorItem sensor = new BatterySensorItem(
                                mContext, item.name, mSensorFactory.createMatcher(item.name));

                            if (sensor.isAvailable()) {
                                sensor.start(state.index, state.items);
                                addSensor(sensor);
                            }
                        }
                    } catch (Exception e) {
                        if (LogFacade.isLoggable("BODetailsWindow", 3)) {
                            LogFacade.verbose("BODetailsWindow",
                                "set the device of " + item.name, e);
                        }
                    }
                }
            }
        }

        // Sets the flag under the monitor and wakes threads blocked in waitInited.
        synchronized (this) {
            mInited = true;
            notifyAll();
        }

        refreshState();
    }

    public void deInitAsync() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LogFacade.debug("BOSensorsManager", "do deInit in");

                deInit();

                LogFacade.debug("BOSensorsManager", "do deInit out");
            }
        });
    }

    /**
     * Empties the sensor list and clears the flag, so later waitInited calls block until the next
     * init.
     */
    public void deInit() {
        if (!mInited) {
            return;
        }

        removeAllSensors();

        mInited = false;
    }

    /**
     * An interrupt is caught and the wait resumes, so this returns only once mInited is true.
     */
    public void waitInited() {
        LogFacade.debug("BOSensorsManager", "waitInited in");

        synchronized (this) {
            while (!mInited) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    continue;
                }
            }
        }

        LogFacade.debug("BOSensorsManager", "waitInited out");
    }

    public boolean isInited() {
        return mInited;
    }

    public List<BatterySensorItem.ItemState> getModeSensors() {
        List<BatterySensorItem.ItemState> sensors = new ArrayList<BatterySensorItem.ItemState>();
        String[] statesDescirptions = mContext.getResources().
            getStringArray(ResourceIds.array.sensors_mode);

        for (String desc : statesDescirptions) {
            String[] stateDesc = desc.split("\\:");
            String[] things = stateDesc[0].split("\\@");
            String values = stateDesc[1];
            String name = things[0];
            String type = things[1];
            int direction = 0;

            if (things.length > 2) {
                direction = Integer.valueOf(things[2]);
            }

            ArrayList<Object> items = new ArrayList<Object>();

            if ("I".equals(type)) {
                if (LogFacade.isLoggable("BOSensorsManager", 3)) {
                    LogFacade.debug("BOSensorsManager", "init the name of " + name);
                    LogFacade.debug("BOSensorsManager", "init the values of " + values);
                    LogFacade.debug("BOSensorsManager", "init the direction of " + direction);
                }

                for (String value : values.split("\\,")) {
                    items.add(Integer.valueOf(value.trim()));
                }
            }

            BatterySensorItem.ItemState state =
                new BatterySensorItem.ItemState(
                    name,
                    direction,
                    items);
            sensors.add(state);
        }

        return sensors;
    }

    public boolean isActive() {
        return mActive;
    }

    /**
     * Returns a copy taken under the lock, so later adds or clears leave the caller's list
     * unchanged.
     */
    public List<BatterySensorItem> getSensors() {
        synchronized (mSensors) {
            return new ArrayList<BatterySensorItem>(mSensors);
        }
    }

    /**
     * Resets each sensor's start time, which SensorListAdapter measures its 5000 ms summary window
     * against.
     */
    public void refreshSensors() {
        for (BatterySensorItem sensor : SensorsManager.getInstance(mContext).getSensors()) {
            sensor.resetStartTime();
        }
    }
}
