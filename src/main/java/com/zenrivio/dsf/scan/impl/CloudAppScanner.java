/*
 * Batches application scan requests and sends them to the cloud scanner, turning per-package
 * reputation answers into threat results for a listener. scan queues each ThreatScanObj by package
 * name in pendingNames and pendingObjects. flush hands the batch to the scanner from
 * CloudScanSwitch and records the returned task under its callback. Results arrive later on
 * CloudCallback.onItemResult, which takes the object out of pendingObjects, builds a ScanResult2
 * and reports completion, while onProgress drops the finished task. The batch list is guarded by
 * this, and pendingObjects and cloudTasks by their own locks, which the callback takes alone.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.attributes.Attributes;
import com.intel.android.attributes.AttributesManagerDelegate;
import com.intel.android.logging.LogFacade;
import com.zenrivio.cloudscan.scan.CloudScanSwitch;
import com.zenrivio.cloudscan.scan.CloudScanner;
import com.zenrivio.cloudscan.scan.ScanCriteria;
import com.zenrivio.cloudscan.scan.TrustReputation;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult2;
import com.zenrivio.dsf.scan.core.Scanner;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.engine.Infection;
import com.zenrivio.vsm.core.threat.ThreatTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class wraps {@link CloudScanner} that scans for threat, implemented
 * in cloud and performed in batch.
 */
public class CloudAppScanner implements Scanner {
    private static final String LOG_TAG = "CloudAppScanner";

    /**
     * Receives error, failure and completion events; every reporting path checks it for null
     * first, so events are dropped while no listener is set.
     */
    protected ScannerCallback listener = null;

    private boolean preferCloud = false;
    private int timeout = 60;
    /**
     * Package name to queued object; an entry lives from scan until its item result arrives or the
     * batch fails to start.
     */
    private final Map<String, ScanObj> pendingObjects = new HashMap<String, ScanObj>();
    /**
     * Running cloud tasks keyed by the callback passed to them, so onProgress can remove its own
     * entry and abort can reach every task.
     */
    private final Map<CloudScanner.ScanCallback, CloudScanner.ScanTask> cloudTasks = new HashMap<CloudScanner.ScanCallback, CloudScanner.ScanTask>();
    /**
     * Names queued since the last flush; replaced with a fresh list after each flush rather than
     * cleared in place, so the list handed to scanPackages isn't changed afterwards.
     */
    private List<String> pendingNames = new ArrayList<String>();
    private final int weight;
    private final int priority;
    private final Context appContext;

    /**
     * Reads the same cloud_weight attribute the constructor uses, defaulting to 10, without
     * building a scanner.
     */
    public static final int readCloudWeight(Context context) {
        AttributesManagerDelegate delegate = new AttributesManagerDelegate(context);
        Attributes attributes = delegate.getAttributes("com.zenrivio.vsm");
        return attributes.getInt("cloud_weight", 10);
    }

    public CloudAppScanner(Context appContext) {
        AttributesManagerDelegate delegate = new AttributesManagerDelegate(appContext);
        Attributes attributes = delegate.getAttributes("com.zenrivio.vsm");
        weight = attributes.getInt("cloud_weight", 10);
        // Priority defaults to -10 when the attribute is absent.
        priority = attributes.getInt("cloud_priority", -10);

        this.appContext = appContext.getApplicationContext();
    }

    private Threat buildThreat(ScanObj so, Infection infection) {
        // The resulting Threat carries this scanner's weight and the object's content type, id and
        // display name.
        Threat.Type type = ThreatTypes.toThreatType(infection.getType());
        Threat threat = Threat.create(so.getContentType(), so.getObjectId(),
                type, infection.getName(),
                infection.getVariant(),
                infection.getPath(),
                getWeight(), so.getDisplayName());
        return threat;
    }

    private ScanResult2 buildResult(ThreatScanObj tso, ScanCriteria scCriteria) {
        ScanResult2 sr2 = null;
        if (tso != null && scCriteria != null) {
            TrustReputation certRule = scCriteria.certRule;
            if (certRule != null) {
                String threatName = null;
                String threatVariant = null;
                // Default threat type; it stays 8 for rating 3 and is overwritten by rating info
                // or by rating 4.
                int threatType = 8;
                // Explicit rating info with a type other than -1 wins over the bare rating; a
                // missing name is generated from that type and the package name.
                if (certRule.ratingInfo != null
                        && certRule.ratingInfo.type != -1) {
                    threatType = certRule.ratingInfo.type;
                    if (!TextUtils.isEmpty(certRule.ratingInfo.name)) {
                        threatName = certRule.ratingInfo.name;
                    } else {
                        threatName = ThreatTypes.makeMalwareName(certRule.ratingInfo.type,
                                certRule.pkgName);
                    }
                    threatVariant = certRule.ratingInfo.variant;
                } else {
                    // Without rating info only ratings 3 and 4 produce a threat, both with
                    // generated names; any other rating leaves threatName null and so no result.
                    // Example: rating 4 yields a name from makeMalwareName(1, pkgName) and threat
                    // type 1.
                    switch (certRule.rating) {
                        case 3:
                            threatName = ThreatTypes.makeMalwareName(
                                    8, certRule.pkgName);
                            break;

                        case 4:
                            threatName = ThreatTypes.makeMalwareName(
                                    1, certRule.pkgName);
                            threatType = 1;
                            break;

                        default:
                            break;
                    }
                }

                // A null return means no detection; onItemResult passes it to onScanCompleted as
                // is.
                if (threatName != null) {
                    Infection infection = new Infection(null, threatName, threatVariant,
                            1, threatType, 32);
                    Threat threat = buildThreat(tso, infection);
                    // The raw rating travels as a string, e.g. "4", so consumers can read the
                    // reputation behind the threat.
                    threat.setMeta("ThreatMeta.McRepRating", Integer.toString(certRule.rating));

                    sr2 = ScanResult2.create(tso, new Threat[] {
                        threat
                    }, getWeight());
                }
            }
        }
        return sr2;
    }

    /**
     * Synchronized on this, like scan, so no name can be added while the batch is being sent and
     * replaced.
     */
    private synchronized void flushBatch() {
        if (pendingNames.size() != 0) {
            CloudScanner.ScanCallback cb = new CloudCallback();
            CloudScanner.CloudScanOptions2 scOptions = new CloudScanner.CloudScanOptions2();
            // preferCloud is read only here, so setPreferCloud takes effect from the next batch
            // flushed.
            scOptions.enabled = preferCloud;
            CloudScanner.ScanTask task = null;

            try {
                CloudScanner cloudScanner = CloudScanSwitch.getInstance(appContext).getScanner();
                task = cloudScanner.scanPackages(pendingNames, scOptions, cb);
            } catch (Exception e) {
            }

            // A null task, whether returned or caused by an exception in the lookup or the scan
            // call, fails the whole batch: each still-pending object gets an error and then a
            // completion with no result.
            if (task != null) {
                synchronized (cloudTasks) {
                    cloudTasks.put(cb, task);
                }
            } else {
                for (String appId : pendingNames) {
                    ScanObj so = null;
                    synchronized (pendingObjects) {
                        // Objects already removed are skipped, so none is reported twice.
                        so = pendingObjects.remove(appId);
                    }
                    if (so != null && listener != null) {
                        listener.onScanError(this, so, "CloudScan engine is not available");
                        listener.onScanCompleted(this, so, null, false);
                    }
                }
            }

            pendingNames = new ArrayList<String>();
        }
    }

    @Override
    public void open() {
    }

    public void setTimeout(int seconds) {
        timeout = seconds;
    }

    @Override
    public synchronized void scan(ScanObj so) {
        if (so instanceof ThreatScanObj) {
            ThreatScanObj tso = (ThreatScanObj) so;
            String appId = tso.getPackageName();
            synchronized (pendingObjects) {
                // A package already waiting is not queued twice: the duplicate object is completed
                // at once with no result while the first stays pending.
                if (!pendingObjects.containsKey(appId)) {
                    pendingNames.add(appId);
                    pendingObjects.put(appId, so);
                } else if (listener != null) {
                    if (LogFacade.isLoggable(LOG_TAG, 4)) {
                        LogFacade.info(LOG_TAG, getName() + " : ignored " + so.getDisplayName());
                    }
                    listener.onScanCompleted(this, so, null, false);
                }
            }
        } else if (listener != null) {
            // Objects of any other type are rejected with an error followed by a completion, so
            // the caller still sees a completion for each object.
            listener.onScanError(this, so, "I do not know how to scan " + so.getDisplayName());
            listener.onScanCompleted(this, so, null, false);
        }
    }

    @Override
    public void setListener(ScannerCallback listener) {
        this.listener = listener;
    }

    public void setPreferCloud(boolean preferCloud) {
        this.preferCloud = preferCloud;
    }

    @Override
    public void close() {
    }

    @Override
    public int getWeight() {
        return weight;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public List<String> getSupportedContents() {
        List<String> contentList = new ArrayList<String>();
        contentList.add(ContentType.APP.getTypeName());
        return contentList;
    }

    @Override
    public void flush() {
        flushBatch();
    }

    @Override
    public void abort() {
        // ask cloud to cancel pending tasks
        synchronized (cloudTasks) {
            // Iterates over a copy of the keys; cancelling does not remove entries here, removal
            // happens in onProgress.
            List<CloudScanner.ScanCallback> cbList = new ArrayList<CloudScanner.ScanCallback>(
                    cloudTasks.keySet());
            for (CloudScanner.ScanCallback cb : cbList) {
                CloudScanner.ScanTask task = cloudTasks.get(cb);
                task.cancel();
            }
        }
    }

    @Override
    public boolean hasLimitedTypeSupport() {
        return true;
    }

    @Override
    public boolean detectsPup() {
        return false;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public String getName() {
        return "Moible Cloud App Scanner";
    }

    public Set<String> getPendingObjectNames() {
        Set<String> pendingSet = null;
        // Returns null rather than an empty set when nothing is pending; otherwise the map's own
        // key view, which changes as results arrive.
        if (pendingObjects != null && pendingObjects.size() != 0) {
            pendingSet = pendingObjects.keySet();
        }
        return pendingSet;
    }

    /**
     * <p>
     * This class implements the cloud scan callback
     * </p>
     */
    private class CloudCallback implements CloudScanner.ScanCallback {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onProgress(int errorCode) {
            // Called when the task as a whole ends; removing this callback's entry keeps abort
            // from reaching finished tasks.
            synchronized (cloudTasks) {
                // remove the task
                cloudTasks.remove(this);
            }

            LogFacade.info(LOG_TAG, "Cloud scan task finished");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onItemResult(int errorCode, String pkgName, ScanCriteria scCriteria) {
            ScanObj scanObj = null;

            synchronized (pendingObjects) {
                // Removing under the lock ensures each queued object is reported at most once even
                // if the same package comes back again.
                scanObj = pendingObjects.remove(pkgName);
            }
            // An unknown package is reported as an error with a null scan object and no
            // completion.
            if (scanObj == null) {
                if (listener != null) {
                    listener.onScanError(CloudAppScanner.this, scanObj, "scanObj is null");
                }
            } else {
                // isScanned is true only when criteria arrived and the rating is not 0.
                boolean isScanned = (scCriteria != null);
                if (isScanned) {
                    isScanned = (scCriteria.certRule.rating != 0);
                }

                ScanResult2 sr2 = buildResult((ThreatScanObj) scanObj, scCriteria);
                if (listener != null) {
                    // Error codes 2, 1 and 8 are reported as a failure before the completion; the
                    // low 16 bits go to FailType and, when any high bits are set, those bits
                    // shifted down by 16 go to FailCode.
                    if (errorCode == 2
                            || errorCode == 1
                            || errorCode == 8) {
                        scanObj.setMeta("CloudAppScanner.FailType",
                                Integer.valueOf(errorCode & 0xffff));
                        if ((errorCode & 0xffff0000) != 0) {
                            scanObj.setMeta("CloudAppScanner.FailCode", Integer.valueOf(
                                    (errorCode & 0xffff0000) >> 16));
                        }

                        listener.onScanFailed(CloudAppScanner.this, scanObj);
                    }

                    // Completion is sent for every known object, failed or not, with the result
                    // from buildResult, which may be null.
                    listener.onScanCompleted(CloudAppScanner.this, scanObj, sr2, isScanned);
                }
            }
        }
    }
}
