package com.zenrivio.utils;

import android.content.Context;
import android.os.Build;
import android.util.SparseArray;

/**
 * verifies if SDK version conditions are met
 */
public class SdkVersionCheck implements FeatureCheck {

    /**
     * Instances are cached per minSdk in two separate maps, so the same version with maxFlag true
     * and false yields two distinct checks.
     */
    private static SparseArray<FeatureCheck> sharedInstances;

    private static SparseArray<FeatureCheck> plainInstances;

    /**
     * Get Sdk Check instance
     * 
     * @param minSdkVersion
     *            the min required Sdk version
     * @param maxFlag
     *            if true, the check passes only below the given Sdk version
     * @return FeatureCheck for feature
     */
    public static synchronized FeatureCheck getInstance(int minSdkVersion, boolean maxFlag) {
        SparseArray<FeatureCheck> instances;
        // The maps are created lazily. Every access is inside this synchronized static method.
        if (!maxFlag) {
            if (SdkVersionCheck.plainInstances == null) {
                SdkVersionCheck.plainInstances = new SparseArray<>();
            }
            instances = SdkVersionCheck.plainInstances;
        } else {
            if (SdkVersionCheck.sharedInstances == null) {
                SdkVersionCheck.sharedInstances = new SparseArray<>();
            }
            instances = SdkVersionCheck.sharedInstances;
        }

        FeatureCheck instance = instances.get(minSdkVersion);
        if (instance == null) {
            instance = new SdkVersionCheck(minSdkVersion, maxFlag);
            instances.put(minSdkVersion, instance);
        }
        return instance;
    }

    private final int minSdk;

    private final boolean shared;

    private Boolean cachedResult = null;

    protected SdkVersionCheck(int minSdkVersion, boolean maxFlag) {
        minSdk = minSdkVersion;
        shared = maxFlag;
    }

    @Override
    public synchronized boolean isAllowed(Context paramContext) {

        // SDK_INT cannot change while the process runs, so the first result is cached for good.
        if (cachedResult == null) {
            // check result
            boolean check = Build.VERSION.SDK_INT >= minSdk;
            // invert the result when the flag is set
            if (shared) {
                // With maxFlag set, minSdk 23 passes on API 22 and below and fails on 23 and
                // above.
                check = !check;
            }

            cachedResult = check;
        }

        return cachedResult;
    }
}
