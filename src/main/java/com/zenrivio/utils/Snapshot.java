package com.zenrivio.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The mugshot camera: tells whether the device has a front-facing camera (FFC).
 */
public final class Snapshot {
    private static final Snapshot instance = new Snapshot();

    private Snapshot() {
    }

    public static Snapshot getInstance() {
        return instance;
    }

    public boolean isFfcEnabled(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }
}
