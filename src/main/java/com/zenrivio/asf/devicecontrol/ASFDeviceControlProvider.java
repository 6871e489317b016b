/*
 * Connects the ASF device security service to a device-control capability. For each installed
 * package it keeps a status per controlled device id, turns deny decisions into service watches
 * and answers the service's security events. Loading runs once on a background thread: it
 * registers for package broadcasts, builds the device-to-permission map, scans installed packages
 * into allAccessStatus, then replays stored denies and block-all flags from DeviceControlStore
 * before marking the provider initialized. Guarded public entry points check availability (API
 * level, ASF permissions, service connection, config flags) and wait briefly for that load; the
 * shared maps and lists have dedicated lock objects. Per-package denies live in deniedAppAccess
 * and the store, device-wide blocks in blockAllIds and the "dc:asf:all" record, and watches are
 * added or removed to match them.
 */
package com.zenrivio.asf.devicecontrol;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.util.SnapshotList;
import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.asf.AsfException;
import com.intel.asf.DeviceSecurityEvent;
import com.intel.asf.DeviceSecurityEvent.Device;
import com.intel.asf.DeviceSecurityManager;
import com.intel.asf.DeviceWatch;
import com.intel.asf.InterfaceVersion;
import com.intel.asf.OnSecurityEventListener;
import com.intel.asf.SecurityEvent;
import com.intel.asf.SecurityEventResponse;
import com.intel.asf.TimeoutSecurityEvent;
import com.zenrivio.asf.storage.AsfConfig;
import com.zenrivio.capability.devicecontrol.DeviceControlCapability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays three roles: listener for AsfConfig storage changes, listener for ASF security events, and
 * the DeviceControlCapability API used by callers.
 */
@SuppressLint("UseSparseArrays")
public class ASFDeviceControlProvider implements Storage.Listener, OnSecurityEventListener, DeviceControlCapability {
    private static final String TAG = "ASFDeviceControlProvider";

    /**
     * Number of background reconnect attempts scheduleRecover makes after the service terminates;
     * with recoverWaitMillis at 3000, the last attempt starts about 9000 ms after the first wait
     * begins.
     */
    private static int retryCount = 3;
    /**
     * Pause before each reconnect attempt in scheduleRecover.
     */
    private static int recoverWaitMillis = 3000;
    /**
     * Longest time isInitialized blocks waiting for loadDataAsync; after that, callers treat the
     * provider as not initialized and do nothing.
     */
    private final int timeoutMillis = 3000;

    /**
     * Application context, so the provider keeps no reference to a shorter-lived context such as
     * an activity.
     */
    private Context context = null;

    /**
     * ASF entry point, obtained by initSecurityManager and set back to null by
     * stopDeviceSecurityManager.
     */
    private com.intel.asf.SecurityManager securityManager = null;
    /**
     * Device interface used for every watch operation; null until initDeviceControlManager
     * succeeds, and set back to null when the service is stopped, which makes the next init
     * reconnect.
     */
    private DeviceSecurityManager deviceSecurityManager = null;
    /**
     * Packages flagged as system or updated system apps; shouldIgnore and getValueMap hide them
     * unless system-app control is enabled in AsfConfig.
     */
    private HashSet<String> allowedPackages = new HashSet<String>();
    /**
     * Cached result of the ASF permission check: null means not checked yet, and the first answer
     * is reused after that.
     */
    private Boolean permissionsGranted = null;
    private String ownPackageName = "";

    /**
     * Per-package status by device id: 1 when none of the device's permissions is granted, 4 when
     * one is or access was allowed, 2 when access was denied. Filled by loadInstalledPackages and
     * on demand by getAccessStatus.
     */
    private Map<String, SparseIntArray> allAccessStatus = new HashMap<String, SparseIntArray>();
    private Object allAccessLock = new Object();

    /**
     * Listeners told about device security events; notification iterates the snapshot returned by
     * getSnapshot.
     */
    private SnapshotList<DeviceControlCapability.ValueChangeListener> observers = new SnapshotList<ValueChangeListener>();

    /**
     * Controlled device ids, filled by initPermissionMap as 1, 2, 3 and 5; their order drives
     * buildAccessStatus, and this list is what getIds returns.
     */
    private List<Integer> permissionIds = new LinkedList<Integer>();

    /**
     * Persistent deny records keyed by package name, plus the "dc:asf:all" record for device-wide
     * blocks. Created inside loadDataAsync, so methods that use it need that load to have run.
     */
    private DeviceControlStore accessStore = null;
    private Object accessStoreLock = new Object();

    /**
     * In-memory copy of stored per-package denies, holding device id to 2 for each denied device;
     * updateAccess puts the record's own permissions array here.
     */
    private Map<String, SparseIntArray> deniedAppAccess = new HashMap<String, SparseIntArray>();
    private Object deniedAccessLock = new Object();
    /**
     * Device ids blocked for every package; each has a single watch with a null package in the
     * service.
     */
    private List<Integer> blockAllIds = new ArrayList<Integer>();
    private Object blockAllLock = new Object();

    /**
     * Load states for initState: unset before any load, off while loadDataAsync runs, on once the
     * data is ready.
     */
    private final int unsetState = -1;
    private final int offState = 0;
    private final int onState = 1;
    /**
     * Monitor that isInitialized waits on and that loadDataAsync notifies when loading ends.
     */
    private Object initLock = new Object();
    private AtomicInteger initState = new AtomicInteger(unsetState);
    /**
     * Android permissions whose grant marks a device id as used by a package; built by
     * initPermissionMap.
     */
    private SparseArray<Set<String>> permissionsByDevice = new SparseArray<Set<String>>();

    /**
     * Loading starts only when the ASF service is reachable. If ASF or device control is switched
     * off in AsfConfig, the provider subscribes to config changes and onChanged starts the load
     * later. When the service is unreachable nothing is loaded, and the methods guarded by
     * isAvailable return their defaults.
     */
    public ASFDeviceControlProvider(Context context) {
        this.context = context.getApplicationContext();
        ownPackageName = this.context.getPackageName();
        if (getDeviceSecurityManagerAvailable()) {
            if (isStorageReady()) {
                loadDataAsync();
            } else {
                AsfConfig.getInstance(this.context).addChangeListener(this);
            }
        }
    }

    /**
     * Constructor for layout inflation; attrs is ignored and setup is the same as in the
     * single-argument form.
     */
    public ASFDeviceControlProvider(Context context, AttributeSet attrs) {
        this(context);
    }

    /**
     * Returns at once when loading has finished; otherwise waits on initLock for up to
     * timeoutMillis and checks again. The second test inside the lock avoids a wait when the load
     * finished between the first test and taking the lock. An interrupt or other exception ends
     * the wait early and falls through to the final check.
     */
    private boolean isInitialized() {
        if (initState.get() != onState) {
            try {
                synchronized (initLock) {
                    if (initState.get() != onState) {
                        initLock.wait(timeoutMillis);
                    }
                }
            } catch (Exception e) {}
            if (initState.get() != onState) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps an ASF device to the numeric id used in the status arrays: camera 1, microphone 2,
     * screen capture 3, location 4, Bluetooth 5. A null device gives 0 and any other device gives
     * -1.
     */
    private int toDeviceId(Device device) {
        int deviceId = -1;
        if (device == null) {
            deviceId = 0;
        } else {
            switch (device) {
                case CAMERA: {
                    deviceId = 1;
                }
                    break;
                case BLUETOOTH: {
                    deviceId = 5;
                }
                    break;
                case LOCATION: {
                    deviceId = 4;
                }
                    break;
                case MICROPHONE: {
                    deviceId = 2;
                }
                    break;
                case SCREEN_CAPTURE: {
                    deviceId = 3;
                }
                    break;
                default: {}
            }
        }
        return deviceId;
    }

    /**
     * Starts every controlled id at 1 and raises it to 4 when the package holds any granted
     * permission mapped to that device. Example: a package granted CAMERA but not RECORD_AUDIO
     * gets {1:4, 2:1, 3:1, 5:1}. A package that requests no permissions gets all 1s, and the
     * result is null only if no ids are registered. requestedPermissions must not be null.
     */
    private SparseIntArray buildAccessStatus(PackageInfo pInfo) {
        SparseIntArray status = new SparseIntArray();
        if (pInfo.requestedPermissions.length <= 0) {
            for (int deviceId : permissionIds) {
                status.put(deviceId, 1);
            }
            if (0 >= status.size()) {
                status = null;
            }
        } else {
            for (int deviceId : permissionIds) {
                status.put(deviceId, 1);
                for (String perm : getDevicePermissions(deviceId)) {
                    if (hasPermission(perm, pInfo.packageName)) {
                        status.put(deviceId, 4);
                        break;
                    }
                }
            }
        }
        return status;
    }

    /**
     * Asks the security manager for the device interface at the given version; an AsfException is
     * logged and gives null, which initDeviceControlManager treats as unavailable.
     */
    private DeviceSecurityManager getDeviceSecurityManager(InterfaceVersion version) {
        LogFacade.debug(TAG, "getDeviceSecuityManager");
        DeviceSecurityManager serviceManager = null;
        try {
            serviceManager = (DeviceSecurityManager) securityManager
                    .getInterface("com.intel.asf.DeviceSecurityManager", version);
        } catch (AsfException e) {
            LogFacade.warn(TAG, "getDeviceSecuityManager exeption", e);
        }
        return serviceManager;
    }

    /**
     * Called from SecurityEventThread, so listeners run off the thread that delivered the event;
     * each listener gets the id from toDeviceId and the package named in the event.
     */
    private void notifyDeviceSecurityListeners(DeviceSecurityEvent event) {
        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.debug(TAG, "notifyDeviceSecurityListeners: " + observers.size());
        }
        for (DeviceControlCapability.ValueChangeListener listener : observers.getSnapshot()) {
            listener.onValueChanged(toDeviceId(event.getDevice()), event.getPackageName());
        }
    }

    /**
     * Keeps the store free of empty records: a record with no denied devices is deleted rather
     * than saved.
     */
    private void saveAccessRecord(DeviceControlStore.AccessRecord record) {
        if (record.permissions.size() <= 0) {
            accessStore.removeRecord(record.name);
        } else {
            accessStore.saveRecord(record);
        }
    }

    /**
     * Applies one allow or deny to the store, to deniedAppAccess and, if the package is cached, to
     * allAccessStatus. Example: denying device 2 for a package with no record creates {2:2}, saves
     * it and adds it to deniedAppAccess; allowing 2 later empties the record, so both the record
     * and the map entry are removed. Watches are left alone here; setValue and clearValue handle
     * them.
     */
    private void updateAccess(String pkgName, int deviceId, boolean allow) {
        DeviceControlStore.AccessRecord record = accessStore.getRecord(pkgName);
        if (null == record) {
            record = new DeviceControlStore.AccessRecord(pkgName);
        }

        if (allow) {
            record.permissions.delete(deviceId);
        } else {
            record.permissions.put(deviceId, 2);
        }

        saveAccessRecord(record);
        // The denied map takes the record's own array, so it matches what was just saved.
        synchronized (deniedAccessLock) {
            if (record.permissions.size() > 0) {
                deniedAppAccess.put(pkgName, record.permissions);
            } else {
                deniedAppAccess.remove(record.name);
            }
        }

        // Packages not yet cached are left alone; a cached one gets 4 for an allow and 2 for a
        // deny.
        synchronized (allAccessLock) {
            SparseIntArray allAccessByPkg = allAccessStatus.get(pkgName);
            if (null != allAccessByPkg) {
                allAccessByPkg.put(deviceId, allow ? 4 : 2);
            }
        }
    }

    /**
     * Runs package updates on a background thread so the broadcast receiver returns quickly; each
     * action maps to load, remove or refresh, and any other action does nothing.
     */
    private void dispatchPackageChange(final String action, final String packageName) {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    loadPackageAccess(packageName);
                }
                else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    removePackage(packageName);
                }
                else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    refreshPackageAccess(packageName);
                }
            }
        });
    }

    /**
     * True for preinstalled apps and for updates to them; a null appInfo counts as not a system
     * app.
     */
    private boolean isSystemApp(ApplicationInfo appInfo) {
        return (null != appInfo && ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0));
    }

    /**
     * Inverse of toDeviceId; ids outside 1 to 5, such as 0, map to null.
     */
    private Device toDevice(int deviceId) {
        Device device = null;
        switch (deviceId) {
            case 5: {
                device = Device.BLUETOOTH;
            }
                break;
            case 1: {
                device = Device.CAMERA;
            }
                break;
            case 4: {
                device = Device.LOCATION;
            }
                break;
            case 2: {
                device = Device.MICROPHONE;
            }
                break;
            case 3: {
                device = Device.SCREEN_CAPTURE;
            }
                break;
            default: {}
        }
        return device;
    }

    /**
     * Removes every watch naming this package, whatever its device.
     */
    private void removeWatchesForPackage(String pkgName) {
        for (DeviceWatch watch : deviceSecurityManager.getWatches()) {
            if (watch.getPackage().equals(pkgName)) {
                if (LogFacade.isLoggable(TAG, 3)) {
                    LogFacade.debug(TAG, "Remove watch: " + watch.getPackage());
                }
                deviceSecurityManager.removeWatch(watch);
            }
        }
    }

    /**
     * Asks PackageManager whether the package holds the permission; a missing PackageManager
     * counts as not granted.
     */
    private boolean hasPermission(String permission, String pkgName) {
        // check if the given permission has been granted
        PackageManager pm = this.context.getPackageManager();
        if (pm != null && pm.checkPermission(permission, pkgName) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the package's permissions from PackageManager and builds its status, adding it to
     * allowedPackages on the way if it is a system app. Returns null when the package cannot be
     * read (the exception is logged) or requests no permissions.
     */
    private SparseIntArray getAccessStatusForApp(String pkgName) {
        SparseIntArray accessStatus = null;
        PackageManager pm = this.context.getPackageManager();
        if (pm != null) {
            try {
                PackageInfo pInfo = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
                if ((null != pInfo) && isSystemApp(pInfo.applicationInfo)) {
                    allowedPackages.add(pInfo.packageName);
                }
                if ((null != pInfo) && (pInfo.requestedPermissions != null)) {
                    accessStatus = buildAccessStatus(pInfo);
                }
            } catch (Exception e) {
                LogFacade.verbose(TAG, "getAccessStatusForApp exception", e);
            }
        }
        return accessStatus;
    }

    /**
     * Switches a device to block-all: its watches are removed first, then a single watch with a
     * null package takes their place.
     */
    private void blockDevice(int deviceId) {
        removeAllWatches(deviceId);
        addBlockAllWatch(deviceId);
    }

    /**
     * Adds a per-package watch for the device; the allow or deny decision itself is made in
     * onSecurityEvent.
     */
    private void addWatch(int deviceId, String pkgName) {
        Device device = toDevice(deviceId);
        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.debug(TAG, "addwatch: deviceId: " + deviceId + " pkgName: " + pkgName);
        }
        DeviceWatch watch = new DeviceWatch(device, pkgName);
        deviceSecurityManager.addWatch(watch);
    }

    /**
     * Leaves block-all mode: drops every watch for the device, including the null-package one,
     * then adds back a per-package watch for each package still denied that device.
     */
    private void unblockDevice(int deviceId) {
        removeAllWatches(deviceId);
        reapplyDeniedWatches(deviceId);
    }

    /**
     * Removes watches that match both device and package; an empty name does nothing.
     */
    private void removeWatch(int deviceId, String pkgName) {
        if (!TextUtils.isEmpty(pkgName)) {
            Device device = toDevice(deviceId);

            for (DeviceWatch watch : deviceSecurityManager.getWatches()) {
                if (watch.getDevice() == device && watch.getPackage().equals(pkgName)) {
                    if (LogFacade.isLoggable(TAG, 3)) {
                        LogFacade.debug(TAG, "Remove watch: " + watch.getPackage());
                    }
                    deviceSecurityManager.removeWatch(watch);
                }
            }
        }
    }

    /**
     * Handles a fresh install: builds the status, keeps only denied (2) entries in a store record
     * and caches the status. Statuses from getAccessStatusForApp hold only 1 and 4, so for a new
     * package the record stays empty and any stored record under that name is removed.
     */
    private void loadPackageAccess(String pkgName) {
        DeviceControlStore.AccessRecord record = null;
        SparseIntArray accessStatus = getAccessStatusForApp(pkgName);
        if ((null != accessStatus) && (accessStatus.size() > 0)) {
            record = new DeviceControlStore.AccessRecord(pkgName);
            if (accessStatus.size() > 0) {
                for (int k = 0; k < accessStatus.size(); ++k) {
                    if (accessStatus.valueAt(k) == 2) {
                        record.permissions.put(accessStatus.keyAt(k), 2);
                    }
                }
            }

            if (record.permissions.size() > 0) {
                accessStore.saveRecord(record);
                deniedAppAccess.put(pkgName, record.permissions);
            } else {
                accessStore.removeRecord(pkgName);
                deniedAppAccess.remove(pkgName);
            }

            synchronized (allAccessLock) {
                if ((null != accessStatus) && (accessStatus.size() > 0)) {
                    allAccessStatus.put(pkgName, accessStatus);
                }
            }
        }
    }

    /**
     * Restores per-package watches for one device from deniedAppAccess; used once a block-all is
     * lifted.
     */
    private void reapplyDeniedWatches(int deviceId) {
        synchronized (deniedAccessLock) {
            for (Entry<String, SparseIntArray> entry : deniedAppAccess.entrySet()) {
                if (2 == entry.getValue().get(deviceId)) {
                    addWatch(deviceId, entry.getKey());
                }
            }
        }
    }

    /**
     * Forgets an uninstalled package everywhere: its watches, cached status, denied entry and
     * stored record.
     */
    private void removePackage(String pkgName) {
        removeWatchesForPackage(pkgName);
        synchronized (allAccessLock) {
            allAccessStatus.remove(pkgName);
        }

        synchronized (deniedAccessLock) {
            deniedAppAccess.remove(pkgName);
        }

        synchronized (accessStoreLock) {
            accessStore.removeRecord(pkgName);
        }

    }

    /**
     * Removes every watch for a device regardless of package, the per-package ones and the
     * block-all one alike.
     */
    private void removeAllWatches(int deviceId) {
        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.debug(TAG, "removeAllWatches for: " + deviceId);
        }
        Device device = toDevice(deviceId);

        for (DeviceWatch watch : deviceSecurityManager.getWatches()) {
            if (watch.getDevice() == device) {
                if (LogFacade.isLoggable(TAG, 3)) {
                    LogFacade.debug(TAG, "Remove watch: " + watch.getPackage());
                }
                deviceSecurityManager.removeWatch(watch);
            }
        }

    }

    /**
     * Handles an update of an installed package: the previously cached status is reconciled with
     * one rebuilt from PackageManager, then the stored denies and the cache entry are rewritten.
     */
    private void refreshPackageAccess(String pkgName) {
        // Taking the old entry out first means updateAccess, if reached through setValue below,
        // finds no cached array to edit; the final put installs the merged result.
        SparseIntArray changedStatuses = allAccessStatus.remove(pkgName);
        SparseIntArray currentStatuses = getAccessStatusForApp(pkgName);
        if (null == currentStatuses) {
            currentStatuses = new SparseIntArray();
        }

        // For each previous status other than 1: if the device is not at 1 now (a device missing
        // from the rebuilt array reads 0), the previous value wins, so a deny survives the update.
        // If it is now at 1 and was denied, or was allowed while blocked for all, setValue lifts
        // the per-package deny. Example: previous {1:2}, rebuilt {1:4} gives {1:2}; previous
        // {1:2}, rebuilt {1:1} calls setValue(1, pkg) and keeps {1:1}.
        if (null != changedStatuses && changedStatuses.size() > 0) {
            for (int k = 0; k < changedStatuses.size(); ++k) {
                int deviceId = changedStatuses.keyAt(k);
                int newStatus = changedStatuses.valueAt(k);
                if (1 == newStatus) {
                    continue;
                }

                if (1 != currentStatuses.get(deviceId)) {
                    currentStatuses.put(deviceId, newStatus);
                } else if (2 == newStatus || (4 == newStatus && blockAllIds.contains(deviceId))) {
                    setValue(deviceId, pkgName);
                }
            }
        }

        // Rebuilds the stored record from the merged statuses, keeping only denied (2) entries; an
        // empty record is removed from the store instead.
        DeviceControlStore.AccessRecord record = new DeviceControlStore.AccessRecord(pkgName);
        if (currentStatuses.size() > 0) {
            for (int k = 0; k < currentStatuses.size(); ++k) {
                if (currentStatuses.valueAt(k) == 2) {
                    record.permissions.put(currentStatuses.keyAt(k), 2);
                }
            }
        }

        if (record.permissions.size() > 0) {
            accessStore.saveRecord(record);
            deniedAppAccess.put(pkgName, record.permissions);
        } else {
            accessStore.removeRecord(pkgName);
            deniedAppAccess.remove(pkgName);
        }

        // An empty merged result leaves the package uncached.
        if ((null != currentStatuses) && (currentStatuses.size() > 0)) {
            allAccessStatus.put(pkgName, currentStatuses);
        }
    }

    /**
     * Adds a watch with a null package for the device, the form used for device-wide blocks. It
     * first connects to the service if needed and does nothing if that fails.
     */
    private void addBlockAllWatch(int deviceId) {
        if (initDeviceControlManager()) {
            Device device = toDevice(deviceId);
            if (LogFacade.isLoggable(TAG, 3)) {
                LogFacade.debug(TAG, "addBlockAllwatch, deviceId: " + deviceId);
            }
            DeviceWatch watch = new DeviceWatch(device, null);
            deviceSecurityManager.addWatch(watch);
        }
    }

    /**
     * True for this app's own package, and for system apps unless AsfConfig enables control of
     * system apps. onSecurityEvent allows access for ignored packages, and getAccessStatus reports
     * null for them.
     */
    private boolean shouldIgnore(String pkgName) {
        boolean enabled = AsfConfig.getInstance(context).isAsfDeviceControlSysAppEnabled();
        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.debug(TAG, "shouldIgnore pkgName: " + pkgName);
        }
        return ((!enabled && allowedPackages.contains(pkgName)) || pkgName.equals(ownPackageName));
    }

    /**
     * Returns null for ids that initPermissionMap did not add, such as 4.
     */
    private Set<String> getDevicePermissions(int deviceId) {
        return permissionsByDevice.get(deviceId);
    }

    /**
     * Both ASF and its device-control feature must be switched on in AsfConfig.
     */
    private boolean isStorageReady() {
        return AsfConfig.getInstance(context).isAsfEnabled()
                && AsfConfig.getInstance(context).isAsfDeviceControlEnabled();
    }

    /**
     * Denies must be loaded before they are merged into the cached statuses, and registration with
     * DeviceControlRegistry comes after that, once the state is in place. Synchronized so a
     * restart and the initial load cannot interleave.
     */
    private synchronized void initAccessState() {
        initDeniedAccessStatus();
        mergeAccessStatus();
        DeviceControlRegistry.getInstance(context).register(this);
    }

    /**
     * Rebuilds the block-all ids and per-package denies from the store. Block-all entries are read
     * first, so per-package denies for blocked devices are not added again as separate watches.
     */
    private void initDeniedAccessStatus() {
        LogFacade.debug(TAG, "initDeniedAccessStatus");
        synchronized (blockAllLock) {
            blockAllIds.clear();
        }

        synchronized (deniedAccessLock) {
            deniedAppAccess.clear();
        }

        // The "dc:asf:all" record holds 2 for each device blocked for all packages, and each such
        // device gets its block-all watch again.
        DeviceControlStore.AccessRecord record = accessStore.getRecord("dc:asf:all");
        if (null != record) {
            for (int deviceId : permissionIds) {
                if (record.permissions.get(deviceId) == 2) {
                    synchronized (blockAllLock) {
                        addBlockAllWatch(deviceId);
                        blockAllIds.add(deviceId);
                    }
                }
            }
        }

        // Walks every stored record between beginRead and endRead; the block-all record is skipped
        // because it was handled above.
        accessStore.beginRead();
        while (accessStore.hasNext()) {
            record = accessStore.next();
            if (record.name.equals("dc:asf:all")) {
                continue;
            }

            for (int k = 0; k < record.permissions.size(); ++k) {
                int deviceId = record.permissions.keyAt(k);
                synchronized (blockAllLock) {
                    if (!blockAllIds.contains(deviceId)) {
                        if (record.permissions.valueAt(k) == 2) {
                            if (LogFacade.isLoggable(TAG, 3)) {
                                LogFacade.debug(TAG, "mBlockAll size: " + blockAllIds.size());
                            }
                            // Applies the deny again through clearValue, which adds the watch and
                            // saves the record, subject to its own availability and initialization
                            // checks.
                            clearValue(deviceId, record.name);
                        }
                    }
                }
            }

            synchronized (deniedAccessLock) {
                // Every stored record becomes a denied-map entry, including devices skipped above
                // because they are blocked for all.
                deniedAppAccess.put(record.name, record.permissions);
            }

        }
        accessStore.endRead();
    }

    /**
     * Registers device ids 1, 2, 3 and 5 with the Android permissions that mark their use;
     * location (4) gets no entry. Keys are appended in ascending order, which is the order
     * SparseArray.append expects. Must run before buildAccessStatus is used.
     */
    private void initPermissionMap() {
        permissionIds.add(1);
        Set<String> permissions = new HashSet<String>();
        permissions.add(android.Manifest.permission.CAMERA);
        permissionsByDevice.append(1, permissions);

        permissionIds.add(2);
        permissions = new HashSet<String>();
        permissions.add(android.Manifest.permission.RECORD_AUDIO);
        permissionsByDevice.append(2, permissions);

        permissionIds.add(3);
        permissions = new HashSet<String>();
        permissions.add("android.permission.READ_FRAME_BUFFER");
        permissionsByDevice.append(3, permissions);

        permissionIds.add(5);
        permissions = new HashSet<String>();
        permissions.add(Manifest.permission.BLUETOOTH);
        permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
        permissionsByDevice.append(5, permissions);
    }

    /**
     * Writes stored denies into the cached statuses in place, so a denied device reads 2 instead
     * of the 1 or 4 computed from permissions. Packages that are denied but not cached stay out of
     * allAccessStatus.
     */
    private void mergeAccessStatus() {
        synchronized (allAccessLock) {
            for (Entry<String, SparseIntArray> entry : allAccessStatus.entrySet()) {
                String pkgName = entry.getKey();
                SparseIntArray statusArr = entry.getValue();
                synchronized (deniedAccessLock) {
                    SparseIntArray deniedStatusArray = deniedAppAccess.get(pkgName);
                    if ((null != deniedStatusArray) && (deniedStatusArray.size() > 0)) {
                        for (int k = 0; k < deniedStatusArray.size(); ++k) {
                            statusArr.put(deniedStatusArray.keyAt(k), deniedStatusArray.valueAt(k));
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets each denied device in the cache to 4, so after a reset the cache shows access as
     * allowed. Must run before resetAccessState clears deniedAppAccess.
     */
    private void setAllDeniedAccess() {
        synchronized (allAccessLock) {
            for (Entry<String, SparseIntArray> entry : allAccessStatus.entrySet()) {
                String pkgName = entry.getKey();
                SparseIntArray statusArr = entry.getValue();
                synchronized (deniedAccessLock) {
                    SparseIntArray deniedStatusArray = deniedAppAccess.get(pkgName);
                    if ((null != deniedStatusArray) && (deniedStatusArray.size() > 0)) {
                        for (int k = 0; k < deniedStatusArray.size(); ++k) {
                            statusArr.put(deniedStatusArray.keyAt(k), 4);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the ASF security manager singleton; on an exception the failure is only logged and
     * the field keeps its previous value.
     */
    private synchronized void initSecurityManager() {

        LogFacade.debug(TAG, "initSecurityManager");
        // Initialize ASF SDK, get the security manager singleton
        try {
            securityManager = com.intel.asf.SecurityManager.getInstance();
        } catch (Exception e) {
            LogFacade.warn(TAG, "initSecurityManager exception", e);
        }
    }

    /**
     * Clears all watches and detaches this listener before dropping both references, so the next
     * initDeviceControlManager call reconnects from scratch. Exceptions during teardown are
     * logged, and the references are dropped anyway.
     */
    private synchronized void stopDeviceSecurityManager() {
        LogFacade.debug(TAG, "stopDeviceSecurityManager");
        if (null != deviceSecurityManager) {
            try {
                deviceSecurityManager.clearWatches();
                deviceSecurityManager.setOnSecurityEventListener(null);
            } catch (Exception e) {
                LogFacade.warn(TAG, "stopDeviceSecurityManager exception", e);
            }
            deviceSecurityManager = null;
        }
        securityManager = null;
    }

    /**
     * Connects on first use: once deviceSecurityManager is set, it returns true without contacting
     * the service again. Any failure leaves the field null, so a later call tries again. Setting
     * this object as the event listener is what routes watch events to onSecurityEvent.
     */
    private synchronized boolean initDeviceControlManager() {
        if (null == deviceSecurityManager) {
            try {
                initSecurityManager();
                if (securityManager == null) {
                    return false;
                }

                deviceSecurityManager = getDeviceSecurityManager(ASFVersions.DEVICE_SECURITY_VERSION);
                if (deviceSecurityManager == null) {
                    LogFacade.debug(TAG, "Can't get mDeviceSecurityManager.");
                    return false;
                }

                deviceSecurityManager.setOnSecurityEventListener(this);
            } catch (Exception e) {
                LogFacade.verbose(TAG, "initDeviceControlManager exception", e);
                return false;
            }
            LogFacade.debug(TAG, "DeviceMgr initialized!");
        }
        return true;
    }

    /**
     * Reacts to the service terminating: drops the old connection, retries it in the background,
     * resets the registry and replays stored state. initAccessState can also reconnect itself when
     * addBlockAllWatch calls initDeviceControlManager.
     */
    private void restartService() {
        stopDeviceSecurityManager();
        scheduleRecover();
        DeviceControlRegistry.getInstance(context).reset();
        initAccessState();
    }

    /**
     * Makes up to retryCount attempts, each after a wait of recoverWaitMillis on a private object
     * that nothing notifies, so each wait runs its full length unless interrupted. The loop stops
     * at the first successful connection.
     */
    private void scheduleRecover() {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                Object syncObj = new Object();
                for (int k = 0; k < retryCount; ++k) {
                    try {
                        synchronized (syncObj) {
                            syncObj.wait(recoverWaitMillis);
                        }
                    } catch (Exception expt) {
                        LogFacade.verbose(TAG, "Recover wait exception", expt);
                    }

                    if (initDeviceControlManager()) {
                        break;
                    }
                }
            }
        });
    }

    /**
     * Does nothing when not connected.
     */
    private void clearAllWatches() {
        if (null != deviceSecurityManager) {
            deviceSecurityManager.clearWatches();
        }
    }

    /**
     * Wipes the stored records, the in-memory denies and the block-all ids; cached statuses in
     * allAccessStatus are kept.
     */
    private void resetAccessState() {
        accessStore.clearRecords();
        synchronized (deniedAccessLock) {
            deniedAppAccess.clear();
        }
        synchronized (blockAllLock) {
            blockAllIds.clear();
        }
    }

    /**
     * Scans every installed package except this one, marks system apps and caches each status.
     * initPermissionMap must already have run, because buildAccessStatus iterates permissionIds.
     */
    private void loadInstalledPackages() {
        PackageManager pm = this.context.getPackageManager();
        if (pm != null) {
            List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
            if (packages != null) {
                for (PackageInfo pInfo : packages) {
                    if (!pInfo.packageName.equals(ownPackageName)){
                        if (isSystemApp(pInfo.applicationInfo)) {
                            allowedPackages.add(pInfo.packageName);
                        }
                        if (pInfo.requestedPermissions != null) {
                            SparseIntArray status = buildAccessStatus(pInfo);
                            if (null != status) {
                                synchronized (allAccessLock) {
                                    allAccessStatus.put(pInfo.packageName, status);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Listens for installs, removals and updates. The "package" data scheme is needed because
     * these broadcasts carry a package: URI, and a filter without it would not match them.
     */
    private void registerPackageReceiver() {
        IntentFilter pkgFilter = new IntentFilter();
        pkgFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        pkgFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        pkgFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        pkgFilter.addDataScheme("package");
        context.registerReceiver(packageReceiver, pkgFilter);
    }

    /**
     * Checks, in this order, an API level above Jelly Bean MR2, the two ASF permissions and a
     * working connection. The && chain skips the later checks once one fails, so no connection is
     * tried without the permissions.
     */
    private boolean getDeviceSecurityManagerAvailable() {
        boolean result = false;
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
                && arePermissionsGranted() && initDeviceControlManager()) {

            result = true;
        }
        if (LogFacade.isLoggable(TAG, 3)) {
            LogFacade.debug(TAG, "isAsfAvailable result: " + result);
        }
        return result;
    }

    /**
     * Both ASF interface permissions must be held by this app; the answer is worked out once and
     * kept in permissionsGranted.
     */
    private boolean arePermissionsGranted() {
        if (null == permissionsGranted) {
            boolean granted = hasPermission("com.intel.asf.permission.SECURITY_INTERFACE",
                                        ownPackageName) &&
                                hasPermission("com.intel.asf.permission.DEVICE_INTERFACE",
                                        ownPackageName);
            LogFacade.debug(TAG, "permissionsGranted: " + granted);
            permissionsGranted = granted;
        }
        return permissionsGranted;
    }

    /**
     * Loads everything once: compareAndSet from unset to off lets only the first caller go ahead,
     * even when both the constructor and onChanged schedule a load. The steps run in a fixed
     * order: receiver, permission map, store, installed packages, then stored denies. Only after
     * that is the state set to on and a waiter on initLock woken.
     */
    private void loadDataAsync() {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                boolean shouldLoad = initState
                            .compareAndSet(unsetState, offState);
                if (shouldLoad) {
                    LogFacade.debug(TAG, "load data start...");
                    registerPackageReceiver();
                    initPermissionMap();
                    accessStore = new DeviceControlStore(context);
                    loadInstalledPackages();
                    if (LogFacade.isLoggable(TAG, 3)) {
                        LogFacade.debug(TAG, "mAllAccessStatus size: " + allAccessStatus.size());
                        LogFacade.debug(TAG, "mDeniedAppAccess size: " + deniedAppAccess.size());
                        LogFacade.debug(TAG, "mBlockAllAccess size: " + blockAllIds.size());
                    }
                    initAccessState();
                    if (LogFacade.isLoggable(TAG, 3)) {
                        LogFacade.debug(TAG, "new mAllAccessStatus size: " + allAccessStatus.size());
                        LogFacade
                                .debug(TAG, "new mDeniedAppAccess size: " + deniedAppAccess.size());
                        LogFacade.debug(TAG, "new mBlockAllAccess size: " + blockAllIds.size());
                    }
                    initState.set(onState);
                    synchronized (initLock) {
                        initLock.notify();
                    }
                    LogFacade.debug(TAG, "load data end.");
                }
            }
        });
    }

    /**
     * Returns the cached status for a package, building and caching it on a miss. An empty name,
     * this app, an ignored package or an unavailable or unloaded provider gives null. The array
     * returned is the cached one, so changes to it change the cache.
     */
    @Override
    public SparseIntArray getAccessStatus(String pkgName) {
        SparseIntArray accessStatus = null;
        if (isAvailable() && isInitialized() && !TextUtils.isEmpty(pkgName) && !pkgName.equals(ownPackageName)) {
            synchronized (allAccessLock) {
                accessStatus = allAccessStatus.get(pkgName);
            }
            if (null == accessStatus) {
                accessStatus = getAccessStatusForApp(pkgName);
                if (null != accessStatus) {
                    synchronized (allAccessLock) {
                        allAccessStatus.put(pkgName, accessStatus);
                    }
                }
            }
            // Ignored packages are still cached above but reported as null.
            if (shouldIgnore(pkgName)) {
                accessStatus = null;
            }
        }
        return accessStatus;
    }

    /**
     * Allows a package to use a device. Its watch is removed only when the device is not blocked
     * for all, so a block-all watch stays in place; the deny is cleared from the store and maps
     * either way.
     */
    @Override
    public void setValue(int deviceId, String pkgName) {
        if (isAvailable() && isInitialized()) {
            synchronized (this) {
                if (initDeviceControlManager() && !TextUtils.isEmpty(pkgName)) {
                    if (LogFacade.isLoggable(TAG, 3)) {
                        LogFacade.debug(TAG, "allowDeviceAccess: remove watch for " + pkgName);
                    }
                    synchronized (blockAllLock) {
                        if (!blockAllIds.contains(deviceId)) {
                            removeWatch(deviceId, pkgName);
                        }
                    }
                    updateAccess(pkgName, deviceId, true);
                }
            }
        }
    }

    /**
     * Turns the device-wide block on or off and keeps it in the "dc:asf:all" record. A request for
     * the state the device already has returns early, touching neither watches nor the store.
     * Example: blocking camera stores {1:2} and replaces the per-package camera watches with one
     * block-all watch; unblocking deletes key 1, adds back the per-package watches and removes the
     * now empty record.
     */
    @Override
    public void setFlag(int deviceId, boolean isBlock) {
        if (isAvailable() && isInitialized()) {
            if (isBlock) {
                synchronized (blockAllLock) {
                    if (blockAllIds.contains(deviceId)) {
                        return;
                    }
                    blockDevice(deviceId);
                    blockAllIds.add(deviceId);
                }
            } else {
                synchronized (blockAllLock) {
                    if (!blockAllIds.contains(deviceId)) {
                        return;
                    }
                    unblockDevice(deviceId);
                    blockAllIds.remove(Integer.valueOf(deviceId));
                }
            }

            DeviceControlStore.AccessRecord record = accessStore.getRecord("dc:asf:all");
            if (null == record) {
                record = new DeviceControlStore.AccessRecord("dc:asf:all");
            }
            if (isBlock) {
                record.permissions.put(deviceId, 2);
            } else {
                record.permissions.delete(deviceId);
            }
            if (record.permissions.size() <= 0) {
                accessStore.removeRecord(record.name);
            } else {
                accessStore.saveRecord(record);
            }
        }
    }

    /**
     * Starts loading when either ASF switch changes, both are now on and the service is reachable;
     * loadDataAsync ignores repeats once a load has begun.
     */
    @Override
    public void onChanged(Storage storage, String key) {
        if (null != storage && null != key) {
            if (key.equals("asf_enabled")
                    || key.equals("asf_device_control_enabled")) {
                if (getDeviceSecurityManagerAvailable() && isStorageReady()) {
                    loadDataAsync();
                }
            }
        }
    }

    /**
     * Adds a listener once; null and duplicates are ignored.
     */
    @Override
    public synchronized void setListener(ValueChangeListener l) {
        if (null != l && !observers.contains(l)) {
            observers.add(l);
            if (LogFacade.isLoggable(TAG, 3)) {
                LogFacade.debug(TAG, "observer added: " + l.toString());
            }
        }
    }

    /**
     * Evaluated on each guarded call; after the first success, the connection check inside is
     * quick because initDeviceControlManager returns early.
     */
    @Override
    public boolean isAvailable() {
        return getDeviceSecurityManagerAvailable() && isStorageReady();
    }

    /**
     * True only when the device is blocked for all packages; per-package denies do not count.
     */
    @Override
    public boolean isEnabled(int deviceId) {
        boolean val = false;
        if (isAvailable() && isInitialized()) {
            synchronized (blockAllLock) {
                if (blockAllIds.contains(deviceId)) {
                    val = true;
                }
            }
        }

        return val;
    }

    /**
     * Blocked when the device is blocked for all, or when the package's denied array holds a
     * nonzero value for it; ignored packages are reported as not blocked. This method does not
     * check availability or wait for loading.
     */
    public boolean isAccessBlocked(String pkgName,
                int deviceId) {
        boolean retVal = false;
        if (shouldIgnore(pkgName)) {
            retVal = false;
        } else {
            if (blockAllIds.contains(deviceId)) {
                retVal = true;
            } else {
                SparseIntArray deniedStatusArray = deniedAppAccess.get(pkgName);
                if ((null != deniedStatusArray) && (deniedStatusArray.get(deviceId) != 0)) {
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    @Override
    public String getName() {
        return "mfe:DeviceControlCapability";
    }

    /**
     * Denies a package the use of a device. A per-package watch is added only when the device is
     * not already blocked for all, and the deny is recorded either way, so reapplyDeniedWatches
     * adds the watch when the block is lifted.
     */
    @Override
    public void clearValue(int deviceId, String pkgName) {
        if (isAvailable() && isInitialized()) {
            synchronized (this) {
                if (initDeviceControlManager() && !TextUtils.isEmpty(pkgName)) {
                    if (LogFacade.isLoggable(TAG, 3)) {
                        LogFacade.debug(TAG, "denyDeviceAccess: add watch for " + pkgName);
                    }
                    synchronized (blockAllLock) {
                        if (!blockAllIds.contains(deviceId)) {
                            addWatch(deviceId, pkgName);
                        }
                    }
                    updateAccess(pkgName, deviceId, false);
                }
            }
        }
    }

    /**
     * Runs on the main thread and hands the work to dispatchPackageChange. ADDED and REMOVED with
     * EXTRA_REPLACING set are skipped, so an update is handled once, through
     * ACTION_PACKAGE_REPLACED.
     */
    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if ((null != intent) && isAvailable() && isInitialized()) {
                Uri uri = intent.getData();
                // The package name is the scheme-specific part of the package: URI.
                String pkgName = (null != uri) ? uri.getSchemeSpecificPart() : null;
                String action = intent.getAction();
                if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(action)) {

                    if (LogFacade.isLoggable(TAG, 3)) {
                        LogFacade.debug(TAG, "onReceive: action: " + action + ", pkgName: "
                            + pkgName);
                    }
                    if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                        if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                            dispatchPackageChange(action, pkgName);
                        }
                    } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                        if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                            dispatchPackageChange(action, pkgName);
                        }
                    } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                        dispatchPackageChange(action, pkgName);
                    }
                }
            }
        }
    };

    /**
     * Returns the live id list, not a copy, or null when unavailable or not loaded.
     */
    @Override
    public List<Integer> getIds() {
        return (isAvailable() && isInitialized()) ? permissionIds : null;
    }

    /**
     * With system-app control on, returns the live cache map itself; otherwise a new map without
     * system apps, whose arrays are still the cached ones. Null when unavailable or not loaded.
     */
    @Override
    public Map<String, SparseIntArray> getValueMap() {
        Map<String, SparseIntArray> map = null;
        if (isAvailable() && isInitialized()) {
            synchronized (allAccessLock) {
                if (LogFacade.isLoggable(TAG, 3)) {
                    LogFacade.debug(TAG, "getAccessStatusForAll size: " + allAccessStatus.size());
                }
                boolean enabled = AsfConfig.getInstance(context).isAsfDeviceControlSysAppEnabled();
                if (enabled) {
                    map = allAccessStatus;
                } else {
                    map = new HashMap<String, SparseIntArray>();
                    for (Entry<String, SparseIntArray> entry : allAccessStatus.entrySet()) {
                        String pkg = entry.getKey();
                        SparseIntArray spa = entry.getValue();
                        if (!allowedPackages.contains(pkg)) {
                            map.put(pkg, spa);
                        }
                    }
                }
            }
        }

        return map;
    }

    /**
     * Drops all watches, shows denied devices as allowed in the cache, then clears stored and
     * in-memory denies and block-all ids. The order matters because setAllDeniedAccess reads
     * deniedAppAccess before it is cleared.
     */
    @Override
    public void reset() {
        if (isAvailable() && isInitialized()) {
            LogFacade.debug(TAG, "revertAll.");
            clearAllWatches();
            setAllDeniedAccess();
            resetAccessState();
        }
    }

    /**
     * Does the same as reset, then saves AsfConfig.
     */
    @Override
    public void commit() {
        if (isAvailable() && isInitialized()) {
            LogFacade.debug(TAG, "cleanUp.");
            reset();
            AsfConfig.getInstance(context).save();
        }
    }

    /**
     * Called by the ASF service. Timeouts are allowed, and service termination triggers
     * restartService and a NONE reply. Other device events notify listeners on a new thread before
     * the decision is returned. For the five known devices access is denied unless the package is
     * ignored, and anything else is allowed.
     */
    @Override
    public SecurityEventResponse onSecurityEvent(SecurityEvent event) {

        // time out event: allow
        if (event instanceof TimeoutSecurityEvent) {
            return SecurityEventResponse.ALLOW;
        }

        // local variables
        DeviceSecurityEvent dEvent;

        if (event instanceof DeviceSecurityEvent) {
            dEvent = (DeviceSecurityEvent) event;

            if (LogFacade.isLoggable(TAG, 3)) {
                LogFacade.debug(TAG, "Security event: " + dEvent.getType());
            }

            if (dEvent.getType() == DeviceSecurityEvent.Type.SERVICE_TERMINATED) {
                restartService();
                return SecurityEventResponse.NONE;
            }

            // A separate thread keeps listener work from delaying the reply to the service.
            new SecurityEventThread(dEvent).start();

            switch (dEvent.getDevice()) {
                case CAMERA:
                case MICROPHONE:
                case LOCATION:
                case BLUETOOTH:
                case SCREEN_CAPTURE:{
                    if (LogFacade.isLoggable(TAG, 3)) {
                        LogFacade.debug(TAG, "Access denied to: " + dEvent.getDevice()
                                + " to package: " + dEvent.getPackageName());
                    }
                    return shouldIgnore(dEvent.getPackageName()) ? SecurityEventResponse.ALLOW : SecurityEventResponse.DENY;
                }
                default: {}
            }
        }
        // allow by default
        return SecurityEventResponse.ALLOW;

    }

    /**
     * Thread that delivers one device event to the registered listeners.
     */
    class SecurityEventThread extends Thread {

        DeviceSecurityEvent event = null;

        /**
         * Wraps an instance in this class.
         */
        public SecurityEventThread(DeviceSecurityEvent event) {
            this.event = event;
        }

        @Override
        public void run() {
            notifyDeviceSecurityListeners(event);
        }
    }
}
