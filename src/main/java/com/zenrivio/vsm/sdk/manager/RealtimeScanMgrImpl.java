/*
 * Runs on-access scans of content given by a ContentEnumerator, with at most maxConcurrentScans
 * tracked at once and further requests held in a queue. scan hands each request to
 * handleOasRequest, which either starts a DeviceScan built from the ScanConfigProvider's scanners
 * and policies or queues it. Each started scan is kept in scanTasks under its own OasScanListener.
 * When a scan is done, handleScanFinish runs on a background executor. It records the cloud
 * scanner's unresolved objects in pendingPaths, drops results for trusted apps, notifies observers
 * and starts the next queued request. Later reportClean and reportDetection calls reach observers
 * only for paths still in pendingPaths.
 */
package com.zenrivio.vsm.sdk.manager;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.util.SnapshotList;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.DeviceScan;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.core.ScanResult2;
import com.zenrivio.dsf.scan.core.Scanner;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.CloudAppScanner;
import com.zenrivio.dsf.scan.impl.ScanOutcome;
import com.zenrivio.dsf.scan.impl.ThreatScanObj;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.vsm.core.threat.InfectionReporter;
import com.zenrivio.vsm.sdk.BaseManager;
import com.zenrivio.vsm.sdk.RealtimeScanManager;
import com.zenrivio.vsm.sdk.SdkRegistry;
import com.zenrivio.vsm.sdk.TrustedThreatManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RealtimeScanMgrImpl extends BaseManager implements RealtimeScanManager {
	/**
	 * Compared with scanTasks.size() in hasCapacity: with 3 scans tracked, a fourth request waits
	 * in the queue.
	 */
	private static int maxConcurrentScans = 3;
	private static Object instanceLock = new Object();
	private static RealtimeScanMgrImpl instance = null;
	private Context appContext = null;

	/**
	 * Object names the cloud scanner left unresolved; reportClean and reportDetection remove a
	 * path when they notify about it, so it reaches observers once until collected again.
	 */
	private HashSet<String> pendingPaths = new HashSet<String>();
	/**
	 * Started scans keyed by the listener created for each in startScan; the map is also the
	 * monitor that guards it.
	 */
	private Map<DeviceScan.ScanListener, ScanTask> scanTasks = new HashMap<DeviceScan.ScanListener, ScanTask>();
	/**
	 * Requests waiting for capacity, oldest first; the list is its own monitor.
	 */
	private List<ScanTask> queuedRequests = new LinkedList<ScanTask>();

	private SnapshotList<RealtimeScanListener> observers = new SnapshotList<RealtimeScanListener>();

	/**
	 * Supply the content scanners and scan policies.
	 */
	private ScanConfigProvider listener = null;

	/**
	 * Private constructor.
	 */
	private RealtimeScanMgrImpl(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * Gets the singleton instance.
	 */
	public static RealtimeScanMgrImpl getInstance(Context context) {
		// thread safeness of singleton.
		synchronized (instanceLock) {
			// Returns null only while no instance exists and context is null; later calls ignore
			// context.
			if (null == instance) { // instance does not exists, create one
				if (context == null)
					return null;
				instance = new RealtimeScanMgrImpl(context);
				instance.init();
			}
		}

		return instance;
	}

	/**
	 * Starts at most one queued request and calls startScan without a capacity check. It runs
	 * after a finished scan has left scanTasks, or after queueRequest has seen free capacity.
	 */
	private void serveQueuedRequests() {
		LogFacade.debug("RealtimeScanMgrImpl", "serveQueuedRequests.");
		ScanTask task;
		synchronized (queuedRequests) {
			task = queuedRequests.isEmpty() ? null : queuedRequests.remove(0);
		}

		if (task != null) {
			startScan(task.scannerType, task.request);
		}
	}

	/**
	 * Handles the scan task finish event.
	 * 
	 * @param key
	 *            - the listener to the task
	 */
	private void handleScanFinish(DeviceScan.ScanListener key, List<ScanResult2> result) {
		ScanTask task;
		synchronized (this.scanTasks) {
			LogFacade.debug("RealtimeScanMgrImpl", "handleScanTaskFinish.");
			task = this.scanTasks.remove(key);
		}

		// A missing key means this listener's task is no longer tracked, so nothing is reported.
		if (null == task) {
			return; // can't find the task.
		}

		// Pending cloud objects are taken from this task's scanner list, so later reports about
		// them are passed to observers.
		collectExcludedPaths(task.entries);

		TrustedThreatManager mTrustedThreatMgr = (TrustedThreatManager) SdkRegistry.getInstance(appContext)
				.getService("sdk:TrustedThreatMgr");
		// Copying result lets trusted entries be dropped without changing the caller's list; when
		// no trusted-threat service is registered, nothing is removed.
		List<ScanResult2> filterResult = new LinkedList<ScanResult2>(result);
		if (mTrustedThreatMgr != null && (filterResult != null
				|| filterResult.size() > 0)) {
			Iterator<ScanResult2> iterator = filterResult.iterator();
			while (iterator.hasNext()) {
				ScanResult2 scanResult = iterator.next();
				// Only results of the APP content type are checked, by the path of their scanned
				// object.
				if (scanResult.getContentType().equals(ContentType.APP.getTypeString())
						&& mTrustedThreatMgr.isTrusted(scanResult.getScanObj().getPath())) {
					iterator.remove();
				}
			}

		}

		// Observers get the request's path, while the scan itself was started on its root path.
		notifyScanFinish(task.scannerType, task.request.getPath(), filterResult);

		// now, serve the next scan task in queue, if any.
		serveQueuedRequests();
	}

	private void notifyScanDetect(ScanResult2 result) {
		LogFacade.debug("RealtimeScanMgrImpl", "notifyObserverScanDetect.");

		if (!this.isActive())
			return;

		Iterator<RealtimeScanListener> itr = this.observers.getSnapshot()
				.iterator();
		while (itr.hasNext()) {
			RealtimeScanListener listener = itr.next();
			listener.onScanDetect(result);
		}
	}

	private void notifyScanStart(String scannerType, String path) {
		LogFacade.debug("RealtimeScanMgrImpl", "notifyObserverScanStart.");

		if (!isActive())
			return;

		Iterator<RealtimeScanListener> itr = this.observers.getSnapshot()
				.iterator();
		while (itr.hasNext()) {
			RealtimeScanListener listener = itr.next();
			listener.onScanStart(scannerType, path);
		}
	}

	private void notifyScanFinish(String scannerType, String path,
			List<ScanResult2> results) {
		if (LogFacade.isLoggable("RealtimeScanMgrImpl", 3)) {
			LogFacade.debug("RealtimeScanMgrImpl",
					"notifyObserverScanFinish for oasScannerType: "
							+ scannerType);
		}

		if (!isActive())
			return;

		Iterator<RealtimeScanListener> itr = this.observers.getSnapshot()
				.iterator();
		while (itr.hasNext()) {
			RealtimeScanListener listener = itr.next();
			listener.onScanFinish(scannerType, path, results);
		}
	}

	/**
	 * Collects the object names the cloud scanner has not yet resolved, so that
	 * later reports for them reach the observers.
	 */
	private void collectExcludedPaths(List<Scanner> scanners) {
		// Only the first CloudAppScanner in the list is consulted; a null or empty name set adds
		// nothing.
		CloudAppScanner cas = null;
		for (Scanner scanner : scanners) {
			if (scanner instanceof CloudAppScanner) {
				cas = (CloudAppScanner) scanner;
				break;
			}
		}

		if (cas != null) {
			Set<String> files = cas.getPendingObjectNames();
			if (files != null && files.size() > 0) {
				this.pendingPaths.addAll(files);
			}
		}
	}

	private void init() {
		LogFacade.debug("RealtimeScanMgrImpl", "init.");
	}

	private void notifyScanClean(ScanObj obj, int type) {
		LogFacade.debug("RealtimeScanMgrImpl", "notifyObserverScanClean.");

		if (!isActive())
			return;

		Iterator<RealtimeScanListener> itr = this.observers.getSnapshot()
				.iterator();

		while (itr.hasNext()) {
			RealtimeScanListener listener = itr.next();
			listener.onScanClean(obj, type);
		}
	}

	/**
	 * Starts at once while fewer than maxConcurrentScans are tracked; otherwise the request is
	 * queued.
	 */
	private void handleOasRequest(String scannerType, ContentEnumerator request) {
		LogFacade.debug("RealtimeScanMgrImpl", "handleOasRequest.");

		if (hasCapacity()) {
			startScan(scannerType, request);
		} else {
			queueRequest(scannerType, request);
		}
	}

	/**
	 * Null policy or scanner lists from the provider become empty lists. The scan is started on
	 * the enumerator's root path and then recorded in scanTasks under a new OasScanListener, which
	 * onDone later uses as the lookup key.
	 */
	private void startScan(String scannerType, ContentEnumerator request) {
		List<String> paths = new LinkedList<String>();
		List<ScanPolicy> policies = this.listener
				.getPolicies(scannerType);
		policies = (policies == null) ? new LinkedList<ScanPolicy>() : policies;

		List<Scanner> scanners = this.listener.getScanners(scannerType);

		scanners = (scanners == null) ? new LinkedList<Scanner>() : scanners;

		final DeviceScan scan = new DeviceScan(appContext);

		scan.reset();

		scan.addEnumerator(request);

		paths.add(request.getRootPath());

		for (Scanner scanner : scanners) {
			scan.addScanner(scanner);
		}

		for (ScanPolicy policy : policies) {
			scan.addPolicy(policy);
		}

		OasScanListener cl = new OasScanListener(appContext, this);

		// Sets listener first before starting scan.
		scan.setListener(cl);
		scan.startScan(paths);

		synchronized (this.scanTasks) {
			this.scanTasks.put(cl, new ScanTask(scannerType, request, scanners,
					scan));
		}

		notifyScanStart(scannerType, request.getPath()); // notify observers
	}

	/**
	 * Counts tracked scans under the scanTasks monitor; true while fewer than maxConcurrentScans.
	 */
	private boolean hasCapacity() {
		int size = 0;

		synchronized (this.scanTasks) {
			size = this.scanTasks.size();
			if (LogFacade.isLoggable("RealtimeScanMgrImpl", 3)) {
				LogFacade.debug("RealtimeScanMgrImpl",
						"mScanTaskMap size is: " + size);
			}
			return (size < maxConcurrentScans);
		}
	}

	/**
	 * Queued entries carry only the type and request; scanners and scan stay null because
	 * serveQueuedRequests restarts the request through startScan. The capacity check after queuing
	 * starts the head of the queue, which need not be this request.
	 */
	private void queueRequest(String scannerType, ContentEnumerator request) {
		LogFacade.debug("RealtimeScanMgrImpl", "queueOasRequest.");
		synchronized (this.queuedRequests) {
			queuedRequests.add(new ScanTask(scannerType, request, null, null));
		}

		if (hasCapacity()) {
			// we are under the concurrent scan limit, then execute this new
			// request immediately.
			serveQueuedRequests();
		}
		// Otherwise, the request will be run when some scan finishes.
	}

	/**
	 * Implements interface \ref RealtimeScanManager.reportClean. As for behavior, see
	 * specification of the interface.
	 * 
	 * @see RealtimeScanManager#reportClean
	 */
	@Override
	public void reportClean(ScanObj variant, int scanType) {
		// Every clean report goes to the ThreatManager; observers hear of it only if the path was
		// pending from a cloud scan, and that path is then removed.
		LogFacade.debug("RealtimeScanMgrImpl",
				"reportClean: report to threat manager.");
		ThreatManager.getInstance().reportClean(variant.getId(), scanType);

		if (this.pendingPaths.remove(variant.getPath())) {
			LogFacade.debug("RealtimeScanMgrImpl",
					"reportClean: notify observer.");

			notifyScanClean(variant, scanType); // notify observers.
		}
	}

	/**
	 * Implements interface \ref RealtimeScanManager.reportDetection. For
	 * behavior, see specification of the interface.
	 * 
	 * @see RealtimeScanManager#reportDetection
	 */
	@Override
	public void reportDetection(Threat threat) {
		// A threat the ThreatManager already contains is ignored. A new one is added, and if its
		// path was pending, observers get a detection result holding only this threat, with the
		// cloud weight read from the app context.
		if (!ThreatManager.getInstance().contains(threat)) {
			LogFacade.debug("RealtimeScanMgrImpl",
					"reportDetection: report to threat manager.");
			ThreatManager.getInstance().add(threat);

			String path = threat.getObjectPath();
			if (pendingPaths.remove(path)) {
				LogFacade.debug("RealtimeScanMgrImpl",
						"reportDetection: notify observer.");
				Threat[] restoredThreats = new Threat[] { threat };
				ScanObj sobj = new ThreatScanObj(appContext, path);

				this.notifyScanDetect(ScanResult2.create(sobj, restoredThreats,
                        CloudAppScanner.readCloudWeight(appContext)));
			}
		}
	}

	/**
	 * Implements interface RealtimeScanManager.addObserver. As for behavior,
	 * see specification of the interface.
	 * 
	 * @see RealtimeScanManager#addObserver
	 */
	@Override
	public void addObserver(RealtimeScanListener listener) {
		// Null listeners are ignored; duplicates are not checked.
		if (listener != null) {
			this.observers.add(listener);
		}
		// TODO: Careful, never add a observer that is already in observer list.
	}

	/**
	 * Implement interface \ref RealtimeScanManager.setScanConfigProvider. For behavior, see interface
	 * specification.
	 * 
	 * @see RealtimeScanManager#setScanConfigProvider
	 */
	@Override
	public void setScanConfigProvider(ScanConfigProvider listener) {
		this.listener = listener;
	}

	/**
	 * Implements interface RealtimeScanManager.scan. For behavior, see interface
	 * specification.
	 * 
	 * @see RealtimeScanManager#scan
	 */
	@Override
	public void scan(String scannerType, ContentEnumerator request) {
		if (LogFacade.isLoggable("RealtimeScanMgrImpl", 3)) {
			LogFacade.debug("RealtimeScanMgrImpl", "scan" + scannerType);
		}
		// Requests are dropped while the manager is inactive.
		if (!isActive())
			return;

		handleOasRequest(scannerType, request);
	}

	/**
	 * Implements interface RealtimeScanManager.removeObserver. For behavior, see interface
	 * specification.
	 * 
	 * @see RealtimeScanManager#removeObserver
	 */
	@Override
	public void removeObserver(RealtimeScanListener listener) {
		this.observers.remove(listener);
	}

	@Override
	protected void onRelease() {
		// TODO: Cancel outstanding scan requests, if any.
	}

	/**
	 * One instance per started scan; its identity is the scanTasks key for that scan.
	 */
	private static class OasScanListener implements
			com.zenrivio.dsf.scan.core.DeviceScan.ScanListener {
		private RealtimeScanMgrImpl owner = null;
		private Context appContext;

		public OasScanListener(Context context, RealtimeScanMgrImpl owner) {
			this.owner = owner;
			appContext = context.getApplicationContext();
		}

		@Override
		public void onDone(DeviceScan.DoneState state,
				final List<ScanResult2> result) {
			// handleScanFinish runs as a BackgroundExecutor task instead of inside onDone; state
			// is not used.
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					owner.handleScanFinish(OasScanListener.this, result);
				}
			});
		}

		@Override
		public void onObjectScanned(ScanObj obj, int state) {
			// The scan state is passed on as the type argument of onScanClean.
			owner.notifyScanClean(obj, state);
		}

		@Override
		public void onResult(ScanResult2 result) {
			owner.notifyScanDetect(result);
		}

		@Override
		public void onScannerEvent(final Scanner scanner, final ScanObj sobj) {
			// Only objects that carry a ScanOutcome under this extra key go to InfectionReporter,
			// with the constant 2 passed as given.
			final ScanOutcome outcome = (ScanOutcome) sobj
					.getExtra("McsObjectScanner.Detected.Obj");
			if (outcome != null) {
				InfectionReporter.reportDetection(
						appContext, scanner, outcome, 2);
			}
		}

		@Override
		public void onStarted() {
		}
	}

	/**
	 * Holds a started scan with its scanners and DeviceScan; in queuedRequests it holds only the
	 * type and request, with the other two null.
	 */
	private static class ScanTask {
		public final String scannerType;
		public final ContentEnumerator request;
		public final List<Scanner> entries;
		public final DeviceScan scan;

		public ScanTask(String scannerType, ContentEnumerator request,
				List<Scanner> scanners, DeviceScan scan) {
			this.scannerType = scannerType;
			this.request = request;
			this.entries = scanners;
			this.scan = scan;
		}
	}
};
