/*
 * Looks up the platform's hidden com.android.internal.os.PowerProfile class by reflection and
 * builds one instance of it for the given Context. It then exposes the battery capacity and the
 * average current of each component. The constructor resolves the instance and its methods once,
 * and both query methods reuse them. Each query returns 0 when that lookup failed or when invoke
 * throws one of the three caught exceptions.
 */
package com.zenrivio.batteryadvisor.estimate;

import android.content.Context;

import com.intel.android.logging.LogFacade;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PowerProfileWrapper {

    private final static String TAG = "MockPowerProfile";

    /**
     * These stay null if a reflective step in the constructor throws. Fields set before the
     * failure keep their values, which is why each query checks both the instance and its own
     * method.
     */
    private Object powerProfileObject;
    private Method getAveragePowerMethod;
    private Method getBatteryCapacityMethod;
    private Method getNumSpeedStepsMethod;

    /**
     * Any Exception from these steps is logged at debug level and swallowed, so the wrapper is
     * still built, just without a working profile.
     */
    public PowerProfileWrapper(Context context) {
        try {
            Class<?> powerProfileClass = Class.forName("com.android.internal.os.PowerProfile");
            Constructor<?> constructor = powerProfileClass.getConstructor(Context.class);
            this.powerProfileObject = constructor.newInstance(context);
            this.getAveragePowerMethod = powerProfileClass.getMethod("getAveragePower", String.class);
            this.getBatteryCapacityMethod = powerProfileClass.getMethod("getBatteryCapacity");
            this.getNumSpeedStepsMethod = powerProfileClass.getMethod("getNumSpeedSteps");
        } catch (Exception e) {
            LogFacade.debug(TAG, "Failed to reflect PowerProfile. Cause:" + e.getMessage());
        }
    }

    /**
     * Returns the profile's capacity unscaled. It yields 0 when reflection was unavailable or the
     * call failed, and TimeCalculator's remaining-charge figure then becomes 0 too.
     */
    public double batteryCapacity() {
        if (this.powerProfileObject != null && this.getBatteryCapacityMethod != null) {
            try {
                return ((Double) this.getBatteryCapacityMethod.invoke(this.powerProfileObject,
                        (Object[]) null)).doubleValue();
            } catch (IllegalAccessException e) {
                LogFacade.warn(TAG, "Failed to access method getAveragePower.");
            } catch (IllegalArgumentException e) {
                LogFacade.warn(TAG, "Argument is illegal.");
            } catch (InvocationTargetException e) {
                LogFacade.debug(TAG, "Exception was thrown while invoking method.");
            }
        }
        return 0;
    }

    /**
     * Passes the key straight to the profile. When reflection is unavailable or invoke fails, 0 is
     * returned without the clamp below, so cpu.active can still read 0.
     */
    public double averagePower(String key) {
        if (this.powerProfileObject != null && this.getAveragePowerMethod != null) {
            try {
                double power = ((Double) this.getAveragePowerMethod.invoke(this.powerProfileObject, key))
                        .doubleValue();
                // Clamp the CPU active current to 50..350 mA.
                if ("cpu.active".equals(key)) {
                    // For example, a profile value of 400 becomes 350 and 20 becomes 50. Values
                    // for other keys pass through unchanged.
                    power = Math.max(50, Math.min(power, 350));
                }

                return power;
            } catch (IllegalAccessException e) {
                LogFacade.warn(TAG, "Failed to access method getAveragePower.");
            } catch (IllegalArgumentException e) {
                LogFacade.warn(TAG, "Argument is illegal.");
            } catch (InvocationTargetException e) {
                LogFacade.debug(TAG, "Exception was thrown while invoking method.");
            }
        }
        return 0;
    }
}
