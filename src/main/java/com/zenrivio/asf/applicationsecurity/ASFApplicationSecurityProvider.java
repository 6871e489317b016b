/*
 * Bridges the ASF ApplicationSecurityManager to registered AppInstallListeners so they can vet
 * packages before installation. connectManager fetches the manager interface and registers this
 * object for security events. For each INSTALL or UPDATE event, onSecurityEvent increments a
 * sequence counter, runs scanPackage on a SecurityEventThread and blocks on mLock until that
 * thread calls notifyWaiter or the wait times out. The shared mIsInfected flag then decides
 * between DENY and ALLOW, and all listeners get onInstalled either way. A SERVICE_TERMINATED event
 * drops the manager and reconnects.
 */
package com.zenrivio.asf.applicationsecurity;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.util.SnapshotList;
import com.intel.android.logging.LogFacade;
import com.intel.asf.ApplicationSecurityEvent;
import com.intel.asf.ApplicationSecurityManager;
import com.intel.asf.AsfException;
import com.intel.asf.InterfaceVersion;
import com.intel.asf.OnSecurityEventListener;
import com.intel.asf.SecurityEvent;
import com.intel.asf.SecurityEventResponse;
import com.intel.asf.TimeoutSecurityEvent;
import com.zenrivio.asf.storage.AsfConfig;
import com.zenrivio.capability.applicationsecurity.AppPreInstallationMonitor;

import java.util.concurrent.atomic.AtomicInteger;

public class ASFApplicationSecurityProvider implements OnSecurityEventListener,AppPreInstallationMonitor {

    /**
     * SnapshotList lets event threads iterate over a snapshot while listeners are added or
     * removed.
     */
    private final SnapshotList<PrioritizedListener> listeners = new SnapshotList<PrioritizedListener>();
    private Context context = null;
    private com.intel.asf.SecurityManager securityManager = null;
    private ApplicationSecurityManager appSecurityManager  = null;
    private final static String TAG = "ASFApplicationSecurityManager";
    /**
     * Reconnection attempts are bounded by maxRetries; requestTimeout is in milliseconds and is
     * passed to the manager.
     */
    private final int retryDelay = 1;
    private final int maxRetries = 3;
    private final int requestTimeout = 60000;
    /**
     * Written by the scan thread and read by the event thread after awaitResponse returns; reset
     * to false at the start of each scan.
     */
    private boolean mIsInfected = false;
    private Object mLock = new Object();
    /**
     * Identifies the current install request; a scan started for an older request sees a different
     * value and will not wake the current waiter.
     */
    private final AtomicInteger sequence = new AtomicInteger(0);

    public ASFApplicationSecurityProvider(Context context) {
        super();
        this.context = context.getApplicationContext();
    }

    public ASFApplicationSecurityProvider(Context context, AttributeSet attrs) {
        this(context);
    }

    /**
     * Wakes the thread in awaitResponse only if no newer request has begun since the scan started.
     * For example, a scan that read 3 and finishes after request 4 has begun only logs a warning.
     */
    private void notifyWaiter(int sequenceNo) {
        if(sequence.get() != sequenceNo) {
            if(LogFacade.isLoggable(TAG, Log.WARN)) {
                LogFacade.warn(TAG, "wake up call late for seq: " + sequenceNo);
            }
        } else {
            synchronized (mLock) {
                if(LogFacade.isLoggable(TAG, Log.DEBUG)) {
                    LogFacade.debug(TAG, "wake up call for seq: " + sequenceNo);
                }
                mLock.notify();
            }
        }
    }
    /*
     * Ask all registered listeners whether the package may be installed and
     * wake up the pending request. 
     */
    private void scanPackage(ApplicationSecurityEvent event) {
        // Captured before scanning so notifyWaiter can detect a newer request that began
        // meanwhile.
        int sequenceNo = sequence.get();
        mIsInfected = false;
        for (PrioritizedListener listener : listeners.getSnapshot()) {
            // The first listener that refuses marks the package infected and ends the scan early;
            // the remaining listeners are not asked.
            if (!listener.listener.allowInstall(event.getPath(), event.getPackageInfo().applicationInfo)) {
                mIsInfected = true;
                notifyWaiter(sequenceNo);
                return;
            }
        }
        notifyWaiter(sequenceNo);
    }
    /*
     * Once the installation is completed, this methods notifies all registered
     * listeners.
     */
    private void notifyListeners(ApplicationSecurityEvent event) {
        for (PrioritizedListener listener : listeners.getSnapshot()) {
            listener.listener.onInstalled(event.getPath(), event.getPackageInfo().applicationInfo);
        }
    }
    /*
     * Remove the given listener from the registered ones.
     */
    private void removeListener(AppInstallListener pListener)
    {
        for (PrioritizedListener aListener : listeners.getSnapshot())
        {
            if (aListener.listener == pListener)
                listeners.remove(pListener);
        }
    }
    
    /**
     * Used after SERVICE_TERMINATED: drops the current manager reference, then tries to obtain a
     * new one.
     */
    private void shutdown() {
        stopManager();
        connectWithRetries();    
    }
    
    private synchronized void stopManager() {
        LogFacade.debug(TAG,"stopApplicationManager");
        if (appSecurityManager == null)
            return;
        else {
            try{
                appSecurityManager.setOnSecurityEventListener(null);
            }
            catch(Exception e) {
                LogFacade.warn(TAG, "Error in stopApplicationManager", e);
            }
            appSecurityManager = null;
        }       
    }

    private void connectWithRetries() {
        // Makes up to maxRetries (3) back-to-back attempts with no delay and stops at the first
        // success.
        for(int i=0; i<maxRetries; ++i) {
            if(connectManager())
                break;
        }       
    }
    
    private void initSecurityManager() {
        try{
            securityManager = com.intel.asf.SecurityManager.getInstance();
        } catch (Exception e) {
            LogFacade.warn(TAG, "mSecurityManager is null", e);
        } 
    }

    /**
     * Returns true at once when already connected. Otherwise it requests interface version 1.0,
     * sets the timeout and registers this object as the event listener. A null SecurityManager, a
     * null interface or any exception gives false with appSecurityManager still null.
     */
    private synchronized boolean connectManager() {
        if (appSecurityManager != null)
            return true;
        try{
            initSecurityManager();
            if (securityManager == null)
                return false;
            InterfaceVersion version = new InterfaceVersion(1, 0);
            try {
                appSecurityManager = (ApplicationSecurityManager) securityManager.getInterface("com.intel.asf.ApplicationSecurityManager", version);
            }
            catch(AsfException e) {
                LogFacade.warn(TAG, "Exception ", e);
            }
            if (appSecurityManager == null) {
                LogFacade.debug(TAG,"isASFAppManagerSupported file interface is null");
                return false;
            }
            appSecurityManager.setTimeout(requestTimeout);
            appSecurityManager.setOnSecurityEventListener(this);
        }catch(Exception e){
            LogFacade.verbose(TAG, "Error in isASFAppManagerSupported", e);
            return false;
        }
        LogFacade.debug(TAG, "AppMgr Success!");
        return true;
    }

    private int listenerCount() {
        return listeners.size();
    }

    /**
     * Waits at most requestTimeout - 5000 = 55000 ms, 5000 ms less than the timeout given to
     * setTimeout. If no notify arrives in time, whatever mIsInfected holds at that moment is used.
     */
    private void awaitResponse() {
        synchronized(mLock) {
            try {
                mLock.wait(requestTimeout - 5000);
            } catch (InterruptedException e) {
                LogFacade.verbose(TAG, "Error in waitForRequest", e);
            }
        }
    }

    @Override
    public void registerListener(AppInstallListener pListener) {
        if(pListener != null){
            synchronized(listeners){
                removeListener(pListener);
                if(listenerCount() <= 0){
                    stopManager();
                }
            }
        }
    }

    @Override
    public void registerPrioritizedListener(AppInstallListener pListener, int prio) {
        if (pListener != null) {
            final PrioritizedListener listener =  new PrioritizedListener(pListener, prio);
            listeners.add(listener);
            connectManager();
        }

    }

    /*
     * Return true when ASF and pre-installation monitoring are enabled and
     * the manager is connected.
     */
    @Override
    public boolean isEnabled() {
        return AsfConfig.getInstance(context).isAsfEnabled()
                && AsfConfig.getInstance(context).isAsfPreinstallEnabled()
                && connectManager();

    }

    @Override
    public String getName() {
        return "mfe:AppPreInstallationMonitorCapability";
    }
    /*
     * Callback when a security event happened; events other than timeouts are
     * handled as application events and differentiated by their types.
     */
    @Override
    public SecurityEventResponse onSecurityEvent(SecurityEvent evt) {
        // Timeout events are always allowed.
        if (evt instanceof TimeoutSecurityEvent) {
            return SecurityEventResponse.ALLOW;
        }
        // Every non-timeout event is assumed to be an ApplicationSecurityEvent.
        ApplicationSecurityEvent appEvt = (ApplicationSecurityEvent) evt;
        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "Security event: " + appEvt.getType());
        }
        switch(appEvt.getType()) {
            case INSTALL:
            case UPDATE:
                /*
                 * Scan on a worker thread, wait for the verdict, then notify listeners
                 */
                if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                    LogFacade.debug(TAG, "Package installed: " + appEvt.getPackageInfo().packageName);
                }
                // The increment must come before the thread starts, so that the scan captures this
                // request's number.
                sequence.incrementAndGet();
                SecurityEventThread thread = new SecurityEventThread(appEvt);
                thread.start();
                // Blocks the event callback until the scan thread calls notifyWaiter or the wait
                // times out.
                awaitResponse();
                if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                    LogFacade.debug(TAG, "Is package infected: " + mIsInfected);
                }
                // Listeners get onInstalled even when the verdict is DENY.
                notifyListeners(appEvt);
                return mIsInfected ? SecurityEventResponse.DENY : SecurityEventResponse.ALLOW;

            case SERVICE_TERMINATED:
                LogFacade.debug(TAG, "Application Service terminated");
                shutdown();
                return SecurityEventResponse.NONE;
            default:
                break;
        }
        return SecurityEventResponse.ALLOW;
    }
    /**
     * Runs scanPackage off the callback thread, which waits in awaitResponse.
     */
    class SecurityEventThread extends Thread {
        ApplicationSecurityEvent event = null;
        public SecurityEventThread(ApplicationSecurityEvent appEvt) {
            event = appEvt;
        }
        @Override
        public void run() {
            scanPackage(event);
        }

    }
}
