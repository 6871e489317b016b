/*
 * Watches configured directories for file changes and batches created or modified paths into one
 * scan request. queueFileForScan drops filtered names and adds each new path once to pendingPaths
 * under pendingLock. When the list goes from empty to non-empty it starts a CachedScanThread. That
 * thread polls every scanIntervalMs and, once the batch stops growing, exceeds maxBatchSize or
 * passes about a minute, submits one enumerator, clears the list and exits. Deleted paths are
 * submitted at once without batching. enable and disable add or remove watches under monitorLock.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.capability.CapabilityProxy;
import com.zenrivio.capability.filesystemsecurity.FileChangeMonitor;
import com.zenrivio.dsf.scan.impl.FileEnumerator;
import com.zenrivio.dsf.scan.impl.FileScanObj;
import com.zenrivio.vsm.core.threat.ConfigParser;
import com.zenrivio.vsm.core.threat.WatchPath;
import com.zenrivio.vsm.sdk.RealtimeScanManager;

import java.util.ArrayList;
import java.util.List;

public class OasFileScan extends BaseScanner implements FileChangeMonitor.FileChangeObserver {

    public static String logTag = "OasFileScan";
    /**
     * Numbers debug lines for created files; it is incremented only when debug logging is enabled.
     */
    static int logCount = 0;

    /**
     * One-shot batching thread. It runs until it submits the current batch, then returns, and a
     * later path starts a new one.
     */
    class CachedScanThread extends Thread {

        private int scanRounds = 0; 
        private int currentSize = 0;
        private int previousSize = 0;
        
        @Override
        public void run() {
            LogFacade.debug(logTag, "CachedScanThread launched.");

            while (true) {
                // wait for a minute or more files are cached
                
                scanRounds++;
                synchronized (pendingLock) {
                    // Size taken before the wait, so the check below can tell whether any path
                    // arrived during the interval.
                    previousSize = pendingPaths.size();
                }
                
                if( LogFacade.isLoggable(logTag, Log.DEBUG)){
                    LogFacade.debug(logTag, "wait 3 seconds. " + previousSize);
                }

                synchronized (waitLock) {
                    try {
                        // No code in this class notifies waitLock, so each round sleeps for the
                        // full scanIntervalMs unless interrupted.
                        waitLock.wait(scanIntervalMs);
                    } catch (Exception e) {
                        LogFacade.debug(logTag, "scan thread wait exception.");
                    }
                }
                
                synchronized (pendingLock) {
                    currentSize = pendingPaths.size();
                    
                    // With the defaults (3000 ms, 300) the batch is sent after a quiet round, when
                    // it holds more than 300 paths, or at round 21 at the latest, since 21 * 3000
                    // = 63000 > 60000.
                    if( (currentSize == previousSize) 
                            || (currentSize > maxBatchSize)
                            || (scanRounds * scanIntervalMs > 60000) ){
                        if( LogFacade.isLoggable(logTag, Log.DEBUG)){
                            LogFacade.debug(logTag, "send oas file scan request. size: " + currentSize);
                        }

                        // get list and reset cached list
                        FileEnumerator fileEnum = new FileEnumerator(context, new ArrayList<String>(pendingPaths));
                        sdkScanner.submit(getScanName(), fileEnum);
                        pendingPaths.clear();
                        // The list is cleared and the thread exits inside pendingLock. A path
                        // added next finds an empty list and starts a fresh thread, so at most one
                        // thread runs per batch.
                        return;
                    } 
                }
            }
        }

    }

    private int scanIntervalMs = 0;
    private int maxBatchSize = 0;
    private List<WatchPath> watchedPaths = null;
    private Object waitLock = new Object();
    private Object pendingLock = new Object();
    private List<String> pendingPaths = new ArrayList<String>();  
    private FileChangeMonitor fileMonitor = null;
    private Object monitorLock = new Object();

    public OasFileScan(Context context, RealtimeScanManager scanMgr) {
        super(context, scanMgr);
        CapabilityProxy proxy = new CapabilityProxy(this.context);
        fileMonitor = (FileChangeMonitor) proxy.getCapability("mfe:FileChangeMonitorCapability");
        if(null != fileMonitor){
            LogFacade.debug(logTag, "mFileCapability is not null.");
        } else{
            LogFacade.debug(logTag, "mFileCapability is null.");
        }
        // Default settings watch /sdcard, poll every 3000 ms and cap a batch at 300 paths.
        this.watchedPaths = ConfigParser.parseConfig("{\"values\":[{\"path\":\"/sdcard\",\"isWatched\":true}]}");
        this.scanIntervalMs = 3000;
        this.maxBatchSize = 300;
    }

    public OasFileScan(Context context, RealtimeScanManager scanMgr,
                List<WatchPath> watchedPaths, int scanIntervalMs, int maxBatchSize) {
        // Chains to the default constructor, then replaces the settings; values of 0 or below fall
        // back to 3000 and 300. The given watchedPaths replaces the default even when null, and
        // enable then refuses to start.
        this(context, scanMgr);
        this.watchedPaths = watchedPaths;
        if (scanIntervalMs > 0) {
            this.scanIntervalMs = scanIntervalMs;
        } else {
            this.scanIntervalMs = 3000;
        }

        if (maxBatchSize > 0) {
            this.maxBatchSize = maxBatchSize;
        } else {
            this.maxBatchSize = 300;
        }

    }

    @Override
    public void enable() {
        synchronized(monitorLock){
            if (started == false) {
                // started stays false when the capability is missing or unavailable, or no paths
                // are configured, so a later enable can retry.
                if( fileMonitor != null && fileMonitor.isAvailable() && (watchedPaths != null)){
                    LogFacade.debug(logTag, "try to enable");
                    for( WatchPath path : watchedPaths){
                        if( LogFacade.isLoggable(logTag, Log.DEBUG)){
                            LogFacade.debug(logTag,"path: " + path.getPath() + ", needMonitor: " + path.needMonitor());
                        }
                        if( path.needMonitor() ){
                            // Only entries whose needMonitor is true get a watch, but started is
                            // set even if none do.
                            fileMonitor.addWatch(path.getPath(), this);
                        }
                    }
                    started = true;
                } else {
                    LogFacade.debug(logTag, "can not enable");
                }
            }
        }
    }

    @Override
    public void disable() {
        LogFacade.debug(logTag, "disable");
        synchronized(monitorLock){
            if( started == true ){
                // started can only be true after enable saw a non-null fileMonitor, so this
                // dereference follows that rule. If the capability is unavailable now, watches are
                // not removed but started is still reset.
                if( fileMonitor.isAvailable() ){
                    LogFacade.debug(logTag, "remove all watches.");
                    fileMonitor.removeAllWatches();
                }
                started = false;
            }
        }
    }

    @Override
    public void onCreated(String path) {      
        if( LogFacade.isLoggable(logTag, Log.DEBUG)){
            LogFacade.debug(logTag, (logCount++) + " onFileCreated: " + path);
        }
        queueFileForScan(path);

    }

    @Override
    public void onDeleted(String path) {
        LogFacade.debug(logTag, "onFileRemoved");
        FileScanObj scanObj = new FileScanObj(path);
        // Deletions skip the batch and the filter and are submitted immediately.
        sdkScanner.submit(scanObj, 0);
    }

    @Override
    public void onModified(String path) {
        LogFacade.debug(logTag, "onFileModified.");

        queueFileForScan(path);
    }

    private void queueFileForScan(String path) {
        // check if we need do filters, and needn't add it to scan queue.
        if (isFilteredPath(path)) {
            return;
        }
        boolean needStartScanThread = false;
        synchronized (pendingLock) {
            // An empty list means no batching thread is alive, because the thread clears the list
            // and exits under this same lock.
            if (pendingPaths.size() == 0) {
                needStartScanThread = true;
            }

            // Duplicates are dropped by a linear contains check, so a file changed twice in one
            // batch is scanned once.
            if (!pendingPaths.contains(path)) {
                pendingPaths.add(path);
            }

            if (needStartScanThread) {
                startScanThread();
            }
        }
    }

    private void startScanThread() {
        // start a scan thread
        new CachedScanThread().start();
    }

    private boolean isFilteredPath(String path) {
        boolean toBeFiltered = false;
        // Matches paths ending in "mms", optional digits and ".log", with each letter in either
        // case. For example "/sdcard/MMS2.log" and "/a/mms.LOG" are filtered, and "/a/mms2.txt" is
        // not.
        if (path.matches("^.*[Mm][Mm][Ss][0-9]*\\.[Ll][Oo][Gg]$")) {
            if (LogFacade.isLoggable(logTag, Log.DEBUG)) {
                LogFacade.debug(logTag, "filter out path: " + path);
            }
            toBeFiltered = true;
        }
        return toBeFiltered;
    }

    @Override
    public String getScanName() {
        return "OasScanFile";
    }

}
