/*
 * Watches filesystem paths through the ASF filesystem security interface and passes change events
 * on to registered observers. addWatch sets up the security manager and filesystem interface on
 * first use. It adds a native watch once per path, stores the observer under that path, and
 * installs this object as the event listener when the first path is added. onSecurityEvent reads
 * the entry path from each event, and dispatchEvent notifies every observer whose watched path is
 * a string prefix of it. removeAllWatches, which a service-terminated event also triggers, empties
 * both maps and drops the managers, so the next addWatch starts from scratch.
 */
package com.zenrivio.asf.filesystemsecurity;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.intel.asf.AccessDeniedException;
import com.intel.asf.FilesystemException;
import com.intel.asf.FilesystemSecurityEvent;
import com.intel.asf.FilesystemSecurityManager;
import com.intel.asf.InterfaceVersion;
import com.intel.asf.OnSecurityEventListener;
import com.intel.asf.SecurityEvent;
import com.intel.asf.SecurityEventResponse;
import com.intel.asf.SecurityManager;
import com.intel.asf.UnavailableInterfaceException;
import com.intel.asf.UnsupportedInterfaceException;
import com.zenrivio.asf.storage.AsfConfig;
import com.zenrivio.capability.filesystemsecurity.FileChangeMonitor;

import java.util.ArrayList;
import java.util.HashMap;

public class AsfFileChangeMonitorProvider implements
        OnSecurityEventListener, FileChangeMonitor {

    private static final String TAG = "AsfFileChangeMonitorProvider";

    private Context context = null;

    private SecurityManager securityManager = null;
    private FilesystemSecurityManager filesystemSecurityManager = null;

    /**
     * Version 1.0 of the filesystem interface, requested by initFileManager and shared by all
     * instances.
     */
    private static InterfaceVersion interfaceVersion = new InterfaceVersion(1,
            0);

    /**
     * Guards observersByPath while getMatchedObservers and getObserverPathCount read it, and while
     * removeAllWatches clears both maps.
     */
    private Object lock = new Object();
    /**
     * Maps each watched path to its observers; addWatch keeps each observer at most once per path.
     */
    private HashMap<String, ArrayList<FileChangeObserver>> observersByPath = new HashMap<String, ArrayList<FileChangeObserver>>();
    /**
     * Holds the watch id the filesystem manager returned for each path; here it is only checked
     * with containsKey, so a path is handed to the native addWatch only once.
     */
    private HashMap<String, Integer> watchIdsByPath = new HashMap<String, Integer>();

    public AsfFileChangeMonitorProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The AttributeSet is ignored; only the context is used.
     */
    public AsfFileChangeMonitorProvider(Context context, AttributeSet arg1) {
        this(context);
    }

    // Collects the observers of every watched path that is a prefix of the given path.
    private ArrayList<FileChangeObserver> getMatchedObservers(String path) {
        // A null or empty path returns null rather than an empty list, so dispatchEvent checks for
        // null. Matching is a plain string prefix: a watch on "/sdcard/Download" matches
        // "/sdcard/Download/a.apk" and also "/sdcard/Downloads/x". An observer stored under two
        // matching paths is added twice and is notified twice.
        ArrayList<FileChangeObserver> matchedObservers = null;
        if (path != null && path.length() > 0) {
            matchedObservers = new ArrayList<FileChangeObserver>();
            // The matches are copied into a new list under the lock, so observers are called later
            // without holding it.
            synchronized (lock) {
                if (this.observersByPath.size() > 0) {
                    for (String row : this.observersByPath.keySet()) {
                        if (path.startsWith(row)) {
                            matchedObservers.addAll(this.observersByPath.get(row));
                        }
                    }
                }
            }
            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.debug(TAG,
                        "getMatchedObservers size: " + matchedObservers.size());
            }
        }
        return matchedObservers;
    }

    /**
     * Observers run synchronously on the thread that delivers the event. CLOSE_WRITE is reported
     * as onCreated, and any other event type is dropped.
     */
    private void dispatchEvent(com.intel.asf.FilesystemSecurityEvent.Type eventType, String path) {
        ArrayList<FileChangeObserver> observers = getMatchedObservers(path);
        if (observers != null && observers.size() > 0) {
            switch (eventType) {
                case MODIFY:
                    for (FileChangeObserver row : observers) {
                        row.onModified(path);
                    }
                    break;
                case DELETE:
                    for (FileChangeObserver row : observers) {
                        row.onDeleted(path);
                    }
                    break;
                case CLOSE_WRITE:
                    for (FileChangeObserver row : observers) {
                        row.onCreated(path);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true only once the filesystem interface is obtained. The init methods log failures
     * and leave the fields null, so each later call retries.
     */
    private synchronized boolean ensureInitialized() {
        if (this.securityManager == null) {
            initSecurityManager();
        }
        if (this.filesystemSecurityManager == null) {
            initFileManager();
        }
        return this.filesystemSecurityManager != null;
    }

    /**
     * The filesystem manager is released before the security manager because its release still
     * calls into the interface. If clearWatches throws, that field stays set and the method
     * returns false.
     */
    private synchronized boolean releaseResources() {
        if (this.filesystemSecurityManager != null) {
            deinitFileManager();
        }
        if (this.securityManager != null) {
            deinitSecurityManager();
        }
        return this.filesystemSecurityManager == null && this.securityManager == null;
    }

    private void initSecurityManager() {
        LogFacade.debug(TAG, "initSecurityManager.");
        try {
            if (this.securityManager == null) {
                // Any exception is caught and logged, which leaves the field null;
                // ensureInitialized then reports failure.
                this.securityManager = SecurityManager.getInstance();
            }
        } catch (Exception e) {
            LogFacade.warn(TAG, "mSecurityManager is null", e);
        }
    }

    private void deinitSecurityManager() {
        LogFacade.debug(TAG, "deinitSecurityManager.");
        if (this.securityManager != null) {
            this.securityManager = null;
        }
    }

    private void initFileManager() {
        LogFacade.debug(TAG, "initFileManager.");
        try {
            // Without a security manager the interface stays null, and addWatch logs an error
            // instead of watching.
            if (this.securityManager != null) {
                this.filesystemSecurityManager = (FilesystemSecurityManager) this.securityManager
                        .getInterface("com.intel.asf.FilesystemSecurityManager", interfaceVersion);
            }
        } catch (AccessDeniedException e) {
            LogFacade.warn(TAG,	"AccessDeniedException", e);
        } catch (UnavailableInterfaceException e) {
            LogFacade.warn(TAG,	"UnavailableInterfaceException", e);
        } catch (UnsupportedInterfaceException e) {
            LogFacade.warn(TAG,	"UnsupportedInterfaceException", e);
        }
    }

    private void deinitFileManager() {
        LogFacade.debug(TAG, "deinitFileManager.");
        try {
            if (this.filesystemSecurityManager != null) {
                // Watches are cleared and the listener is detached before the reference is
                // dropped, so no further events arrive at this object.
                this.filesystemSecurityManager.clearWatches();
                this.filesystemSecurityManager.setOnSecurityEventListener(null);
                this.filesystemSecurityManager = null;
            }
        } catch (FilesystemException e) {
            LogFacade.warn(TAG, "deinitFileManager", e);
        }
    }

    private void registerFileEventListener() {
        LogFacade.debug(TAG, "registerFileEventListener.");
        if (this.filesystemSecurityManager != null) {
            this.filesystemSecurityManager.setOnSecurityEventListener(this);
        }
    }

    private int getObserverPathCount() {
        int count = 0;
        synchronized (lock) {
            count = this.observersByPath.size();
        }
        return count;
    }

    @Override
    public synchronized void addWatch(String path, FileChangeObserver observer) {
        if (path != null && observer != null) {
            if (ensureInitialized()) {
                // Measured before this path is stored, so it is true only when no path had
                // observers, for example on the first call or the first call after
                // removeAllWatches. The listener is therefore installed once per setup cycle.
                boolean needRegister = (getObserverPathCount() == 0);

                try {
                    // When the same path is added again, no new native watch is created and only
                    // the observer list grows.
                    if (!this.watchIdsByPath.containsKey(path)) {
                        int watchId = this.filesystemSecurityManager
                                .addWatch(path);
                        this.watchIdsByPath.put(path, watchId);
                        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                            LogFacade.debug(TAG,
                                    "watch path: " + path);
                        }
                    }
                } catch (FilesystemException e) {
                    // If the native watch fails, the method returns before the observer is stored,
                    // so the observer never receives events for that path.
                    LogFacade.warn(TAG, "Exception", e);
                    return;
                }

                ArrayList<FileChangeObserver> rows = this.observersByPath
                        .get(path);
                if (rows == null) {
                    rows = new ArrayList<FileChangeObserver>();
                    rows.add(observer);
                    this.observersByPath.put(path, rows);
                } else {
                    if (!rows.contains(observer)) {
                        rows.add(observer);
                    }
                }

                // The listener is installed only after the observer is stored, so the first event
                // for this path can find it.
                if (needRegister) {
                    registerFileEventListener();
                }

            } else {
                LogFacade.error(TAG, "Fail to startUp when addWatch.");
            }
        }
    }

    @Override
    public boolean isEnabled() {
        // The checks short-circuit in order. The managers are set up as a side effect only when
        // both ASF settings are on.
        return AsfConfig.getInstance(this.context).isAsfEnabled()
                && AsfConfig.getInstance(this.context).isAsfOasEnabled()
                && ensureInitialized();
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void removeAllWatches() {
        // Clears the bookkeeping before releasing the managers; releasing them also clears the
        // native watches.
        synchronized (lock) {
            this.observersByPath.clear();
            this.watchIdsByPath.clear();
        }
        releaseResources();
    }

    /**
     * A static counter that numbers events in the debug log; it increases only when debug logging
     * is on.
     */
    private static int eventCount = 0;

    @Override
    public SecurityEventResponse onSecurityEvent(SecurityEvent paramSecurityEvent) {
        SecurityEventResponse response = SecurityEventResponse.ALLOW;
        FilesystemSecurityEvent.Type type = ((FilesystemSecurityEvent) paramSecurityEvent).getType();
        // When the service terminates, all watches and observers are dropped and the response is
        // NONE. Callers must call addWatch again to resume watching.
        if (type == FilesystemSecurityEvent.Type.SERVICE_TERMINATED) {
            this.removeAllWatches();
            response = SecurityEventResponse.NONE;
        } else {
            FilesystemSecurityEvent fsecurityEvent;
            String path;
            // If the entry path cannot be read, the event is logged at verbose level and allowed
            // without notifying anyone.
            try {
                fsecurityEvent = (FilesystemSecurityEvent) paramSecurityEvent;
                path = fsecurityEvent.getDirectoryEntry().getPath();
            } catch (Exception e) {
                LogFacade.verbose(TAG, "onSecurityEvent exception", e);
                return SecurityEventResponse.ALLOW;
            }
            if (fsecurityEvent.getType() != null && path != null) {
                if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                    LogFacade.debug(
                            TAG,
                            (eventCount++) + " eventType: "
                                    + fsecurityEvent.getType() + ". path: "
                                    + path);
                }
                // After dispatching, the event is answered with ALLOW, whatever the observers did.
                dispatchEvent(fsecurityEvent.getType(), path);
            }
        }

        return response;
    }
}
