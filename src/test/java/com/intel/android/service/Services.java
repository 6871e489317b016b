package com.intel.android.service;

import android.content.Context;

import java.lang.reflect.Field;

/** Test support: a fresh ServiceManager (and no cached storage service) for each test,
 * as in a new process. */
public final class Services {
    private Services() {
    }

    public static ServiceManager fresh(Context context) throws Exception {
        Field instance = ServiceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field storage = Class.forName("com.intel.android.storage.StorageManagerDelegate").getDeclaredField("sInstance");
        storage.setAccessible(true);
        storage.set(null, null);
        return ServiceManager.getInstance(context);
    }
}
