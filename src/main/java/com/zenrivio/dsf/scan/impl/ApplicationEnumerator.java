/*
 * Enumerates Android application packages as scan objects, one ThreatScanObj per package name. The
 * name list is built lazily on the first hasNext, next or rewind call. It comes from a single
 * package, an explicit list, or the installed applications filtered by the system-app flag and the
 * isExcluded hook, in that order of precedence. next walks an iterator over that cached list and
 * tags each object with a progress fraction and the scan flags set through setScanFlags. rewind
 * restarts the iterator over the same list without querying the package manager again.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.intel.android.logging.LeakTracer;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ScanObj;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class ApplicationEnumerator implements ContentEnumerator {
    protected final Context appContext;
    private int scanFlags;
    private final boolean skipSystemApps;
    private final String singlePackage;
    /**
     * Stays null until initPackages runs; the null check in hasNext, next and rewind is what
     * triggers the lazy load.
     */
    private List<String> packageNames = null;
    private Iterator<String> packageIterator = null;
    private boolean useExplicitList = false;
    private List<String> explicitPackages = null;
    /**
     * Size of the cached list, used as the denominator for the progress fraction in next.
     */
    private int totalCount;
    private int processedCount = 0;
    /**
     * Never reassigned, so getWeight always reports 1.
     */
    private float progress = 1f;

    public ApplicationEnumerator(Context appContext, String packageName) {
        this.appContext = appContext.getApplicationContext();
        singlePackage = packageName;
        skipSystemApps = false;
        LeakTracer.track(this, "ApplicationEnumerator");
    }

    public ApplicationEnumerator(Context appContext, boolean skipSystem) {
        this.appContext = appContext.getApplicationContext();
        skipSystemApps = skipSystem;
        singlePackage = null;
        LeakTracer.track(this, "ApplicationEnumerator");
    }

    public ApplicationEnumerator(Context appContext, List<String> packageList) {
        this.appContext = appContext.getApplicationContext();
        singlePackage = null;
        skipSystemApps = false;
        useExplicitList = true;
        explicitPackages = packageList;
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public String getContentType() {
        return ContentType.APP.getTypeName();
    }

    @Override
    public float getWeight() {
        return progress;
    }

    @Override
    public boolean hasNext() {
        if (packageNames == null) {
            initPackages();
        }

        return packageIterator.hasNext();
    }

    @Override
    public ScanObj next() {
        if (packageNames == null) {
            initPackages();
        }

        String packageName = null;
        try {
            // Past the end the iterator throws, and that is turned into a null return rather than
            // propagated to the caller.
            packageName = packageIterator.next();
        } catch (NoSuchElementException e) {
            return null;
        }

        ScanObj so = new ThreatScanObj(appContext, packageName);

        processedCount++;
        // Example: with 4 packages the third call gives 3/4 = 0.75; once processedCount reaches
        // totalCount the value is pinned at 1.0. An empty list never reaches this division because
        // the iterator throws above and null is returned first.
        float progressValue = (processedCount < totalCount) ? ((float) processedCount / totalCount)
                : 1.0f;
        so.setMeta("DeviceContentEnumerator.Progress", Float.valueOf(progressValue));
        so.setScanFlags(scanFlags);

        return so;
    }

    @Override
    public void rewind() {
        if (packageNames == null) {
            initPackages();
        }

        // Only the iterator is replaced; the package list captured at first use is reused, so apps
        // installed since then are not picked up.
        packageIterator = packageNames.iterator();
    }

    @Override
    public String getName() {
        return this.getClass().getName();
    }

    private void initPackages() {
        packageNames = collectPackageNames();
        packageIterator = packageNames.iterator();
        totalCount = packageNames.size();
    }

    /**
     * Extension point for optionally excluding packages from the list
     * 
     * @param appInfo
     *            the application's info
     * @return True if the application is excluded, false otherwise; default is
     *         false
     */
    protected boolean isExcluded(ApplicationInfo appInfo) {
        return false;
    }

    private List<String> collectPackageNames() {
        List<ApplicationInfo> installedApplications = null;
        List<String> result = new LinkedList<String>();
        if (singlePackage != null) {
            result.add(singlePackage);
        } else if (useExplicitList) {
            // addAll copies the caller's elements into a new list at this point, so later edits to
            // the passed list don't change an enumeration that has already started.
            result.addAll(explicitPackages);
        } else {
            PackageManager packMan = this.getContext().getPackageManager();
            if (packMan != null) {
                try {
                    // Any exception from the package manager is swallowed, leaving
                    // installedApplications null and the result empty.
                    installedApplications = packMan.getInstalledApplications(0);
                } catch (Exception e) {
                }
            }

            if (installedApplications != null) {
                for (ApplicationInfo ai : installedApplications) {
                    // With skipSystemApps set, updated system apps are dropped too, not only those
                    // carrying FLAG_SYSTEM.
                    if (skipSystemApps
                            && (((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0))) {
                        continue;
                    }

                    // The isExcluded hook is consulted only in this branch; single-package and
                    // explicit-list modes bypass it.
                    if (isExcluded(ai)) {
                        continue;
                    }

                    result.add(ai.packageName);
                }
            }
        }

        return result;
    }

    /**
     * Returns the application context.
     * 
     * Available if a concrete subclass needs it.
     */
    protected final Context getContext() {
        return appContext;
    }

    /**
     * Flags are copied onto each object in next, so a change applies only to objects produced
     * after the call.
     */
    public final void setScanFlags(final int flags) {
        scanFlags = flags;
    }
}
