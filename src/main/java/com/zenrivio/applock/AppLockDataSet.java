/*
 * Keeps the set of locked packages in memory, backed by a SQLite table through LockedAppDao, as a
 * lazily created process-wide singleton. On creation it loads the stored packages, marks which
 * ones are installed, and registers a receiver for package add and remove broadcasts. Add, remove
 * and clear write to storage and to the map, then schedule one change dispatch outside the locks,
 * only if they changed something. Writers lock storage first and lockedApps inside it; readers
 * lock lockedApps alone.
 */
package com.zenrivio.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.intel.android.logging.LogFacade;
import com.zenrivio.applock.core.AppLockEntry;
import com.zenrivio.applock.core.AppLockRepository;
import com.zenrivio.utils.AsyncChangeObservable;
import com.zenrivio.utils.ChangeListener;

import java.util.HashMap;

public final class AppLockDataSet extends AsyncChangeObservable<ChangeListener> implements AppLockRepository {
    private static volatile AppLockDataSet instance;
    /**
     * Keyed by package name; each locked package has one record whose installed flag says whether
     * it is on the device now.
     */
    private final HashMap<String, LockedAppRecord> lockedApps;
    private final LockedAppDao storage;
    private final Context context;
    /**
     * Number of locked packages whose record is marked installed; every path that flips a flag or
     * adds, removes or clears records adjusts it, so it never exceeds lockedApps.size().
     */
    private int lockedCount = 0;

    private AppLockDataSet(Context context) {
        super(4);
        this.lockedApps = new HashMap<String, LockedAppRecord>();
        this.context = context.getApplicationContext();
        this.storage = new LockedAppDao(this.context);
        this.loadLockedApps();
        this.registerPackageReceiver();
    }

    /**
     * Double-checked creation; the volatile field lets other threads see the fully built instance.
     * Only the first caller's context is used.
     */
    public static AppLockDataSet getInstance(Context context) {
        if (instance == null) {
            synchronized (AppLockDataSet.class) {
                if (instance == null) {
                    instance = new AppLockDataSet(context);
                }
            }
        }

        return instance;
    }

    private final void loadLockedApps() {
        try {
            for (LockedAppRecord record : storage.loadApps()) {
                // Every stored record starts as not installed; the scan below sets the flag only
                // for packages it finds.
                record.installed = false;
                lockedApps.put(record.packageName, record);
            }

            if (!lockedApps.isEmpty()) {
                PackageManager pm = context.getPackageManager();

                for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                    LockedAppRecord record = lockedApps.get(info.packageName);

                    if ((record != null) && (!record.installed)) {
                        record.installed = true;

                        // Stops scanning once every locked package is found: with 3 stored
                        // records, the third match makes lockedCount 3, equal to the map size, and
                        // the loop ends.
                        if (lockedApps.size() == ++lockedCount) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure here keeps whatever records and count were reached so far.
            LogFacade.info("AppLockDataSet", "loadLockedApps()", e);
        }
    }

    private final boolean isPackageInstalled(String packageName) {
        boolean info = false;

        try {
            PackageManager pm = context.getPackageManager();
            // Throws NameNotFoundException for an absent package, which leaves the result false.
            pm.getPackageInfo(packageName, 0);
            info = true;
        } catch (PackageManager.NameNotFoundException e) {} catch (Exception e) {
            LogFacade.info("AppLockDataSet", "isPackageInstalled()", e);
            // Any failure other than a missing package counts as installed
            info = true;
        }
        return info;
    }

    private final void registerPackageReceiver() {
        IntentFilter ifr = new IntentFilter();

        ifr.addAction(Intent.ACTION_PACKAGE_ADDED);
        ifr.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so the filter needs this scheme to match them;
        // the package name is the URI's scheme-specific part.
        ifr.addDataScheme("package");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean added = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction());
                Uri uri = intent.getData();
                String pkg = (uri != null) ? uri.getSchemeSpecificPart() : null;
                boolean dispatch = false;

                synchronized (lockedApps) {
                    LockedAppRecord app = lockedApps.get(pkg);

                    // Only a real change of the installed state touches the count, so a repeated
                    // broadcast, a null package or an unlocked package does nothing.
                    if ((app != null) && (added != app.installed)) {
                        app.installed = added;
                        lockedCount += (added ? +1 : -1);
                        dispatch = true;
                    }
                }

                if (dispatch) {
                    scheduleDispatch();
                }
            }
        }, ifr);
    }

    @Override
    public void clearAll() {
        boolean dispatch = false;

        synchronized (storage) {
            try {
                // A storage failure is logged and the in-memory set is still cleared.
                storage.deleteAll();
            } catch (Exception e) {
                LogFacade.info("AppLockDataSet", "unlockApp()", e);
            }

            synchronized (lockedApps) {
                dispatch = !lockedApps.isEmpty();
                lockedApps.clear();
                lockedCount = 0;
            }
        }

        if (dispatch) {
            scheduleDispatch();
        }
    }

    @Override
    public void addPackages(String[] pkgs) {
        boolean dispatch = false;

        synchronized (storage) {
            for (String pkg : pkgs) {
                // Packages already locked are skipped, so duplicates within pkgs or against the
                // set create no second row.
                if (!lockedApps.containsKey(pkg)) {
                    LockedAppRecord app = new LockedAppRecord(pkg);

                    try {
                        // The package is locked in memory even when this insert throws.
                        storage.insertApp(app);
                    } catch (Exception e) {
                        LogFacade.info("AppLockDataSet", "add(multi)", e);
                    }

                    app.installed = isPackageInstalled(pkg);

                    synchronized (lockedApps) {
                        lockedApps.put(pkg, app);

                        if (app.installed) {
                            lockedCount += 1;
                        }

                        dispatch = true;
                    }
                }
            }
        }

        if (dispatch) {
            scheduleDispatch();
        }
    }

    @Override
    public boolean isLocked(String pkg) {
        synchronized (lockedApps) {
            return lockedApps.containsKey(pkg);
        }
    }

    @Override
    public int getLockedCount() {
        synchronized (lockedApps) {
            return lockedCount;
        }
    }

    @Override
    public AppLockEntry getEntry(String pkg) {
        synchronized (lockedApps) {
            return lockedApps.get(pkg);
        }
    }

    @Override
    public void removePackages(String[] pkgs) {
        boolean dispatch = false;

        synchronized (storage) {
            for (String pkg : pkgs) {
                LockedAppRecord app = lockedApps.get(pkg);

                if (app != null) {
                    try {
                        // deleteApp skips records whose rowId is -1; either way the record leaves
                        // the map.
                        storage.deleteApp(app);
                    } catch (Exception e) {
                        LogFacade.info("AppLockDataSet", "remove(multi)", e);
                    }

                    synchronized (lockedApps) {
                        lockedApps.remove(pkg);

                        // Only installed records were counted, so only they lower lockedCount.
                        if (app.installed) {
                            lockedCount -= 1;
                        }

                        dispatch = true;
                    }
                }
            }
        }

        if (dispatch) {
            scheduleDispatch();
        }
    }
}
