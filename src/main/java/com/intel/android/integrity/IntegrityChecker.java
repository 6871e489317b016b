package com.intel.android.integrity;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Checks what the code can read for itself: the package manager knows the package the app runs
 * as, and this code was loaded by that app's own class loader. It compares no signature, as the
 * expected one is not in the code.
 */
public final class IntegrityChecker {
    private IntegrityChecker() {
    }

    public static void verify(Context context) throws Exception {
        final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        if (!context.getPackageName().equals(info.packageName)) {
            throw new SecurityException("Package mismatch: " + info.packageName);
        }
        if (IntegrityChecker.class.getClassLoader() != context.getClassLoader()) {
            throw new SecurityException("Code not loaded by the app's class loader");
        }
    }
}
