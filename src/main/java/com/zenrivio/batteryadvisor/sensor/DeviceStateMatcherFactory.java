/*
 * Chooses the index of the list entry that a feature's state matches. matchState scans the list
 * from one end and stops at the first entry the feature is not beyond. The default matcher uses it
 * directly, while the matcher made for the name "brightness" first checks for an automatic entry.
 * createMatcher picks between the two by device name.
 */
package com.zenrivio.batteryadvisor.sensor;

import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.batteryadvisor.switches.FeatureController;

import java.util.List;

public class DeviceStateMatcherFactory {
    public interface StateMatcher {
        int match(FeatureController sensor, List<Object> items, int direction);
    }

    private static class DefaultMatcher implements StateMatcher {

        @Override
        public int match(FeatureController sensor, List<Object> items, int direction) {
            // Passing -1 excludes no index from the scan.
            return matchState(sensor, items, direction, -1);
        }
    }

    private static class BrightnessMatcher implements StateMatcher {

        @Override
        public int match(FeatureController sensor, List<Object> items, int direction) {
            final String LOG_TAG = "DeviceStateMatcherFactory";

            if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                LogFacade.debug(LOG_TAG, "the stack is " + sensor.getName() + ":");
                for (Object i : items) {
                    LogFacade.debug(LOG_TAG, "stack item is " + i);
                }
            }

            int index;

            try {
                int deviceState = 0;
                // A state that is not an Integer is treated as 0, so it never selects the
                // automatic entry.
                Object obj = sensor.getState();

                if (obj instanceof Integer) {
                    deviceState = (Integer) obj;
                }

                if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                    LogFacade.debug(LOG_TAG, "the device state is " + deviceState);
                }

                // 1000 is the automatic brightness value
                int autoLevel = items.indexOf(1000);

                if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                    LogFacade.debug(LOG_TAG, "auto_switch_index is " + autoLevel);
                }

                // The automatic index wins only when the list has that entry and the feature is in
                // it; otherwise the scan skips that entry. With items [10, 1000, 50] and state
                // 1000, the result is 1.
                if (autoLevel == -1 ||
                        deviceState != 1000) {
                    index = matchState(sensor, items, direction, autoLevel);
                } else {
                    index = autoLevel;
                }
            } catch (Exception e) {
                if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                    LogFacade.verbose(LOG_TAG, "exception happen when match device of " + sensor.getName(), e);
                }

                // Any failure, including from getState, yields -1.
                index = -1;
            }

            if (LogFacade.isLoggable(LOG_TAG, Log.DEBUG)) {
                LogFacade.debug(LOG_TAG, "device name is " + sensor.getName() +
                        "and the state index is " + index);
            }

            return index;
        }
    }

    /**
     * Direction 0 scans upward from 0, other directions downward from the last index, returning
     * the first index whose entry isBeyond reports false. The index equal to autoResetDeviceState
     * is skipped, and an isBeyond that throws counts as beyond. For example, an upward scan where
     * only entry 0 is beyond returns 1.
     */
    public static int matchState(FeatureController sensor, List<Object> items, int direction,
            int autoResetDeviceState) {
        if (direction == 0) {
        	int i;
            for (i = 0; i < items.size(); i++) {
                if (autoResetDeviceState != i) {
                    try {
                        if (!sensor.isBeyond(items.get(i))) {
                            break;
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }

            // If every entry was beyond, the last index is used; an empty list yields -1.
            if (i == items.size()) {
                i = items.size() - 1;
            }

            return i;
        } else {
        	int i;
            for (i = items.size() - 1; i >= 0; i--) {
                if (autoResetDeviceState != i) {
                    try {
                        if (!sensor.isBeyond(items.get(i))) {
                            break;
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }

            // The downward scan falls back to index 0, even for an empty list.
            if (i < 0) {
                i = 0;
            }

            return i;
        }
    }

    /**
     * Exact, case-sensitive match; null or any other name gets the default matcher.
     */
    public StateMatcher createMatcher(String deviceName) {
        return (TextUtils.equals("brightness", deviceName)) ?
                new BrightnessMatcher() : new DefaultMatcher();
    }
}
