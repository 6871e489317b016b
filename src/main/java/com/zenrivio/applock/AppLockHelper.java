/*
 * Interface AppLockManager relies on to reach the repository, recognize lock-screen and exempt top
 * activities, and show the lock screen.
 */
package com.zenrivio.applock;

import com.zenrivio.applock.core.AppLockRepository;
import com.zenrivio.monitor.TopAppMonitor.TopAppInfo;

public interface AppLockHelper {
    public AppLockRepository getDataSet();

    public boolean isAppLockActivity(TopAppInfo top);

    public boolean isExemptActivity(TopAppInfo top);

    public boolean launchLockScreen(TopAppInfo top);
}
