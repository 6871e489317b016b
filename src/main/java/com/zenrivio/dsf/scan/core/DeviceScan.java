/*
 * Runs a device-wide scan: content enumerators produce ScanObj items by type, and a background
 * control thread hands each item to the scanners registered for that type through a ScanPolicy.
 * Scanner callbacks then report results, errors and timings back. Three atomic counters track
 * outstanding work: pendingObjects for non-local async scans, activeScans for local async scans
 * and referenceScans for non-async scans; pendingObjects also throttles enumeration between a high
 * and a low water mark. Configuration is accepted only while STOPPED. startScan resets the
 * counters, stamps a new sequence number and starts the thread, which parks until the counters
 * drain and then reports the DoneState and merged results to listeners.
 */
package com.zenrivio.dsf.scan.core;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import com.intel.android.util.SnapshotList;
import com.intel.android.logging.LogFacade;
import com.zenrivio.dsf.common.ContentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DeviceScan {
	/**
	 * Final outcome handed to onDone; startScan resets it to UNDONE, and the scan thread sets
	 * ABORTED or FINISHED.
	 */
	public enum DoneState {
		UNDONE, FINISHED, TIMEDOUT, ABORTED
	};

	/**
	 * Listeners are called on a snapshot of the listener list; onStarted and onDone come from the
	 * scan thread, the other three from scanner callbacks on whatever thread the scanner uses.
	 */
	public interface ScanListener {
		public void onStarted();

		public void onObjectScanned(ScanObj obj, int scannerId);

		public void onResult(ScanResult2 result);

		public void onScannerEvent(Scanner scanner, ScanObj obj);

		public void onDone(DoneState state, List<ScanResult2> detected);
	}

	/**
	 * Lifecycle: startScan moves STOPPED to SCANNING, the thread moves to PARKING once enumeration
	 * ends and back to STOPPED at the end, abortScan sets ABORTING, and shouldAbort blocks while
	 * PAUSED.
	 */
	private static enum ScanState {
		STOPPED, SCANNING, PAUSED, PARKING, ABORTING
	};

	/**
	 * Static, so sequence numbers also differ between DeviceScan instances; objects are stamped
	 * with it so callbacks for objects of an older scan can be recognised and dropped.
	 */
	private static final AtomicInteger sequenceCounter = new AtomicInteger(0);

	private final List<ContentEnumerator> enumerators = new LinkedList<ContentEnumerator>();
	private final List<Scanner> scanners = new LinkedList<Scanner>();
	private final Map<String, ScanPolicy> scanPolicies = new HashMap<String, ScanPolicy>();
	// maybe I should use one policy for each type of objects?
	private ScanPolicy defaultPolicy = new DefaultScanPolicy();
	private final Context appContext;
	private final SnapshotList<ScanListener> listeners = new SnapshotList<ScanListener>();
	private ScanState state = ScanState.STOPPED;
	private DoneState doneState = DoneState.UNDONE;
	private final Scanner.ScannerCallback scannerCallback = new ScannerCallbackImpl();
	/**
	 * Counts allocated local async scans only; non-local async scans are counted in pendingObjects
	 * instead.
	 */
	private final AtomicInteger activeScans = new AtomicInteger(0); // active
																	// scans of
																	// all
																	// objects
	private final AtomicInteger pendingObjects = new AtomicInteger(0);
	/**
	 * Counts allocated non-async scans; waitForReferenceScans waits for it to reach zero after
	 * enumeration.
	 */
	private final AtomicInteger referenceScans = new AtomicInteger(0);
	/**
	 * Enumeration blocks once pendingObjects exceeds highWaterMark (64), and a finishing scan
	 * wakes it only when the count drops below lowWaterMark (20), so the thread resumes with
	 * headroom instead of waking on every completion.
	 */
	private int lowWaterMark = 20;
	private int highWaterMark = 64; // how about 24?
	/**
	 * Largest getLoad() seen among non-async scanners of the enumerated types, used in seconds as
	 * the upper bound on waiting for reference scans; abortScan zeroes it.
	 */
	private int referenceTimeoutSec = 0;
	/**
	 * Merged result per object, written only by onScanFinished while it holds this map's monitor;
	 * run copies it under the same monitor.
	 */
	private final Map<ScanObj, ScanResult2> results = new HashMap<ScanObj, ScanResult2>();
	private Integer scanSeqNum = 0;
	private ScanStatistics statistics = null;
	private final Object stateLock = new Object();
	/**
	 * Total milliseconds spent inside listener callbacks for clean and threat notifications,
	 * logged when the scan ends.
	 */
	private long cleanNotifyMillis = 0;
	private long threatNotifyMillis = 0;
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Only the application context is kept; it is used to reach the power service.
	 */
	public DeviceScan(Context ctxt) {
		appContext = ctxt.getApplicationContext();
	}

	/**
	 * Policies are registered under their getName() but looked up by content type, so a policy
	 * applies only when its name equals the type string; otherwise defaultPolicy is used.
	 */
	private ScanPolicy getPolicyFor(String type) {
		ScanPolicy res = scanPolicies.get(type);
		return (res == null ? defaultPolicy : res);
	}

	private void notifyDone(DoneState state, List<ScanResult2> detected) {
		for (ScanListener cb : listeners.getSnapshot())
			cb.onDone(state, detected);
	}

	/**
	 * The second argument passed here is the scanner id; the time covers all listeners and is
	 * added to cleanNotifyMillis.
	 */
	private void notifyScanned(ScanObj obj, int count) {
		long now = System.currentTimeMillis();
		for (ScanListener cb : listeners.getSnapshot())
			cb.onObjectScanned(obj, count);
		cleanNotifyMillis += (System.currentTimeMillis() - now);
	}

	private void notifyResult(ScanResult2 result) {
		long now = System.currentTimeMillis();
		for (ScanListener cb : listeners.getSnapshot())
			cb.onResult(result);
		threatNotifyMillis += (System.currentTimeMillis() - now);
	}

	private void notifyScannerObject(Scanner scanner, ScanObj obj) {
		for (ScanListener cb : listeners.getSnapshot())
			cb.onScannerEvent(scanner, obj);
	}

	/**
	 * Returns a fresh list of the scanners whose content types include the type, skipping scanners
	 * with a null type list, so the caller can sort it and remove entries freely.
	 */
	private List<Scanner> getScannersFor(String type) {
		List<Scanner> res = new LinkedList<Scanner>();
		for (Scanner s : scanners) {
			List<String> types = s.getContentTypes();
			if (types != null && types.contains(type))
				res.add(s);
		}
		return res;
	}

	private void notifyStarted() {
		for (ScanListener cb : listeners.getSnapshot())
			cb.onStarted();
	}

	/**
	 * Loops while over the high mark and still SCANNING. The count is rechecked under the
	 * pendingObjects monitor because wakeWaiters notifies under the same monitor, so a notify
	 * cannot slip between the check and the wait. abortScan leaves SCANNING and calls wakeWaiters,
	 * which ends the loop; an interrupt just re-evaluates the condition.
	 */
	private void awaitPending() {
		while (pendingObjects.get() > highWaterMark
				&& state == ScanState.SCANNING) {
			long t1 = System.currentTimeMillis();
			// let callbacks operate first, especially if they are asynchronous
			synchronized (pendingObjects) {
				try {
					if (pendingObjects.get() > highWaterMark)
						pendingObjects.wait();
				} catch (InterruptedException e) {
					// ignore errors
				}
			}
			long t2 = System.currentTimeMillis();
			long delta = (t2 - t1);
			if (LogFacade.isLoggable("DeviceScan", 3))
				LogFacade.debug("DeviceScan", "Waited " + delta
						+ " ms for pending scans");
		}
	}

	/**
	 * notifyAll requires owning the monitor, hence the synchronized block.
	 */
	private void wakeWaiters() {
		synchronized (pendingObjects) {
			pendingObjects.notifyAll();
		}
	}
	/**
	 * A partial wake lock keeps the CPU running during the scan; the null check prevents stacking
	 * a second lock. Any exception leaves wakeLock null, and the scan continues without one.
	 */
	private void acquireWakeLock() {
		try {
			if(appContext != null && wakeLock == null) {
				final PowerManager pm = (PowerManager)appContext.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DeviceScan" + scanSeqNum);
				if(wakeLock != null) {
					wakeLock.acquire();
					LogFacade.info("DeviceScan", "wakelock acquired");
				} 
			} 
		} catch (Exception e) {
			wakeLock = null;
		}		
	}
	/**
	 * The field is always cleared, even when the lock was not held, so the next scan acquires a
	 * new lock.
	 */
	private void releaseWakeLock() {
		try {
			if(wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
				LogFacade.info("DeviceScan", "wakelock released");
			} else {
				LogFacade.info("DeviceScan", "wakelock failed to release");
			}
		} catch (Exception e) {

		}
		wakeLock = null;		
	}
	/**
	 * Control thread for one scan; startScan creates a new instance for each scan.
	 */
	private class ScanThread extends Thread {
		private final List<ContentEnumerator> pendingEnumerators = new LinkedList<ContentEnumerator>();

		/**
		 * Builds the enumerator order: for each non-null type in list order, the enumerators of
		 * that type in registration order. An enumerator without a type is expanded against the
		 * whole type list once for every non-null entry, so with types a and b its expansion is
		 * added twice.
		 */
		public ScanThread(final List<String> scannedTypeList) {
			super("DeviceScan Ctrl");
			for (String type : scannedTypeList) {
				if(type == null)
					// skip null entries in the type list
					continue;
				for (ContentEnumerator e : enumerators) {
					final String et = e.getType();
					if (et == null) {
						pendingEnumerators.addAll(EnumeratorExpander.expand(e,
								scannedTypeList));
						if (LogFacade.isLoggable("DeviceScan:ScanThread",
								5))
							LogFacade
									.warn("DeviceScan:ScanThread",
											"Enumerator ["
													+ e.getName()
													+ "] does not specify a type. Performance penalty applied!");
					} else if (et.equals(type)) {
						pendingEnumerators.add(e);
					}
				}
			}
			// Runs in the constructor, on the startScan caller's thread before start(), so
			// getProgress already sees the new statistics when startScan returns.
			statistics = new ScanStatistics(pendingEnumerators);
		}

		/**
		 * Runs one enumerator: local scanners first get a pass over a ReferenceEnumerator wrapping
		 * it, then the remaining scanners get a second pass, with throttling applied only in the
		 * second pass.
		 */
		private void scanEnumerator(ContentEnumerator e) {
			final String type = e.getType();
			// determine scanners.
			e.reset();
			if (!e.hasMore()) {
				statistics.onEnumeratorDone(e);
				return;
			}
			// Without a matching scanner the enumerator is marked done and skipped, so its weight
			// still counts as complete in getFraction.
			final List<Scanner> workingScanners = getScannersFor(type);
			if (workingScanners.size() == 0) {
				if (LogFacade.isLoggable("DeviceScan:ScanThread",
						5))
					LogFacade.warn("DeviceScan:ScanThread",
							"No scanner registered for " + type);
				statistics.onEnumeratorDone(e);
				return;
			}
			for (Scanner s : workingScanners)
				s.open();
			// order scanners by priority
			Collections.sort(workingScanners, new Comparator<Scanner>() {
				@Override
				public int compare(Scanner s0, Scanner s1) {
					return s0.getPriority() - s1.getPriority();
				}

			});
			// separate the local ones (preserves relative ordering)
			List<Scanner> localScanners = new LinkedList<Scanner>();
			// Removing through the iterator moves local scanners out while keeping both lists in
			// sorted order.
			for (Iterator<Scanner> it = workingScanners.iterator(); it
					.hasNext();) {
				Scanner s = it.next();
				// getLoad is read for every scanner, but only non-async ones raise the reference
				// timeout.
				int timeout = s.getLoad();
				if (s.isLocal()) {
					it.remove();
					localScanners.add(s);
				}
				// update reference timeout
				if (!s.isAsync() && timeout > referenceTimeoutSec)
					referenceTimeoutSec = timeout;
			}
			// the local scanners are seperated from the other scanners
			// and run first over a reference enumerator.
			final ContentEnumerator enumer;
			if (!localScanners.isEmpty()) {
				enumer = new ReferenceEnumerator(e);
				// Local pass: allocations go to localScanners only and add to activeScans, not
				// pendingObjects, so this loop never blocks on the water marks.
				while (enumer.hasMore() && !shouldAbort()) {
					ScanObj obj = enumer.next();
					AtomicInteger pendingScans = null;
					// Each object is stamped under its own monitor with the scan sequence number,
					// a new per-object pending counter and the source enumerator, which the
					// callbacks and onItemFinished read back.
					synchronized (obj) {
						obj.setAttribute("DeviceScan.SeqNum", scanSeqNum);
						obj.setAttribute("DeviceScan.PendingScans", new AtomicInteger(0));
						obj.setAttribute("DeviceScan.ByEnumerator", e);
						pendingScans = (AtomicInteger) obj
								.getAttribute("DeviceScan.PendingScans");
					}
					final ScanPolicy.ScanAllocation alloc = getPolicyFor(type)
							.allocate(localScanners, obj);
					pendingScans.addAndGet(alloc.activeCount);
					activeScans.addAndGet(alloc.activeCount);
					referenceScans.addAndGet(alloc.referenceCount);
					statistics.onObjectStarted(obj, alloc.referenceCount
							+ alloc.activeCount);
				}
				// flush and switch
				for (Scanner s : localScanners)
					s.flush();
				// After flushing the local scanners, the reference enumerator is reset so the same
				// objects are walked again for the remaining scanners.
				enumer.reset();
			} else {
				enumer = e;
			}
			// scan with the remaining scanners
			for (; enumer.hasMore() && !shouldAbort();) {
				ScanObj obj = enumer.next();
				AtomicInteger pendingScans = null;
				synchronized (obj) {
					obj.setAttribute("DeviceScan.SeqNum", scanSeqNum);
					obj.setAttribute("DeviceScan.PendingScans", new AtomicInteger(0));
					obj.setAttribute("DeviceScan.ByEnumerator", e);
					pendingScans = (AtomicInteger) obj
							.getAttribute("DeviceScan.PendingScans");
				}
				ScanPolicy.ScanAllocation alloc = getPolicyFor(type).allocate(
						workingScanners, obj);
				pendingScans.addAndGet(alloc.activeCount);
				referenceScans.addAndGet(alloc.referenceCount);
				statistics.onObjectStarted(obj, alloc.activeCount
						+ alloc.referenceCount);
				// Example: if this allocation raises pendingObjects from 63 to 65, the scanners
				// are flushed so queued work gets processed, and the thread then blocks in
				// awaitPending until the count falls below 20.
				final int pcv = pendingObjects.addAndGet(alloc.activeCount);
				if (pcv > highWaterMark) {
					for (Scanner s : workingScanners)
						s.flush();
					awaitPending();
				}
			}
			// close scanners
			for (Scanner w : workingScanners) {
				w.flush();
				w.close();
			}

		}

		/**
		 * While PAUSED, blocks on stateLock and rechecks after each wakeup or interrupt; reports
		 * true only for ABORTING.
		 */
		private boolean shouldAbort() {
			while (state == ScanState.PAUSED) {
				synchronized (stateLock) {
					try {
						if (state == ScanState.PAUSED)
							stateLock.wait();
					} catch (InterruptedException ex) {
					}
				}
			}
			return state == ScanState.ABORTING;
		}

		/**
		 * Moves to PARKING unless already aborting, and assumes ABORTED until proven otherwise.
		 * FINISHED is set only when, after a wait, pendingObjects and activeScans are both zero.
		 * The loop also ends when the state leaves PARKING, for example through abortScan.
		 */
		private void waitForParking() {
			synchronized (stateLock) {
				if (state != ScanState.ABORTING)
					state = ScanState.PARKING;
			}
			// assume it will abort
			doneState = DoneState.ABORTED;
			while (true) {
				// notify may happen before we wait(), so use shorter timeout
				synchronized (stateLock) {
					if (state != ScanState.PARKING)
						break;
					try {
						stateLock.wait(1000);
						if (pendingObjects.get() == 0 && activeScans.get() == 0) {
							doneState = DoneState.FINISHED;
							LogFacade.info("DeviceScan:ScanThread",
									"Scan finished successfully");
							break;
						}
					} catch (InterruptedException ex) {
						// ignore
					}
				}
			}
		}

		/**
		 * Waits up to referenceTimeoutSec in 200 ms steps while still PARKING. Example: a timeout
		 * of 30 s gives C = 30000, so up to 150 waits. Any scans still outstanding afterwards are
		 * aborted on every scanner.
		 */
		private void waitForReferenceScans() {
			// let user know something
			statistics.setStatus("", null);
			// Although the device scan is finished, the reference scanner
			// may be still working. So we must wait for the reference scanner
			// to finish, up to the reference timeout.
			if (referenceScans.get() > 0) {
				// wait for reference scans to complete
				final int C = referenceTimeoutSec * 1000;
				int t = 0;
				while (t < C && referenceScans.get() > 0) {
					if (state == ScanState.PARKING) {
						// user hasn't aborted the scan, so wait
						synchronized (this) {
							try {
								// t grows by 200 per wait whether the wait times out or is woken,
								// so the bound is counted in nominal milliseconds.
								wait(200);
								t += 200;
								// Animated status: t=200 gives ndot 2, i.e. four dots; t=2000
								// gives (20 % 20) = 0, so the pattern cycles every 2 s.
								final int ndot = (t / 100) % 20;
								String dots = "";
								for (int i = 0; i < ndot; ++i)
									dots += "..";
								statistics.setStatus(dots, null);
							} catch (InterruptedException e) {
								// ignore errors
							}
							continue;
						}
					} else if (state == ScanState.ABORTING) {
						// if the user aborts the scan, mark done state
						doneState = DoneState.ABORTED;
					}
					break;
				}
				// abort the scans if scanners not finish in time
				if (referenceScans.get() > 0) {
					for (Scanner scanner : scanners)
						scanner.abort();
				}
				if (referenceScans.get() > 0) {
					if (LogFacade.isLoggable("DeviceScan:ScanThread",
							5)) {
						LogFacade.warn("DeviceScan:ScanThread",
								"Reference scans did not finish, "
										+ referenceScans.get() + " undone");
					}
				} else
					LogFacade.info("DeviceScan:ScanThread",
							"Reference scans finished");
			} else {
				LogFacade.info("DeviceScan:ScanThread",
						"No need to wait for reference scans");
			}
		}

		/**
		 * Only logs when the thread object is collected.
		 */
		@Override
		public void finalize() {
			LogFacade.warn("DeviceScan:ScanThread", "garbage collected");
		}

		/**
		 * Order matters: enumerators run one after another with an abort check after each; then
		 * the thread parks until async work drains, waits for reference scans, and finally
		 * reports.
		 */
		@Override
		public void run() {
			LogFacade.info("DeviceScan:ScanThread", "Thread started");			
			acquireWakeLock();
			notifyStarted();
			for (ContentEnumerator e : pendingEnumerators) {
				e.start();
				scanEnumerator(e);
				e.stop();
				if (shouldAbort())
					break;
			}
			// wait for parking
			waitForParking();
			waitForReferenceScans();
			// cleanup
			state = ScanState.STOPPED;
			statistics.markFinished();
			// Example: 125000 ms gives tsec 125, logged as 2m5s.
			long tsec = statistics.getElapsedTime() / 1000;
			if (LogFacade.isLoggable("DeviceScan:ScanThread",
					4)) {
				LogFacade.info("DeviceScan:ScanThread",
						"Device Scan finished in " + (tsec / 60) + "m"
								+ (tsec % 60) + "s");
				LogFacade.info(
						"DeviceScan:ScanThread",
						"Time used in clean notifications : "
								+ String.format("%.2f",
										(float) cleanNotifyMillis / 1000f));
				LogFacade.info(
						"DeviceScan:ScanThread",
						"Time used in threat notifications: "
								+ String.format("%.2f",
										(float) threatNotifyMillis / 1000f));
			}
			// The results are copied while holding the results monitor so no callback can modify
			// them mid-copy; listeners' onDone also runs while that monitor is held.
			synchronized (results) {
				notifyDone(doneState, new LinkedList<ScanResult2>(results
						.values()));
			}
			releaseWakeLock();
			LogFacade.info("DeviceScan:ScanThread", "Thread terminated");
		}

	};

	/**
	 * Progress counters for one scan. The per-type maps are keyed by the pending enumerators'
	 * types at construction, so lookups for any other type return null and are skipped.
	 */
	private class ScanStatistics {
		private final long startTime;
		private long endTime = 0;
		private final AtomicLong scannedObjects = new AtomicLong(0);
		private final AtomicLong resultCount = new AtomicLong(0);
		private final AtomicLong errorCount = new AtomicLong(0);
		private final AtomicLong finishedCount = new AtomicLong(0);
		private final AtomicLong scanTimeMillis = new AtomicLong(0);

		private final AtomicLong pendingItems = new AtomicLong(0);
		private final AtomicLong pendingBytes = new AtomicLong(0);

		private final Map<String, AtomicLong> finishedByType = new HashMap<String, AtomicLong>();
		private final Map<String, AtomicLong> timeByType = new HashMap<String, AtomicLong>();
		private final Map<String, AtomicLong> pendingByType = new HashMap<String, AtomicLong>();
		private final Map<String, AtomicLong> pendingBytesByType = new HashMap<String, AtomicLong>();
		private final Map<ContentEnumerator, Float> progressByEnumerator;

		private String currentId = "";
		private String currentName = "";
		private String currentStatus = "";
		private String currentPackage = "";

		public ScanStatistics(List<ContentEnumerator> enumerators) {
			progressByEnumerator = new HashMap<ContentEnumerator, Float>(
					enumerators.size());
			for (ContentEnumerator e : enumerators) {
				progressByEnumerator.put(e, 0F);
				finishedByType.put(e.getType(), new AtomicLong(0));
				timeByType.put(e.getType(), new AtomicLong(0));
				pendingByType.put(e.getType(), new AtomicLong(0));
				pendingBytesByType.put(e.getType(), new AtomicLong(0));
			}
			// elapsedRealtime is monotonic and includes deep sleep, so elapsed time is unaffected
			// by wall-clock changes.
			startTime = SystemClock.elapsedRealtime();
		}

		private void recordAppPackage(ScanObj obj) {
			if (ContentType.APP.getTypeString().equals(obj.getType()))
				currentPackage = obj.getPackageName();
		}

		public void markFinished() {
			endTime = SystemClock.elapsedRealtime();
		}

		/**
		 * Progress per enumerator only moves forward, taking the highest progress attribute seen.
		 * ByEnumerator is removed, so a later finish for the same object no longer updates
		 * progress.
		 */
		public void onItemFinished(ScanObj obj) {
			finishedCount.incrementAndGet();
			final AtomicLong l = finishedByType.get(obj.getType());
			if (l != null)
				l.incrementAndGet();
			else
				LogFacade.warn("DeviceScan.Statistics",
						"Logical error, itemFinished but was not belonged");
			// update item by item progress
			final Float prog = (Float) obj
					.getAttribute("DeviceContentEnumerator.Progress");
			final ContentEnumerator enumer = (ContentEnumerator) obj
					.getAttribute("DeviceScan.ByEnumerator");
			obj.removeAttribute("DeviceScan.ByEnumerator");
			if (prog != null && enumer != null) {
				final Float oldProg = progressByEnumerator.get(enumer);
				if (oldProg != null && prog > oldProg)
					progressByEnumerator.put(enumer, prog);
			}
		}

		/**
		 * Adds the number of scans allocated, not objects; for example, 2 active plus 1 reference
		 * scan adds 3.
		 */
		public void onObjectStarted(ScanObj obj, int nScans) {
			currentId = obj.getType();
			currentName = obj.getDisplayName();
			currentStatus = null;
			recordAppPackage(obj);
			scannedObjects.addAndGet(nScans);
		}

		public void onError(ScanObj obj, String error) {
			errorCount.incrementAndGet();
		}

		public void onObjectTimed(ScanObj obj, String name, long millis) {
			currentId = obj.getType();
			currentName = obj.getDisplayName();
			currentStatus = name;
			recordAppPackage(obj);
			scanTimeMillis.addAndGet(millis);
			// update times by type
			final AtomicLong al = timeByType.get(obj.getType());
			if (al != null)
				al.addAndGet(millis);
		}

		public void onEnumeratorDone(ContentEnumerator e) {
			progressByEnumerator.put(e, 1F);
		}

		public void onResultAdded(ScanResult2 result) {
			resultCount.incrementAndGet();
		}

		public void setStatus(String name, String obj) {
			currentName = name;
			currentStatus = obj;
		}

		/**
		 * Measures up to now until markFinished has run. The second branch covers an end time not
		 * above the start time.
		 */
		public long getElapsedTime() {
			final long endt = (endTime == 0 ? SystemClock.elapsedRealtime()
					: endTime);
			return (endt > startTime ? endt - startTime : endt
					+ (Long.MAX_VALUE - startTime));
		}

		/**
		 * Weighted mean of per-enumerator progress. Example: weights 3 and 1 with progress 0.5 and
		 * 1 give (1.5 + 1) / 4 = 0.625.
		 */
		public float getFraction() {
			if (endTime != 0)
				return 1.0f;
			// estimate progress based on weight
			float totalWeight = 0, totalProgress = 0;
			for (ContentEnumerator e : progressByEnumerator.keySet()) {
				final float w = e.getWeight();
				totalWeight += w;
				totalProgress += w * progressByEnumerator.get(e);
			}
			return totalProgress / totalWeight;
		}

		/**
		 * Pending counts are rebuilt from the current results on every call: everything is zeroed
		 * first, then each result adds 1 item and its data length to the totals and to its type.
		 * Any exception makes the snapshot null.
		 */
		public ScanProgress snapshot() {
			try {

				pendingItems.set(0L);
				pendingBytes.set(0L);
				for (AtomicLong pt : pendingByType.values())
					pt.set(0L);
				for (AtomicLong pt : pendingBytesByType.values())
					pt.set(0L);
				// compute data size and item pending
				// safen up loop with copies
				for (ScanResult2 result : new ArrayList<ScanResult2>(
						results.values())) {
					pendingItems.incrementAndGet();
					pendingBytes.addAndGet(result.getData().length);
					String type = result.getType();
					AtomicLong al = pendingByType.get(type);
					if (al != null)
						al.incrementAndGet();
					al = pendingBytesByType.get(type);
					if (al != null)
						al.addAndGet(result.getData().length);
				}

				return new ScanProgress(
						currentId,
						currentName,
						currentStatus,
						currentPackage,
						getFraction(),
						getElapsedTime(),
						// it is possible at this point that the last scan
						// has finished, but the scan thread has not updated
						// what it thinks is the real state. So also check
						// directly that pending objects == 0 && active scans
						// == 0
						(DeviceScan.this.state == ScanState.PARKING
								&& pendingObjects.get() == 0 && activeScans
									.get() == 0), scannedObjects.get(),
						resultCount.get(), errorCount.get(),
						finishedCount.get(), scanTimeMillis.get(),
						pendingItems.get(), pendingBytes.get(), finishedByType,
						timeByType, pendingByType, pendingBytesByType);
			} catch (Exception ex) {
				return null;
			}
		}
	}

	/**
	 * One shared instance is set as the callback on every added scanner.
	 */
	private class ScannerCallbackImpl implements Scanner.ScannerCallback {

		@Override
		public void onObjectAccepted(Scanner scanner, ScanObj obj) {
			notifyScannerObject(scanner, obj);
		}

		/**
		 * Synchronized on this instance, so completions from several scanner threads are handled
		 * one at a time. Callbacks after STOPPED, or for objects stamped by another scan, are
		 * ignored before any counter changes.
		 */
		@Override
		public synchronized void onScanFinished(Scanner scanner, ScanObj obj,
				ScanResult2 result, boolean error) {
			if (obj == null)
				throw new IllegalArgumentException();
			if (state == ScanState.STOPPED)
				return;
			// validate object
			final Integer scanSeq = (Integer) obj.getAttribute("DeviceScan.SeqNum");
			if (scanSeq == null
					|| scanSeq.intValue() != scanSeqNum.intValue()) {
				if (LogFacade.isLoggable("DeviceScan:ScanCB",
						4))
					LogFacade.info(
							"DeviceScan:ScanCB",
							"Scanner (" + scanner.getName()
									+ ") finished for object (" + obj.getDisplayName()
									+ ") that I do not own.");
				// ignore object results if the object is not owned by me.
				return;
			}
			synchronized (results) {
				// check state
				synchronized (stateLock) {
					if (state == ScanState.PARKING) {
						// in case the scan thread may not up to date yet.
						stateLock.notifyAll();
					}
				}
				// update statistics here
				statistics.onResultAdded(result);
				// decrement pending scans of the object
				if (scanner.isAsync()) {
					if (scanner.isLocal())
						// local scans are serial, so do not decrement global
						// counters
						activeScans.decrementAndGet();
					else {
						final int psc = pendingObjects.decrementAndGet();
						// wake waiters when a slot becomes free to work on
						if (psc < lowWaterMark)
							wakeWaiters();
					}
				} else {
					referenceScans.decrementAndGet();
				}
				// update object pending count
				boolean objectFinished = true;
				// Only async finishes decrement the object's counter. A missing counter counts as
				// finished.
				synchronized (obj) {
					final AtomicInteger objPendingScans = (AtomicInteger) obj
							.getAttribute("DeviceScan.PendingScans");
					if (objPendingScans != null) {
						if (scanner.isAsync())
							objPendingScans.decrementAndGet();
						objectFinished = (objPendingScans.get() == 0);
					}
				}
				if (objectFinished && scanner.isAsync() && !scanner.isLocal()) {
					// do not update statistics for locals
					statistics.onItemFinished(obj);
				}
				// filter results
				if (error) {
					if (result == null || result.getData() == null) {
						// no threat data in the result
						obj.markScanned(scanner.getId());
					}
					// The policy for the object's type combines the previous entry, which is
					// removed first, with the new result. Non-null output is stored and reported
					// through onResult; null leaves the object out of results and reports
					// onObjectScanned with the scanner id.
					final ScanResult2 merged = getPolicyFor(obj.getType())
							.merge(results.remove(obj), result);
					if (merged != null) {
						results.put(obj, merged);
						if (LogFacade.isLoggable("DeviceScan:ScanCB",
								5))
							LogFacade.warn("DeviceScan:ScanCB", "["
									+ scanner.getName() + "] " + obj.getDisplayName()
									+ " : threat detected");
						notifyResult(merged);
					} else {
						if (result != null && LogFacade.isLoggable("DeviceScan:ScanCB",
								5))
							LogFacade.warn(
									"DeviceScan:ScanCB",
									"["
											+ scanner.getName()
											+ "] "
											+ obj.getDisplayName()
											+ " : threat detected, but ignored by scan policy");
						notifyScanned(obj, scanner.getId());
					}
				}
			}
		}

		@Override
		public void onScanError(Scanner scanner, ScanObj obj, String error) {
			if (LogFacade.isLoggable("DeviceScan:ScanCB", 6))
				LogFacade.error("DeviceScan:ScanCB",
						"[" + scanner.getName() + "] "
								+ (obj != null ? obj.getDisplayName() : "Unknown Object")
								+ " : error " + error);
			if (state == ScanState.STOPPED)
				return;
			// validate object
			if (obj != null) {
				// an object is present, so update statistics
				final Integer scanSeq = (Integer) obj.getAttribute("DeviceScan.SeqNum");
				if (scanSeq == null
						|| scanSeq.intValue() != scanSeqNum.intValue()) {
					if (LogFacade.isLoggable("DeviceScan:ScanCB",
							4))
						LogFacade.info(
								"DeviceScan:ScanCB",
								"Scanner ("
										+ scanner.getName()
										+ ") finished for object ("
										+ obj.getDisplayName()
										+ ") that I do not own.");
					// ignore object results if the object is not owned by me.
					return;
				}
			}
			statistics.onError(obj, error);
		}

		/**
		 * Records timing only for objects stamped by the current scan.
		 */
		@Override
		public void onScanTimed(Scanner scanner, ScanObj obj, String name,
				long millis) {
			if (state == ScanState.STOPPED)
				return;
			// validate object
			final Integer scanSeq = (Integer) obj.getAttribute("DeviceScan.SeqNum");
			if (scanSeq == null
					|| scanSeq.intValue() != scanSeqNum.intValue()) {
				if (LogFacade.isLoggable("DeviceScan:ScanCB",
						4))
					LogFacade.info(
							"DeviceScan:ScanCB",
							"Scanner (" + scanner.getName()
									+ ") finished for object (" + obj.getDisplayName()
									+ ") that I do not own.");
				// ignore object results if the object is not owned by me.
				return;
			}
			statistics.onObjectTimed(obj, name, millis);
		}
	}

	/**
	 * Like the other configuration methods, it is refused unless STOPPED; state is read here
	 * without stateLock.
	 */
	public synchronized void clearEnumerators() {
		if (state != ScanState.STOPPED) {
			LogFacade.warn("DeviceScan",
					"Cannot remove content enumerator while scanning");
			return;
		}
		enumerators.clear();
	}

	public void addListener(ScanListener listener) {
		listeners.add(listener);
	}

	public synchronized void addEnumerator(ContentEnumerator e) {
		if (e == null)
			return;
		if (state != ScanState.STOPPED) {
			LogFacade.warn("DeviceScan",
					"Cannot add content enumerator while scanning");
			return;
		}
		enumerators.add(e);
	}

	/**
	 * Wires the shared callback so this scanner reports into the current scan's counters.
	 */
	public synchronized void addScanner(Scanner s) {
		if (s == null)
			return;
		if (state != ScanState.STOPPED) {
			LogFacade.warn("DeviceScan", "Cannot add scanner while scanning");
			return;
		}
		scanners.add(s);
		s.setCallback(scannerCallback);
	}

	/**
	 * A policy with the same name replaces the earlier one.
	 */
	public synchronized void addPolicy(ScanPolicy p) {
		if (p == null)
			return;
		if (state != ScanState.STOPPED) {
			LogFacade.warn("DeviceScan",
					"Cannot add scan policy while scanning");
			return;
		}
		scanPolicies.put(p.getName(), p);
	}

	/**
	 * Returns false unless STOPPED, including while a previous thread is still finishing.
	 * Counters, results and timeouts are reset before the thread starts so the new scan starts
	 * from zero.
	 */
	public synchronized boolean startScan(final List<String> typeList) {
		synchronized (stateLock) {
			if (state == ScanState.STOPPED) {
				scanSeqNum = sequenceCounter.incrementAndGet();
				// now we can start the scan
				if (LogFacade.isLoggable("DeviceScan", 4))
					LogFacade.info("DeviceScan", "Scanning with "
							+ enumerators.size() + " enumerators, "
							+ scanners.size() + " scanners, "
							+ scanPolicies.size() + " scan policies");
				results.clear();
				pendingObjects.set(0);
				activeScans.set(0);
				referenceScans.set(0);
				referenceTimeoutSec = 0;
				doneState = DoneState.UNDONE;
				cleanNotifyMillis = 0;
				threatNotifyMillis = 0;
				new ScanThread(typeList).start();
				state = ScanState.SCANNING;
				return true;
			}
			return false;
		}
	}

	/**
	 * Callbacks are detached before removal, so removed scanners no longer report into this
	 * object.
	 */
	public synchronized void clearScanners() {
		if (state != ScanState.STOPPED) {
			LogFacade.warn("DeviceScan", "Cannot remove scanner while scanning");
			return;
		}
		for (Iterator<Scanner> it = scanners.iterator(); it.hasNext();) {
			Scanner s = it.next();
			s.setCallback(null);
			it.remove();
		}
	}

	public void removeListener(ScanListener listener) {
		listeners.remove(listener);
	}

	public synchronized void clearPolicies() {
		if (state != ScanState.STOPPED) {
			LogFacade.warn("DeviceScan",
					"Cannot remove scan policy while scanning");
			return;
		}
		scanPolicies.clear();
	}

	/**
	 * Each part is individually refused while a scan is running.
	 */
	public synchronized void clearAll() {
		clearEnumerators();
		clearScanners();
		clearPolicies();
	}

	/**
	 * Null until the first scan starts; after a scan, the last statistics stay readable.
	 */
	public ScanProgress getProgress() {
		return (statistics == null ? null : statistics.snapshot());
	}

	/**
	 * Works only in a running state. It aborts scanners, zeroes the reference timeout so the final
	 * wait is skipped, and wakes both the water-mark waiter and the stateLock waiters so the
	 * thread can see ABORTING.
	 */
	public synchronized void abortScan() {
		synchronized (stateLock) {
			if (state == ScanState.SCANNING || state == ScanState.PAUSED
					|| state == ScanState.PARKING) {
				LogFacade.warn("DeviceScan", "abort device scan");
				// abort the ongoing scans
				for (Scanner s : scanners)
					s.abort();
				// give the scan thread a chance to notice and terminate
				referenceTimeoutSec = 0;
				state = ScanState.ABORTING;
				wakeWaiters();
				stateLock.notifyAll();
			}
		}
	}

	/**
	 * Only logs when the instance is collected.
	 */
	@Override
	public void finalize() {
		LogFacade.warn("DeviceScan", "garbage collected");
	}

}
