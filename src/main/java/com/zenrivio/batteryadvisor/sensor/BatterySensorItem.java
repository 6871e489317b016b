/*
 * Tracks which entry of an ordered list of settings a named feature currently matches, and
 * estimates the extra battery time that switching to the next entry would give. refresh runs the
 * matcher on a copy of the list, and updateIndex stores the index, recomputes the estimate and
 * notifies Observers. nextItem pushes the next entry to the feature on a background thread, then
 * refreshes and notifies again. The items lock guards the list and the index fields, and start
 * must be called first to fill the list.
 */
package com.zenrivio.batteryadvisor.sensor;

import android.content.Context;
import android.util.Log;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.batteryadvisor.switches.FeatureController;
import com.zenrivio.batteryadvisor.switches.FeatureRegistry;
import com.zenrivio.batteryadvisor.switches.SensorListener;
import com.zenrivio.remaintimelib.RemainTimeEstimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

public class BatterySensorItem extends Observable implements SensorListener {

    private Context appContext;
    private FeatureController sensor;
    private final DeviceStateMatcherFactory.StateMatcher matcher;
    private int currentIndex = 0;
    /**
     * Entry handed to the feature by nextItem but not yet matched; -1 means none. updateIndex
     * clears it when the match moves.
     */
    private int pendingIndex = -1;
    /**
     * True when the next entry is currentIndex + 1, false when it wraps back to 0; it changes only
     * when the match reaches an end.
     */
    private boolean forward = true;
    private List<Object> items = new ArrayList<Object>();
    private int direction;
    private volatile long extendTime = 0;// 按某个设备之后需要扩展的时间
    private long lastStartTime;
    private String deviceName;
    private static final String LOG_TAG = "BOSensorItem";

    /**
     * Only a real change does anything. With four items, reaching 3 sets forward false so the next
     * entry is 0, and reaching 0 sets it true so the next is 1; middle indexes keep the old
     * direction. The estimate and the notification run outside the lock.
     */
    private void updateIndex(int newIndex) {
        boolean changed = false;
        synchronized (items) {
            if (currentIndex != newIndex) {
                currentIndex = newIndex;

                if (currentIndex == items.size() - 1) {
                    forward = false;

                } else if (currentIndex == 0) {
                    forward = true;

                }

                changed = true;
                pendingIndex = -1;
            }
        }

        if (changed) {
            applyBatteryState();
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Estimates for the entry getNextIndex points at, not the current one, by passing a one-entry
     * map from device name to state; entries must be Integers or the cast throws.
     */
    private void applyBatteryState() {
    	int state = (Integer)items.get(getNextIndex()) & 0xffff;// only the low 16 bits are used
        HashMap<String, Object> deviceState = new HashMap<String, Object>();
        deviceState.put(deviceName, state);

        extendTime = RemainTimeEstimator.getInstance(appContext).estimateExtendTime(deviceState);

        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            LogFacade.debug(LOG_TAG, "the device is " + deviceName);
            LogFacade.debug(LOG_TAG, "the new battery state is " + state);
            LogFacade.debug(LOG_TAG, "the extends time is " + extendTime);
        }
    }

    /**
     * Sends the pending entry to the feature; setState runs outside the lock.
     */
    private void reportItem() throws Exception {
        Object value;
        synchronized (items) {
            value = items.get(pendingIndex);
        }

        sensor.setState(value);
    }

    protected int matchIndex(List<Object> items) {
        return (direction == 0) ?
                matcher.match(sensor, items, direction) :
                matcher.match(sensor, items, direction);
    }

    /**
     * Picks the same entry getNextIndex would, marks it pending, stamps the start time and returns
     * it at once while a background task applies it. Observers are notified now and again when the
     * task ends.
     */
    public Object nextItem(final long duration) {
        Object value;
        synchronized (items) {
            if (forward) {
                pendingIndex = currentIndex + 1;
            } else {
                pendingIndex = 0;
            }

            value = items.get(pendingIndex);
            lastStartTime = System.currentTimeMillis();
        }

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    reportItem();
                } catch (Exception ignored) {
                }

                // Calls refresh once per 1000 of duration, rounded up, with no wait between calls:
                // 2500 gives three calls. A failing refresh ends the loop.
                long left = duration;
                while (left > 0) {
                    left -= 1000;
                    try {
                        refresh();
                    } catch (Exception ignored) {
                        break;
                    }
                }

                try {
                    // If no refresh moved the match, the entry is still pending; clearing it marks
                    // a change so the last notifyObservers fires, which is otherwise silent.
                    synchronized (items) {
                        if (pendingIndex != -1) {
                            pendingIndex = -1;
                            setChanged();
                        }
                    }
                } catch (Exception ignored) {
                }

                notifyObservers();
            }
        });

        setChanged();
        notifyObservers();

        return value;
    }

    @Override
    public void onSensorChanged(FeatureController sensor) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    refresh();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Appends to any earlier entries, registers for feature changes and matches at once, so
     * Observers may be notified before this returns.
     */
    public void start(List<Object> items, int direction) {
        synchronized (this.items) {
            this.items.addAll(items);
        }

        sensor.addListener(this);

        this.direction = direction;

        refresh();
    }

    public boolean isAvailable() {
        return sensor.isAvailable();
    }

    public void register() {
        sensor.removeListener(this);
    }

    public BatterySensorItem(Context context, String deviceName,
            DeviceStateMatcherFactory.StateMatcher matcher) {
        this.deviceName = deviceName;
        appContext = context.getApplicationContext();
        FeatureRegistry registry = FeatureRegistry.getInstance(appContext);
        sensor = registry.getFeature(this.deviceName);

        this.matcher = matcher;

        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            LogFacade.debug(LOG_TAG, "debug sensor memory leak, create sensor item of " + this);
        }
    }

    public int getIndex() {
        return currentIndex;
    }

    public List<Object> getItems() {
        synchronized (items) {
            return new ArrayList<Object>(items);
        }
    }

    void refresh() {
        int index = matchIndex(getItems());
        updateIndex(index);
    }

    public long getExtendTime() {
        return extendTime;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
            LogFacade.debug(LOG_TAG, "debug sensor memory leak, finalize sensor item of " + this);
        }
    }

    /**
     * Direction 0 ends at the last entry; any other direction ends at index 0.
     */
    public boolean isAtEnd() {
        boolean atEnd = false;
        synchronized (items) {
            int endIndex = (direction == 0) ? items.size() - 1 : 0;
            if (currentIndex == endIndex) {
                atEnd = true;
            }
        }

        return atEnd;
    }

    public int getNextIndex() {
        int nextIndex;
        synchronized (items) {
            if (forward) {
                nextIndex = currentIndex + 1;
            } else {
                nextIndex = 0;
            }
        }

        return nextIndex;
    }

    public long getStartTime() {
        return lastStartTime;
    }

    public void resetStartTime() {
        lastStartTime = 0;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public static class ItemState {
        public String label;
        public List<Object> items;
        public int index;

        public ItemState(String label, int index, List<Object> items) {
            this.label = label;
            this.items = items;
            this.index = index;
        }
    }
}
