/*
 * Keeps a registry of StatusMonitor instances keyed by the bit ids of the Monitor enum, creating
 * them by reflection when first asked for. Callers pass an int bit mask; each Monitor whose id bit
 * is set is looked up in the SparseArray and, if absent, built through its (Context, int)
 * constructor with its own id. Adding monitors or registering an observer only stores them;
 * enableMonitors and disableMonitors later switch every stored monitor, and release disables and
 * clears them before dropping the singleton. Changes to the map are made while synchronized on the
 * monitors array.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.util.SparseArray;

import com.intel.android.logging.LogFacade;

import java.lang.reflect.InvocationTargetException;

public class StatusMonitorManager {
    /**
     * The status monitors that have been added to current instance.
     */
    private SparseArray<StatusMonitor> monitors = new SparseArray<StatusMonitor>();

    private Context appContext;

    /**
     * Volatile so the double-checked locking in getInstance and release sees a fully constructed
     * manager.
     */
    private static volatile StatusMonitorManager instance = null;

    private StatusMonitorManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's Context is kept, converted to its application context; later calls
     * return the same manager whatever Context they pass.
     */
    public static StatusMonitorManager getInstance(Context context) {
        if (null == instance) {
            synchronized (StatusMonitorManager.class) {
                if (null == instance) {
                    instance = new StatusMonitorManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Monitors are disabled before the map is cleared so each one can stop its own work. After
     * release, the next getInstance builds a new, empty manager.
     */
    public static void release() {
        if (null != instance) {
            synchronized (StatusMonitorManager.class) {
                if (null != instance) {
                    instance.disableMonitors();
                    instance.clearMonitors();
                    instance = null;
                }
            }

        }
    }

    /**
     * Example: monitorIds 3 (binary 00011) selects MemoryStatusMonitor (1) and ThreatStatusMonitor
     * (2); bits matching no enum id are ignored. Existing entries are kept, so repeated calls
     * create no duplicates, and new monitors are stored but not enabled.
     */
    public void addMonitors(final int monitorIds) {
        synchronized (monitors) {
            Monitor[] array = Monitor.values();
            for (Monitor monitor : array) {
                final int id = monitor.getId();
                final boolean contains = (monitorIds & id) != 0;
                if (contains) {
                    StatusMonitor statusMonitor = monitors.get(id, null);
                    if (statusMonitor == null) {
                        // Any reflection failure, including one caused by a Monitor whose class
                        // could not be loaded and so has a null mClass, is logged, and that
                        // monitor is skipped while the loop continues.
                        try {
                            statusMonitor = monitor.instantiate(appContext);
                        } catch (Exception e) {
                            if (LogFacade.isLoggable("StatusMonitorManager", 3)) {
                                LogFacade.error("StatusMonitorManager", " " + e);
                            }
                            statusMonitor =  null;
                        }
                        if (statusMonitor != null) {
                            monitors.put(id, statusMonitor);
                        }
                    }
                }
            }
        }
        if (LogFacade.isLoggable("StatusMonitorManager", 3)) {
            LogFacade.debug("StatusMonitorManager", "addMonitor, monitors count :" + monitors.size());
        }
    }

    /*
     * add observer, create instance if needed
     *
     * @return return true if a new monitor was created for the observer */
    public boolean registerStatusObserver(final int monitorIds, StatusMonitor.StatusObserver observer) {
        // Becomes true only if at least one selected monitor was newly created; stays false for a
        // null observer or when every selected monitor already existed or could not be created.
        // Existing monitors still receive the observer.
        boolean ret = false;
        if (LogFacade.isLoggable("StatusMonitorManager", 3)) {
            LogFacade.debug("StatusMonitorManager", "registerStatusObserver id :" + monitorIds);
        }
        if (observer == null) {
            LogFacade.error("StatusMonitorManager" , "registerStatusObserver, invalid param");
            ret = false;
        } else {
            synchronized (monitors) {
                Monitor[] array = Monitor.values();
                for (Monitor monitor : array) {
                    final int id = monitor.getId();
                    final boolean contains = (monitorIds & id) != 0;
                    if (contains) {
                        StatusMonitor statusMonitor = monitors.get(id, null);
                        if (statusMonitor != null) {
                            statusMonitor.addObserver(observer);
                        } else {
                            try {
                                statusMonitor = monitor.instantiate(appContext);
                            } catch (Exception e) {
                                if (LogFacade.isLoggable("StatusMonitorManager", 3)) {
                                    LogFacade.error("StatusMonitorManager", " " + e);
                                }
                                statusMonitor =  null;
                            }
                            if (statusMonitor != null) {
                                // The observer is attached before the new monitor is put in the
                                // map.
                                statusMonitor.addObserver(observer);
                                monitors.put(id, statusMonitor);
                                ret = true;
                            }

                        }
                    }
                }
                if (LogFacade.isLoggable("StatusMonitorManager", 3)) {
                    LogFacade.debug("StatusMonitorManager", "registerStatusObserver, monitors count :" + monitors.size());
                }
            }
        }
        return ret;
    }

    public void clearMonitors() {
        synchronized (monitors) {
            monitors.clear();
            if (LogFacade.isLoggable("StatusMonitorManager", 3)) {
                LogFacade.debug("StatusMonitorManager", "reset, monitors count :" + monitors.size());
            }
        }
    }

    /**
     * Each selected monitor is disabled before its entry is deleted; selected ids with no stored
     * monitor are skipped.
     */
    public void removeMonitors(final int monitorIds) {
        synchronized (monitors) {
            Monitor[] array = Monitor.values();
            for (Monitor monitor : array) {
                final int id = monitor.getId();
                final boolean contains = (monitorIds & id) != 0;
                if (contains) {
                    StatusMonitor statusMonitor = monitors.get(id, null);
                    if (statusMonitor != null) {
                        statusMonitor.disable();
                        monitors.delete(id);
                    }
                }
            }
        }
        if (LogFacade.isLoggable("StatusMonitorManager", 3)) {
            LogFacade.debug("StatusMonitorManager", "removeMonitor, monitors count :" + monitors.size());
        }
    }

    /**
     * @param monitorIds Bit mask of monitor ids.
     * @param observer Observer to remove.
     * @return return false if id is not valid or no monitor has register
     */
    public boolean unRegisterStatusObserver(final int monitorIds, StatusMonitor.StatusObserver observer) {
        // Becomes true if at least one selected monitor existed and had the observer removed; the
        // monitors themselves remain in the map.
        boolean ret = false;
        if (LogFacade.isLoggable("StatusMonitorManager", 3)) {
            LogFacade.debug("StatusMonitorManager", "unRegisterStatusObserver id :" + monitorIds);
        }

        if (observer == null) {
            LogFacade.error("StatusMonitorManager" , "unRegisterStatusObserver, invalid param");
            ret =  false;
        } else {
            synchronized (monitors) {
                Monitor[] array = Monitor.values();
                for (Monitor monitor : array) {
                    final int id = monitor.getId();
                    final boolean contains = (monitorIds & id) !=0;
                    if (contains) {
                        StatusMonitor statusMonitor = monitors.get(id, null);
                        if (statusMonitor != null) {
                            statusMonitor.removeObserver(observer);
                            ret =  true;
                        }
                    }
                }
                if (LogFacade.isLoggable("StatusMonitorManager", 3)) {
                    LogFacade.debug("StatusMonitorManager", "unRegisterStatusObservermonitors, count :" + monitors.size());
                }
            }
        }
        return ret;
    }

    /**
     * return the status of the added monitor whose id equals monitorIds, or null.
     *
     */
    public StatusManager.Status getMonitorStatus(int monitorIds) {
        // Unlike the other methods, monitorIds is compared for equality, not used as a mask:
        // getMonitorStatus(2) returns ThreatStatusMonitor's status, while getMonitorStatus(3)
        // matches no Monitor and returns null. It also returns null when that monitor has not been
        // added.
        StatusManager.Status status = null;
        synchronized (monitors) {
            Monitor[] array = Monitor.values();
            for (Monitor monitor : array) {
                final int id = monitor.getId();
                final boolean contains = (monitorIds == id);
                if (contains) {
                    StatusMonitor statusMonitor = monitors.get(id, null);
                    if (statusMonitor != null) {
                        status = statusMonitor.getStatus();
                        break;
                    }
                }
            }
        }
        return status;
    }

    /**
     * Every stored monitor is enabled while the map lock is held, so each enable() implementation
     * runs under that lock; keyAt walks the SparseArray by index, visiting each entry once.
     */
    public void enableMonitors() {
        synchronized (monitors) {
            for (int i = 0; i < monitors.size(); i++) {
                StatusMonitor monitor = monitors.get(monitors.keyAt(i), null);
                if (monitor != null) {
                    monitor.enable();
                }
            }
        }
        if (LogFacade.isLoggable("StatusMonitorManager", 3)) {
            LogFacade.debug("StatusMonitorManager", "enable, monitors count :" + monitors.size());
        }
    }


    /**
     * Disables every stored monitor but leaves it in the map, so a later enableMonitors call can
     * switch it back on.
     */
    public void disableMonitors() {
        synchronized (monitors) {
            for (int i = 0; i < monitors.size(); i++) {
                StatusMonitor monitor = monitors.get(monitors.keyAt(i), null);
                if (monitor != null) {
                    monitor.disable();
                }
            }
        }
        if (LogFacade.isLoggable("StatusMonitorManager", 3)) {
            LogFacade.debug("StatusMonitorManager", "disable, monitors count :" + monitors.size());
        }
    }


    /**
     * Each id is a distinct power of two so several monitors can be combined in one mask; a new
     * constant needs an unused bit.
     */
    enum Monitor {
        APStatusMonitor(4, "com.zenrivio.assistant.monitor.NotableAppStatusMonitor") ,
        ThreatStatusMonitor(2,  "com.zenrivio.assistant.monitor.ThreatStatusMonitor") ,
        MemoryStatusMonitor(1, "com.zenrivio.assistant.monitor.MemoryStatusMonitor") ,
        BOStatusMonitor(8, "com.zenrivio.assistant.monitor.BOStatusMonitor") ,
        ShareStatusMonitor(16, "com.zenrivio.assistant.monitor.ShareStatusMonitor");

        /**
         * The class is looked up once, when the enum is initialized; if the lookup fails, the
         * error is only logged and mClass stays null.
         */
        private Monitor(int id, String className) {
            mId = id;
            try {
                mClass = (Class<? extends StatusMonitor>) Class.forName(className);
            } catch (ClassNotFoundException e) {
                LogFacade.debug("StatusMonitorManager", "may be is proguarded!" + className);
            }
        }

        private Class<? extends StatusMonitor> mClass;
        private int mId;

        private StatusMonitor instantiate(Context context) throws IllegalAccessException,
        InstantiationException, NoSuchMethodException, InvocationTargetException {

            // The monitor class needs a public constructor taking (Context, int), and it receives
            // its own enum id as the int.
            return mClass.getConstructor(Context.class, int.class).newInstance(context, mId);
        }

        public int getId() {
            return mId;
        }

    }

}
