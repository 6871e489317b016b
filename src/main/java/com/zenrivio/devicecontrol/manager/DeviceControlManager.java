package com.zenrivio.devicecontrol.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.util.SnapshotList;
import com.intel.android.logging.LogFacade;
import com.zenrivio.capability.CapabilityProxy;
import com.zenrivio.capability.devicecontrol.DeviceControlCapability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is a process-wide singleton that caches per-app and per-device access values from
 * DeviceControlCapability. Most getters and setters do nothing, or return null, until initialize()
 * completes.
 */
public class DeviceControlManager implements DeviceControlCapability.ValueChangeListener {
    private static DeviceControlManager instance = null;
    private Context context = null;
    private Boolean blockAllCached = null;
    private DeviceControlCapability capability = null;
    private List<Integer> blockedDevices = new LinkedList<>();
    // Supported devices in current environment.
    private List<Integer> supportedDevices = new LinkedList<>();
    private final SnapshotList<DeviceControlListener> listeners = new SnapshotList<>(1);
    // All application's access status, key is the package name, value is the status of each
    // device.
    private Map<String, SparseIntArray> appAccess = new HashMap<>();
    private Object appAccessLock = new Object();
    private SparseArray<Map<String, Integer>> deviceAccess = new SparseArray<>();
    private Object deviceAccessLock = new Object();
    private Object blockAllDoneLock = new Object();
    private AtomicBoolean reverting = new AtomicBoolean(false);
    private int initState = 0;
    private static Object initLock = new Object();
    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            Uri pkgUri = intent.getData();
            String pkgName = null;
            if (pkgUri != null) {
                // For a "package:" data URI the scheme-specific part is the package name.
                pkgName = pkgUri.getSchemeSpecificPart();
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(action)) {
                return;
            }
            if (LogFacade.isLoggable("DeviceControlMgr", Log.DEBUG)) {
                LogFacade.debug("DeviceControlMgr", "onReceive: action: " + action + ", pkgName: "
                        + pkgName);
            }
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                // Android marks the removal and re-add that happen during a package update with
                // EXTRA_REPLACING. Those broadcasts are skipped so an update is handled once,
                // through ACTION_PACKAGE_REPLACED.
                if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    onPackageChanged(action, pkgName);
                }
            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    onPackageChanged(action, pkgName);
                }
            } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                onPackageChanged(action, pkgName);
            }
        }
    };
    private List<BlockAction> blockActions;
    private Object blockActionLock = new Object();

    /**
     * Once the instance exists, ctx is ignored, and a null ctx is accepted. Before that, a null
     * ctx returns null and creates nothing.
     */
    public static synchronized DeviceControlManager getInstance(Context ctx) {
        if (instance == null) {
            if (ctx == null) {
                return null;
            }
            instance = new DeviceControlManager(ctx);
        }

        return instance;
    }

    private DeviceControlManager(Context ctx) {
        // The application context is kept so the singleton holds no Activity alive.
        context = ctx.getApplicationContext();
        // Create connection.
        CapabilityProxy proxy = new CapabilityProxy(context);
        DeviceControlCapability cap = (DeviceControlCapability) proxy
                .getCapability("mfe:DeviceControlCapability");
        capability = cap;
    }

    /**
    * Check whether this API is initialized.
    * Initialized means this API loaded the access status of the applications and
    * registered the broadcast receiver.
    *
    */
    public boolean isInitialized() {
        LogFacade.debug("DeviceControlMgr", "isInitialized");
        synchronized (initLock) {
            return (initState == 2);
        }
    }

    /**
    * Initialize this manager.
    * When we initialized, we load the access status and register a
     * broadcast receiver.
    * Rememer, the APIs of this class can only be called when this manager was successfully
     * initialized.
    * If we are initialized, this API will quit quickly.
    *
    */
    public void initialize() {
        synchronized (initLock) {
            // initState is 0 before any call, 1 while one thread loads, and 2 when done. Only the
            // first caller moves 0 to 1 and does the work. It does the work outside initLock, so
            // later callers wait in initLock.wait(), which releases the lock, until the state
            // becomes 2.
            switch (initState) {
                case 2:
                    return;
                case 0:
                    initState = 1;
                    break;
                default:
                    while (true) {
                        if (2 == initState) {
                            return;
                        }
                        try {
                            initLock.wait();
                        } catch (Exception e) {
                        }
                    }
            }
        }

        reloadAccessStatus();

        registerPackageReceiver();

        // Waiters are woken only after both the cache load and the receiver registration have
        // finished, so isInitialized() never reports true for half-loaded caches.
        synchronized (initLock) {
            initState = 2;
            initLock.notifyAll();
        }

        LogFacade.debug("DeviceControlMgr", "Initialized.");
    }


    /**
    * Add application's device access, given the application's package name and access status.
    *
    * @param pkgName
    *            Application's package name
    * @param info
    *            Application's access status for all devices.
    */
    private void addAppAccess(String pkgName, SparseIntArray info) {
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        SparseIntArray values = capability.getValues(pkgName);
        if (values != null) {
            for (int id : supportedDevices) {
                Boolean enabled = values.get(id) != 0;
                // Values 0 and 1 are not put in deviceAccess, matching reloadAccessStatus.
                synchronized (deviceAccessLock) {
                    Map<String, Integer> dc = deviceAccess.get(id);

                    if (dc == null) {
                        dc = new HashMap<>();
                        deviceAccess.put(id, dc);
                    }

                    // Only record that apps that need a blocking.
                    if (enabled && 1 != values.get(id)) {
                        dc.put(pkgName, values.get(id));
                    }
                }

                synchronized (appAccessLock) {
                    appAccess.put(pkgName, values);
                }
            }
        }
    }

    /**
    * If the given status of the application is not equal, notify the changes
    * to {@link DeviceControlListener}.
    *
    *
    * @param packageName
    *            Package name of the application
    * @param oldValue
    *            Old access status, may null if the application not installed.
    * @param newValue
    *            New access satatus, may be null if the application not installed.
    */
    private void notifyAppsChanged(String packageName, SparseIntArray oldValue,
            SparseIntArray newValue) {

        if (null == oldValue && null == newValue) {
            return;
        }

        List<Integer> changedDevices = new LinkedList<>();
        // When the app has no status on one side, only devices whose value on the other side is 4
        // or 2 count as changed. For example, a new app with {3:0, 5:4} reports only device 5.
        if (null == oldValue && null != newValue) {
            Iterator<Integer> iterator = supportedDevices.iterator();
            while (iterator.hasNext()) {
                Integer id = iterator.next();
                if (newValue.get(id) == 4 || newValue.get(id) == 2) {
                    changedDevices.add(id);
                }
            }
        } else if (null != oldValue && null == newValue) {
            Iterator<Integer> iterator = supportedDevices.iterator();

            while (iterator.hasNext()) {
                Integer id = iterator.next();
                if (oldValue.get(id) == 4 || oldValue.get(id) == 2) {
                    changedDevices.add(id);
                }
            }
        } else {
            // When both sides are present, any differing value counts, including a change to or
            // from 0 or 1.
            Iterator<Integer> iterator = supportedDevices.iterator();

            while (iterator.hasNext()) {
                Integer id = iterator.next();
                if (oldValue.get(id) != newValue.get(id)) {
                    changedDevices.add(id);
                }
            }
        }

        LogFacade.debug("DeviceControlMgr", "notifyAppsChanged, changed package: " + packageName);
        notifyListeners(changedDevices);
    }

    /**
    * Handle the application's change, e.g., the application just added.
    * We will notify our listener that we have changes, and so on.
    */
    private void onPackageChanged(String action, final String packageName) {
        BackgroundExecutor.execute(new Runnable() {
            public void run() {
                // The old status is read before the caches change, so notifyAppsChanged can
                // compare it with the capability's current values. For a removal the new status
                // stays null.
                SparseIntArray oldStatus = appAccess.get(packageName);
                SparseIntArray newStatus = null;
                if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    newStatus = capability.getValues(packageName);
                    addAppAccess(packageName, oldStatus);
                } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    removeAppAccess(packageName, oldStatus);
                } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    newStatus = capability.getValues(packageName);
                    updateAppAccess(packageName, oldStatus);
                }
                notifyAppsChanged(packageName, oldStatus, newStatus);
            }
        });
    }

    /**
    * Remove the existing app's access.
    *
    * @param pkgName
    *            Package's name
    * @param access
    *            Device accesses of the application
    */
    private void removeAppAccess(String pkgName, SparseIntArray access) {
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        synchronized (deviceAccessLock) {
            int count = deviceAccess.size();
            for (int i = 0; i < count; i++) {
                Map<String, Integer> dcMap = deviceAccess.valueAt(i);
                dcMap.remove(pkgName);
            }
        }

        synchronized (appAccessLock) {
            appAccess.remove(pkgName);
        }
    }

    /**
    * Update the application's status by removing and adding its access again.
    *
    * @param pkgName
    *            Package name.
    * @param access
    *            Application's access of devices.
    */
    private void updateAppAccess(String pkgName, SparseIntArray access) {
        removeAppAccess(pkgName, access);
        addAppAccess(pkgName, access);
    }

    /**
    * Register the broadcast of package changes.
    */
    private void registerPackageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        context.registerReceiver(packageReceiver, filter);
    }


    /**
    * Reload accesses of devices from {@link DeviceControlCapability}.
    * This will reload every application's device access from the capability.
    *
    */
    private void reloadAccessStatus() {
        if (capability == null) {
            return;
        }
        // All three caches are cleared before loading, so a reload never mixes old and new
        // entries.
        synchronized (appAccessLock) {
            appAccess.clear();
        }
        synchronized (deviceAccessLock) {
            deviceAccess.clear();
        }
        synchronized (blockedDevices) {
            blockedDevices.clear();
        }

        // supportedDevices is replaced only when control is supported. Otherwise it keeps its
        // previous contents, which start as an empty list, so the per-device loops below do
        // nothing.
        if (isDeviceControlSupported()) {
            supportedDevices = capability.getIds();

            capability.setListener(this);

            for (int i = 0; i < supportedDevices.size(); i++) {
                if (capability.isEnabled(supportedDevices.get(i))) {
                    blockedDevices.add(supportedDevices.get(i));
                }
            }
        }

        Map<String, SparseIntArray> accessItems = capability.getValueMap();
        if (accessItems == null) {
            return;
        }

        if (LogFacade.isLoggable("DeviceControlMgr", Log.DEBUG)) {
            LogFacade.debug("DeviceControlMgr", "Get all app's info, total count: "
                    + accessItems.size());
        }

        // appAccess keeps a normalized copy of the capability data, with 0 stored as 1.
        // deviceAccess keeps only entries whose value is neither 0 nor 1. For example, {3:0, 5:4}
        // gives appAccess {3:1, 5:4} and deviceAccess[5] = {pkg: 4]. deviceAccess[3] still gets an
        // empty map.
        for (Map.Entry<String, SparseIntArray> entry : accessItems.entrySet()) {
            String pkgName = entry.getKey();
            SparseIntArray access = entry.getValue();
            for (int id : supportedDevices) {
                Boolean enabled = access.get(id) != 0;
                synchronized (deviceAccessLock) {
                    Map<String, Integer> dc = deviceAccess.get(id);

                    if (dc == null) {
                        dc = new HashMap<>();
                        deviceAccess.put(id, dc);
                    }

                    // Only record that apps that need a blocking.
                    if (enabled && 1 != access.get(id)) {
                        dc.put(pkgName, access.get(id));
                    }
                }

                synchronized (appAccessLock) {
                    SparseIntArray accessArray = appAccess.get(pkgName);
                    if (accessArray == null) {
                        accessArray = new SparseIntArray();
                        appAccess.put(pkgName, accessArray);
                    }
                    if (enabled) {
                        accessArray.put(id, access.get(id));
                    } else {
                        accessArray.put(id, 1);
                    }
                }
            }
        }
    }

    private void dumpAppAccess() {
        LogFacade.debug("DeviceControlMgr", "dumpAllAccess");
        for (Map.Entry<String, SparseIntArray> entry : appAccess.entrySet()) {
            String pkg = entry.getKey();
            SparseIntArray access = entry.getValue();
            if (LogFacade.isLoggable("DeviceControlMgr", Log.DEBUG)) {
                LogFacade.debug("DeviceControlMgr", "dumpAllAccess: " + pkg);

                int size = access.size();
                for (int i = 0; i < size; i++) {
                    LogFacade
                            .debug("DeviceControlMgr", access.keyAt(i) + ":" + access.valueAt(i));
                }
            }
        }
    }

    private void dumpDeviceAccess() {
        LogFacade.debug("DeviceControlMgr", "dumpAddDeviceAccess");
        int count = deviceAccess.size();
        for (int i = 0; i < count; i++) {
            int id = deviceAccess.keyAt(i);
            Map<String, Integer> dc = deviceAccess.valueAt(i);
            if (LogFacade.isLoggable("DeviceControlMgr", Log.DEBUG)) {
                LogFacade.debug("DeviceControlMgr", "apps access device: " + id);

                for (Map.Entry<String, Integer> entry : dc.entrySet()) {
                    LogFacade.debug("DeviceControlMgr",
                            entry.getKey() + ":" + entry.getValue());
                }
            }
        }
    }

    /**
    * Get access status of an application.
    *
    * @param pkgName
    *            Package name of an application.
    * @return The status for given app. The key of the array is the device id, the value is
    *         the access status of the application for that device, return null for not found.
    */
    public SparseIntArray getAccessStatusOfApp(String pkgName) {
        LogFacade.debug("DeviceControlMgr", "getAccessStatusOfApp");
        if (!isInitialized()) {
            return null;
        }
        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }

        // On a cache miss the raw capability values are cached, without the 0-to-1 normalization
        // that reloadAccessStatus applies.
        SparseIntArray access = appAccess.get(pkgName);
        if (access == null) {
            access = capability.getValues(pkgName);
            if (access == null) {
                return null;
            }
            appAccess.put(pkgName, access);
        }

        SparseIntArray status = new SparseIntArray();
        for (int i = 0; i < access.size(); i++) {
            int id = access.keyAt(i);
            int allow = access.valueAt(i);

            // While the whole device is blocked, an enabled access is reported as blocked.
            if (allow == 4 && isDeviceBlocked(id)) {
                status.put(id, 2);
            } else {
                status.put(id, allow);
            }
        }

        return status;
    }

    /**
    * Get access status of a device.
    *
    * @param id
    *            The id of device.
    * @return Keys are the package name of the applications, and values are their access status.
    *         If there is no data found for the given id, or the manager isn't initialized, the
    *         methods returns a null.
    */
    public Map<String, Integer> getAccessStatusOfDevice(int id) {
        LogFacade.debug("DeviceControlMgr", "getAccessStatusOfDevice");
        if (!isInitialized()) {
            return null;
        }

        synchronized (deviceAccessLock) {
            Map<String, Integer> dcMap = deviceAccess.get(id);
            // The result is null when the id was never loaded, for example after resetAccessStatus
            // or for an unsupported id.
            if (dcMap == null) {
                return null;
            }

            HashMap<String, Integer> statusMap = new HashMap<>();
            // While the device is blocked, every recorded app is reported as 2 whatever its stored
            // value. The result is a copy of the cached map.
            boolean bBlock = isDeviceBlocked(id);
            for (Map.Entry<String, Integer> entry : dcMap.entrySet()) {
                if (bBlock) {
                    statusMap.put(entry.getKey(), 2);
                } else {
                    if (entry.getValue() == null) {
                        LogFacade.debug("DeviceControlMgr",
                                "get null value for " + entry.getKey());
                    }
                    statusMap.put(entry.getKey(), entry.getValue());
                }
            }

            return statusMap;
        }
    }


    /**
    * Get listing of the application that are accessing the given device.
     * Before that methods is invoked, we should make sure we have been initialized by invoking {@link
     * #initialize()} or this
     * method will return null. More, the returned list may be null if there is no application found.
    *
    * @param deviceId
    *            Identification of the device.
    * @return The list including all of the application's info. If this manager
     * {@link #isInitialized() is not initialized}, it will return null.
    */
    public List<AppAccessInfo> getAppsAccessingDevice(int deviceId) {
        List<AppAccessInfo> appsAccess = null;

        Map<String, Integer> deviceAccess = getAccessStatusOfDevice(deviceId);
        // The result is null, not an empty list, when no app is recorded for the device.
        if (deviceAccess != null && deviceAccess.size() > 0) {
            appsAccess = new LinkedList<>();
            synchronized (deviceAccessLock) {
                Iterator<Map.Entry<String, Integer>> iterator = deviceAccess.entrySet().iterator();
                String pkgName;
                String appName = null;
                PackageManager packageManager = context.getPackageManager();

                while (iterator.hasNext()) {
                    Map.Entry<String, Integer> next = iterator.next();
                    pkgName = next.getKey();
                    int access = next.getValue();

                    appName = null;

                    // Apps whose label cannot be loaded, for example because they are no longer
                    // installed, are left out of the list rather than failing it.
                    try {
                        appName = packageManager.getApplicationInfo(pkgName, 0).loadLabel(packageManager)
                                .toString();
                    } catch (Exception e) {
                        continue;
                    }

                    AppAccessInfo appAccessInfo = new AppAccessInfo(pkgName, appName, access);
                    appsAccess.add(appAccessInfo);
                }

                Collections.sort(appsAccess, new AppAccessComparator());
            }
        }

        return appsAccess;
    }

    /**
    * Disable the access of a application to a device.
    *
     * Before that methods is invoked, we should make sure we have been initialized by invoking {@link
     * #initialize()} or this
     * method will do nothing.
    *
    * @param id
    *            Identification of a device.
    * @param pkgName
    *            Package name of a application to be disable.
    */
    public void disableDeviceAccess(int id, String pkgName) {
        LogFacade.debug("DeviceControlMgr", "disableDeviceAccess");
        if (!isInitialized()) {
            return;
        }

        if (!isDeviceControlSupported()) {
            return;
        }
        // Only ids reported by the capability are accepted. The caches are changed only where an
        // entry already exists, but the capability is always written.
        if (!supportedDevices.contains(id)) {
            return;
        }

        synchronized (deviceAccessLock) {
            Map<String, Integer> dc = deviceAccess.get(id);
            if (dc != null) {
                dc.put(pkgName, 2);
            }
        }

        synchronized (appAccessLock) {
            SparseIntArray values = appAccess.get(pkgName);
            if (values != null) {
                values.put(id, 2);
            }
        }
        // The cache is updated before the capability, so reads return 2 for this app right away.
        capability.clearValue(id, pkgName);
    }

    /**
    * Enable the access of a device for the given application.
     * Before that methods is invoked, we should make sure we have been initialized by invoking {@link
     * #initialize()} or this
     * method will do nothing.
    *
    * @param id
    *            Identification of a device.
    * @param pkgName
    *            The name of the package to be eanbled.
    */
    public void enableDeviceAccess(int id, String pkgName) {
        LogFacade.debug("DeviceControlMgr", "enableDeviceAccess");
        if (!isInitialized()) {
            return;
        }

        if (!isDeviceControlSupported()) {
            return;
        }
        if (!supportedDevices.contains(id)) {
            return;
        }

        synchronized (deviceAccessLock) {
            Map<String, Integer> dc = deviceAccess.get(id);
            if (dc != null) {
                dc.put(pkgName, 4);
            }
        }

        synchronized (appAccessLock) {
            SparseIntArray values = appAccess.get(pkgName);
            if (values != null) {
                values.put(id, 4);
            }
        }
        // The enabled value 4 is cached before the capability is written.
        capability.setValue(id, pkgName);
    }

    /**
    * Response to a value changing event from capability layer.
    * The event is forwarded to all registered listeners.
    */
    @Override
    public void onValueChanged(int id, String value) {
        // Unlike notifyListeners, this calls listeners on the capability's calling thread.
        Set<DeviceControlListener> set = listeners.getSnapshot();

        Iterator<DeviceControlListener> iterator = set.iterator();

        while (iterator.hasNext()) {
            iterator.next().onValueChanged(id, value);
        }
    }

    /**
    * Block or unblock all.
     * This method does nothing unless device control is supported or a revert is in progress.
     * It waits up to five minutes for the action to be processed.
    *
    * @param id
    *            Identifier of a device.
    * @param allow
    *            Block all or not.
    */
    public void setBlockAllStatus(int id, boolean allow) {
        LogFacade.debug("DeviceControlMgr", "setBlockAllStatus");

        // The reverting flag lets revertAll queue block actions while its reset runs, even when
        // device control is reported as unsupported.
        if (!isDeviceControlSupported() && !reverting.get()) {
            return;
        }

        // Start a worker thread if no action is pending.
        boolean isEmptyList = false;
        BlockAction currentAction;
        synchronized (blockActionLock) {
            currentAction = new BlockAction(id, allow, new Object());
            // A null queue means no worker thread is running. The worker sets it back to null
            // under blockActionLock once it drains the queue, so the next request starts a fresh
            // BlockAllThread.
            if (blockActions == null) {
                isEmptyList = true;
                blockActions = new LinkedList<>();
            } else if (blockActions.contains(currentAction)) {
                LogFacade.debug("DeviceControlMgr", "action already in progress.");
                return;
            }

            LogFacade.debug("DeviceControlMgr", "add action " + currentAction.device
                    + " " + currentAction.enabled);
            blockActions.add(currentAction);
            if (isEmptyList) {
                new BlockAllThread().start();
            }

        }

        synchronized (currentAction.waiter) {
            try {
                // The wait ends when the worker thread has applied this action, when revertAll
                // drops it from the queue, or after 5 * 60 * 1000 = 300000 ms. The caller cannot
                // tell which happened, and an interrupt is swallowed.
                currentAction.waiter.wait(5 * 60 * 1000);
            } catch (Exception e) {
            }
        }
    }


    /**
    * Get status of blocking of all application.
    *
    * @return {@code true} If all the applications are blocked, and {@code false} otherwise.
    */
    public boolean isDeviceBlocked(int id) {
        LogFacade.debug("DeviceControlMgr", "getBlockAllStatus");

        // When control is unsupported this is always false, whatever blockedDevices holds.
        if (!isDeviceControlSupported()) {
            return false;
        }

        return blockedDevices.contains(id);
    }

    /**
    * Add listener for all devices.
     * Before that methods is invoked, we should make sure we have been initialized by invoking {@link
     * #initialize()} or this
     * method will do nothing.
    *
    * @param listener
    *            The listener to add.
    */
    public void addListener(DeviceControlListener listener) {
        if (!isInitialized()) {
            return;
        }
        synchronized (listeners) {
            // Null listeners are ignored, and so are calls made before initialization.
            if (null == listener) {
                return;
            }
            listeners.add((listener));
        }
    }

    /**
     * Remove listener for all devices.
     *
     * @param l
     *            The listener to remove
     */
    public void removeListener(DeviceControlListener l) {
        if (!isInitialized()) {
            return;
        }
        synchronized (listeners) {
            if (null == l) {
                return;
            }
            listeners.remove(l);
        }
    }

    /**
     * Listeners are called on a background thread, never on the caller's thread.
     */
    public void notifyListeners(final List<Integer> changedDevices) {
        BackgroundExecutor.execute(new Runnable() {
            public void run() {
                Set<DeviceControlListener> listenersCopy = listeners.getSnapshot();
                for (DeviceControlListener listener : listenersCopy) {
                    listener.onAccessChanged(changedDevices);
                }
            }
        });
    }

    /**
     * Check whether DeviceControl is supported.
     * User can only get or set the block/unblock status when the device control is supported,
     * otherwise the result will be wrong.
     *
     * @return {@code true} If the device control are supported and false otherwise
     */
    public boolean isDeviceControlSupported() {
        // The answer is computed once and cached. A missing capability gives false for the
        // lifetime of the manager.
        if (null == blockAllCached) {
            if (capability != null) {
                blockAllCached = capability.isSupported();
            } else {
                blockAllCached = false;
            }
        }
        return blockAllCached;
    }

    /**
    * Get device list supported in current environment.
     * Before that methods is invoked, we should make sure we have been initialized by invoking {@link
     * #initialize()} or this
     * method will return null.
    *
    *
    *
    * @return The list of the supported devices. Return null if this manager
     * {@link #isInitialized() is not initialized}.
    */
    public List<Integer> getSupportedDevices() {
        LogFacade.debug("DeviceControlMgr", "getSupportedDevices");
        if (!isInitialized()) {
            return null;
        }
        return supportedDevices;
    }

    /**
    * Commit the capability and clear the cached accesses.
    */
    public void resetAccessStatus() {
        // After this, device queries return null until the caches are reloaded, while app queries
        // refill one app at a time from the capability.
        if (isDeviceControlSupported()) {
            capability.commit();

            synchronized (appAccessLock) {
                appAccess.clear();
            }
            synchronized (deviceAccessLock) {
                deviceAccess.clear();
            }

            dumpAppAccess();
            dumpDeviceAccess();
        }
    }

    public void revertAll() {
        List<Integer> devices = getSupportedDevices();
        if (devices != null) {
            boolean isWorking = false;
            synchronized (blockActionLock) {
                // Pending actions are dropped without being applied. Their callers are woken so
                // they stop waiting in setBlockAllStatus. The action the worker is already
                // applying is not in this list.
                if (blockActions != null && blockActions.size() > 0) {
                    isWorking = true;
                    Iterator<BlockAction> iterator = blockActions.iterator();
                    while (iterator.hasNext()) {
                        BlockAction blockAction = iterator.next();
                        LogFacade.debug("DeviceControlMgr", "next: " + blockAction.device);
                        synchronized (blockAction.waiter) {
                            blockAction.waiter.notify();
                        }
                        iterator.remove();
                    }
                }
            }
            // This waits up to 300000 ms for the worker to finish its current action and signal
            // that the queue is empty. If nothing was queued, the wait is skipped.
            if (isWorking) {
                synchronized (blockAllDoneLock) {
                    try {
                        blockAllDoneLock.wait(5 * 60 * 1000);
                    } catch (Exception e) {
                    }
                }
            }

            // The flag is only raised after pending actions are drained, and it stays raised while
            // the capability is reset and the caches are reloaded.
            reverting.compareAndSet(false, true);

            LogFacade.debug("DeviceControlMgr", "revertAll start.");
            capability.reset();
            reloadAccessStatus();
            notifyListeners(devices);

            reverting.compareAndSet(true, false);
            LogFacade.debug("DeviceControlMgr", "revertAll end.");
        }
    }

    /**
    * Listens of the callback from {@link DeviceControlManager}.
    * Whenever the access status of devices for applications is changed, the listener will be
     * called by {@link DeviceControlManager} to notify user that some of the
    * devices have new access from applications.
    *
    */
    public interface DeviceControlListener extends DeviceControlCapability.ValueChangeListener {
        /**
         * Called when some of the devices' accesses are changed.
         *
         * @param accessedDevices
         *            The identification of the devices that have changed.
         */
        void onAccessChanged(List<Integer> accessedDevices);
    }

    /**
     * This is one queued block or unblock request. The waiter is the monitor that its caller
     * sleeps on until the worker or revertAll notifies it.
     */
    private static class BlockAction {
        final boolean enabled;
        final int device;
        final Object waiter;

        public BlockAction(int device, boolean enabled, Object waiter) {
            this.device = device;
            this.enabled = enabled;
            this.waiter = waiter;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof BlockAction) {
                return ((BlockAction) o).device == device;
            } else {
                return false;
            }
        }
    }

    /**
     * This worker applies queued block actions one at a time, in arrival order, and exits when the
     * queue is empty.
     */
    private class BlockAllThread extends Thread {
        private BlockAction currentAction = null;

        public BlockAllThread() {
        }

        @Override
        public void run() {
            // Get first one.
            synchronized (blockActionLock) {
                // The queue can already be empty if revertAll drained it before this thread ran.
                if (blockActions.size() <= 0) {
                    return;
                }
                currentAction = blockActions.remove(0);
            }
            do  {
                LogFacade.debug("DeviceControlMgr", "blockall thread, server action: "
                        + currentAction.device);

                // The capability flag is set first, then the local blocked list, then listeners
                // are told. The waiting caller is woken only after all three, so on return
                // isDeviceBlocked reflects the action.
                capability.setFlag(currentAction.device, currentAction.enabled);

                if (currentAction.enabled) {
                    blockedDevices.add(currentAction.device);
                } else {
                    blockedDevices.remove(Integer.valueOf(currentAction.device));
                }
                List<Integer> notifyDevices = new ArrayList<>();
                notifyDevices.add(currentAction.device);
                notifyListeners(notifyDevices);

                synchronized (currentAction.waiter) {
                    currentAction.waiter.notify();
                }

                // There is a one-second pause between queued actions.
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }

                // Emptiness is checked and the queue is set to null under the same lock that
                // setBlockAllStatus uses, so a request added meanwhile is either taken by this
                // loop or starts a new thread.
                synchronized (blockActionLock) {
                    if (blockActions.size() <= 0) {
                        blockActions = null;
                        synchronized (blockAllDoneLock) {
                            blockAllDoneLock.notify();
                            LogFacade.debug("DeviceControlMgr", "SYNC_BLOCK_ALL notify.");
                        }
                        break;
                    }

                    currentAction = blockActions.remove(0);
                }
            } while (true);
        }
    }
}
