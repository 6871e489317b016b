/*
 * Runs a batch optimization on a background thread. start stores the chosen options and launches
 * OptimizeThread. The thread applies the semi_manual battery mode and re-checks its features, then
 * optionally kills processes and runs a storage clean scan, blocking until the scan's finish
 * callback. Progress reaches the per-call listener and the registered listeners through dispatch
 * methods posted to BackgroundExecutor. Afterwards the thread sends a wearable notification with
 * the remaining battery time, records the last optimize time in several stores, and sends an
 * analytics report. The running flag, options and itemRecord are shared between start, the worker
 * thread and the dispatch tasks.
 */
package com.zenrivio.so.batch;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.intel.android.logging.LogFacade;
import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.util.SnapshotList;
import com.zenrivio.batteryadvisor.estimate.TimeEstimator;
import com.zenrivio.batteryadvisor.newmode.Mode;
import com.zenrivio.batteryadvisor.newmode.ModeItem;
import com.zenrivio.batteryadvisor.newmode.ModeManager;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.storage.BaStorageAgent;
import com.zenrivio.batteryadvisor.switches.FeatureRegistry;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.cleaner.storage.CleanModel;
import com.zenrivio.cleaner.storage.ScanTask;
import com.zenrivio.remaintimelib.RemainTimeManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.sc.SecurityCenter;
import com.zenrivio.sc.StorageCleanManager;
import com.wearable.utils.WearableSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class BatchOptimizeManager {
	
	/**
	 * Created lazily; stays null until getInstance receives a non-null context.
	 */
	private static BatchOptimizeManager instance = null;

	private Context context = null;
	/**
	 * Set by the worker thread when a run begins and cleared when it ends; start and isRunning
	 * read it.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);
	/**
	 * Monitor for the cleaning flag: the worker waits on it while a storage scan runs, and the
	 * scan's finish callback clears the flag and notifies.
	 */
	private Object lock = new Object();
	private boolean cleaning = false;
	/**
	 * Maps each item key passed to dispatchItem to a string resource id for display.
	 */
	private Map<String, Integer> itemNames = new HashMap<String, Integer>();
	/**
	 * Dispatch iterates over getSnapshot() rather than over the list itself.
	 */
	private SnapshotList<OptimizeListener> listeners =
			new SnapshotList<OptimizeListener>();
	
	private OptimizeOptions options = null;
	private ItemRecord itemRecord = null;

	/**
	 * A first call with a null context returns null. Later calls ignore their context and return
	 * the existing instance, which keeps the application context of the first successful caller.
	 */
	public static synchronized BatchOptimizeManager getInstance(Context context) {
		if (instance == null) {
			if (context != null) {
				instance = new BatchOptimizeManager();
				instance.context = context.getApplicationContext();
			}
		}
		
		return instance;
	}
	
	private BatchOptimizeManager() {
		itemNames.put("bt", ResourceIds.string.ba_item_name_bt);
		itemNames.put("data", ResourceIds.string.ba_item_name_data);
		itemNames.put("sync", ResourceIds.string.ba_item_name_sync);
		itemNames.put("wifi", ResourceIds.string.ba_item_name_wifi);
		itemNames.put("vibrate", ResourceIds.string.ba_item_name_vibrate);
		itemNames.put("timeout", ResourceIds.string.ba_item_name_timeout);
		itemNames.put("brightness", ResourceIds.string.ba_item_name_brightness);
		itemNames.put("mc", ResourceIds.string.mc_item_name_memory);
		itemNames.put("sc", ResourceIds.string.sc_item_name_storage);
	}

	/**
	 * A null or empty item yields 0. Any other key is looked up among the nine keys registered in
	 * the constructor.
	 */
	public int getItemResId(String item) {
		return TextUtils.isEmpty(item) ? 0 : itemNames.get(item);
	}
	
	/**
	 * Null listeners are ignored, both here and in removeListener.
	 */
	public void addListener(OptimizeListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(OptimizeListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * 1. optimize with mode in BA;
	 * 2. kill process;
	 * 3. storage clean
	 * @param bOptimize
	 * @param bKill
	 * @param bClean
	 * @param listener
	 * @return true: successful, false: failed
	 */

	public boolean start(boolean bOptimize, boolean bKill, boolean bClean,
	    OptimizeListener listener) {
		boolean bReturnValue = false;

		do {
            // Returns false without changing options while a run holds the running flag.
            if (running.get()) {
                if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                    LogFacade.debug(TAG, "auto optimize already in progress.");
                }
                break;
            }
            
            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.debug(TAG, "auto optimize started.");
            }

            // Each call replaces options and itemRecord. The worker thread and the dispatch tasks
            // read these fields rather than a copy.
            options = new OptimizeOptions(bOptimize, bKill, bClean, listener);
            itemRecord = new ItemRecord(options);
            new OptimizeThread().start();
            bReturnValue = true;
        } while (false);
		
		return bReturnValue;
	}
	
	/**
	 * True only when RemainTimeManager reports power state 2; in that case the worker skips the
	 * mode step.
	 */
	private boolean isPowerSaving(Context context) {
		RemainTimeManager screenMgr = RemainTimeManager.getInstance(context);
		int juice = screenMgr.getPowerState();
		
		if (juice == 2) {
		    return true;
		}
		
		return false;
	}
	
	/**
	 * The loop re-checks cleaning after every wake-up. An interrupt is logged and the wait
	 * resumes, so only signalCleanDone ends it.
	 */
	private void waitWhileCleaning() {
		synchronized(lock) {
			while (cleaning) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					LogFacade.verbose(TAG, "", e);
				}
			}
		}
	}
	
	/**
	 * Called from the scan's onScanFinish. notifyAll wakes the worker blocked in
	 * waitWhileCleaning.
	 */
	private void signalCleanDone() {
		synchronized(lock) {
			cleaning = false;
			lock.notifyAll();
		}
	}
	
	private static final String TAG = "BatchOptimizeMgr";
	
	/**
	 * Performs one full run. It bails out at once if another run already holds the running flag.
	 */
	class OptimizeThread extends Thread {
		@Override
		public void run() {
			// avoid multiple threads running
			if (!running.compareAndSet(false, true))
				return;
			
			dispatchStart();
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.debug(TAG, "optimize started.");
            }
			
			// Starts with all counts at zero. Only selectedMode, initialMode, failedItems and
			// freed are filled in later.
			OptimizeResult result = new OptimizeResult(0, 0, 0);

			do {
                // With no options, every step is skipped, but the result is still dispatched and
                // the timestamps are still saved.
                if (options == null) {
                    break;
                }
                
                // A break here leaves only the mode step, so process killing and storage cleaning
                // still run when power saving is on or no mode is found.
                do {
                    if (!options.autoOptimize) {
                        break;
                    }

                    if (isPowerSaving(context)) {
                        break;
                    }
                    
                    ModeManager mgr = OptimizationManager.getInstance(context).getModeManager();
                    Mode mode = OptimizationManager.getInstance(context).getMode("semi_manual");
                    if (mode == null) {
                        break;
                    }
                    
                    // applyMode returns the mode that was active before, which the result keeps as
                    // initialMode.
                    Mode beforeMode = mgr.applyMode(mode, false);
                    result.selectedMode = mode;
                    result.initialMode = beforeMode;
                    List<ModeItem> beforeItems = mode.getItems();
                    
                    Map<String, Object> originalStatus = new HashMap<String, Object>();
                    // Saves each item's value for the time estimate and announces the item,
                    // pausing one second between items.
                    for (ModeItem i : beforeItems) {
                        originalStatus.put(i.name, i.value);
                        dispatchItem(i.name);
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            // no-op
                        }
                    }

                    // check the items up to five times, one second apart
                    List<String> failedItems = new ArrayList<String>();
                    List<ModeItem> items = result.selectedMode.getItems();
                    // Makes up to five passes, one second apart. Each pass re-applies every item
                    // not yet failed. An item whose apply returns false is recorded once and never
                    // retried, while an exception leaves it to be retried on the next pass.
                    // Example: with 3 items, one failing on pass 1, all five passes run because
                    // the count of 1 never reaches 3.
                    for (int i = 0; i < 5; i++) {
                        for (ModeItem item : items) {
                            if (!failedItems.contains(item.name)) {
                                try {
                                    boolean isSuccess = FeatureRegistry
                                            .getInstance(context).getFeature(item.name)
                                            .apply(item.value);
                                    if (!isSuccess) {
                                        failedItems.add(item.name);
                                    }
                                } catch (Exception e) {
                                    // no-op
                                }
                            }
                        }

                        // Stops early once every item has failed. An empty item list also stops
                        // after the first pass, since 0 equals 0.
                        if (failedItems.size() == items.size()) {
                            break;
                        }
                        
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            // no-op
                        }
                    }
                    result.failedItems = failedItems;

                    int iTotal = (int) TimeEstimator.getInstance(context).estimate(originalStatus);
                    // Integer division by 3,600,000 after the cast; for example, 7,200,000 becomes
                    // 2.
                    iTotal /= 1000 * 60 * 60;
                } while (false);
                
                // Memory status is refreshed after killing so later readers see the new usage;
                // "mc" is then announced.
                if (options.killProcesses) {
                    // kill process
                    ProcessKiller.getInstance(context).killAll();
                    ProcessKiller.getInstance(context).updateMemoryStatus();
                    dispatchItem("mc");
                }
                
                if (options.cleanStorage) {
                    // storage cleaner
                    StorageCleanManager.ScanListener sListener =
                    		new StorageCleanManager.ScanListener() {

						@Override
						public void onScanStart(ScanTask task) {
						    LogFacade.debug(TAG, "storage clean started.");
						}

						@Override
						public void onScanProgress(ScanTask task,
								CleanModel.FileStore store) {
							// no-op
						}

						@Override
						public void onScanFinish(ScanTask task) {
						    // Runs on the scan's callback thread. result is written here before
						    // signalCleanDone wakes the worker, so freed is set before the result
						    // is dispatched.
						    result.freed = task.getStats().freedSize;
						    signalCleanDone();
						    LogFacade.debug(TAG, "storage clean ended.");
						    if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
						    	LogFacade.debug(TAG, "Freed: " + task.getStats().freedSize);
						    }
						}
					}
                    ;
                    
                    // The flag must be set before the scan starts. Otherwise a finish callback
                    // arriving immediately would be overwritten and the worker would wait forever.
                    cleaning = true;
                    SecurityCenter.getInstance(context).getStorageCleanManager().addCleanListener(sListener);
                    SecurityCenter.getInstance(context).getStorageCleanManager().startCleanScan();
                    // "sc" is announced and the listener removed only after the finish callback
                    // has released the wait.
                    waitWhileCleaning();
                    dispatchItem("sc");
                    SecurityCenter.getInstance(context).getStorageCleanManager().removeCleanListener(sListener);
                }
            } while (false);

			// Pauses two seconds before announcing the result.
			try {
                Thread.sleep(2000);
            } catch (Exception e) {
                // no-op
            }
			
			// auto optimize ended
			dispatchResult(result);
			// Clears the flag so start can launch the next run.
			if (running.compareAndSet(true, false)) {
			    if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
		            LogFacade.debug(TAG, "optimize ended.");
		        }
			}
			
			sendNotification();
			// The timestamp is stored as a decimal string of epoch milliseconds under ba.cfg.
			BaStorageAgent.putString(context, "ba.cfg",
                    "so_last_batch_optimize", String.valueOf(System.currentTimeMillis()));

			// The same moment is also recorded in the memory clean data and in the optimize
			// history, and the history is then saved.
			com.zenrivio.mc.data.MemoryCleanData.setLastOptimizeTime(context, System.currentTimeMillis());
			com.zenrivio.batteryadvisor.history.OptimizeHistory.getInstance(context).setLastOptimizeTime(
                System.currentTimeMillis());
            com.zenrivio.batteryadvisor.history.OptimizeHistory.getInstance(context).save();
		}
	}
	
	/**
	 * The per-call listener is notified first, then each registered listener. options is read when
	 * the task runs, not when it is posted.
	 */
	private void dispatchStart() {
		final BatchOptimizeManager _this = this;
		BackgroundExecutor.execute(new Runnable() {

			@Override
			public void run() {
				if (options.listener != null) {
					options.listener.onStart(options);
				}
				
				if (listeners.size() > 0) {
					Iterator<OptimizeListener> iter = listeners.getSnapshot().iterator();
					while (iter.hasNext()) {
						OptimizeListener listener = iter.next();
						listener.onStart(_this.options);
					}
				}
			}
		});
		
	}
	
	/**
	 * The name is added to itemRecord on the executor thread, in the same task that notifies
	 * listeners.
	 */
	private void dispatchItem(final String name) {
		final BatchOptimizeManager _this = this;
		BackgroundExecutor.execute(new Runnable() {

			@Override
			public void run() {
				itemRecord.addCleanedItem(name);
				if (options.listener != null) {
					options.listener.onItem(options, name);
				}
				
				if (listeners.size() > 0) {
					Iterator<OptimizeListener> iter = listeners.getSnapshot().iterator();
					while (iter.hasNext()) {
						OptimizeListener listener = iter.next();
						listener.onItem(_this.options, name);
					}
				}
			}
		});
	}
	
	/**
	 * Listeners are notified on BackgroundExecutor, while reportOptimize runs immediately on the
	 * calling worker thread.
	 */
	private void dispatchResult(final OptimizeResult optimizeResult) {
		final BatchOptimizeManager _this = this;
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (options.listener != null) {
					options.listener.onFinish(_this.options, optimizeResult);
				}
				
				if (listeners.size() > 0) {
					Iterator<OptimizeListener> iter = listeners.getSnapshot().iterator();
					while (iter.hasNext()) {
						OptimizeListener listener = iter.next();
						listener.onFinish(_this.options, optimizeResult);
					}
				}
			}
		});

		reportOptimize();
	}
	
	/**
	 * Callbacks arrive on BackgroundExecutor threads, not on the worker thread, in the order
	 * start, items, finish.
	 */
	public interface OptimizeListener {
		/**
		 * interface to get optimize results.
		 */
		public void onStart(OptimizeOptions options);
		public void onItem(OptimizeOptions options, String itemName);
		public void onFinish(OptimizeOptions options, OptimizeResult result);
	}
	
	public boolean isRunning() {
		return running.get();
	}
	
	/**
	 * Collects the names announced through dispatchItem during one run, paired with that run's
	 * options.
	 */
	public class ItemRecord {
		public final OptimizeOptions options;
		private List<String> cleaned = new LinkedList<String>();

		public ItemRecord(OptimizeOptions options) {
			super();
			this.options = options;
		}

		public void addCleanedItem(final String item) {
			cleaned.add(item);
		}
	}
	
	/**
	 * Puts a data map at /notification/ holding action 5 and the formatted remaining battery time
	 * as its title.
	 */
	private void sendNotification() {
		WearableSender sender = WearableSender.getInstance();
		PutDataMapRequest request = PutDataMapRequest.create("/notification/");
		request.getDataMap().putInt("action", 5);
		request.getDataMap().putString("title", formatRemainingTime());
		sender.send(context, request);
		LogFacade.debug(TAG, "sending Data");
	}

	private String formatRemainingTime() {
	    long rt = RemainTimeManager.getInstance(context).getRemainingTime();
	    TimeFormatter formatter = new TimeFormatter(0L);
	    formatter.setTime(rt);
	    return formatter.format(context);
	}
	
	/**
	 * Only percent and memoryPercent are fixed at construction. The worker thread sets freed, the
	 * modes and failedItems as each step finishes.
	 */
	public class OptimizeResult {
		public final int percent;
		public long freed;
		public Mode selectedMode;
		public Mode initialMode;
		public final int memoryPercent;
		public List<String> failedItems;

		public OptimizeResult(final int percent, final int memoryPercent,
				final int freed) {
			super();
			this.percent = percent;
			this.memoryPercent = memoryPercent;
			this.freed = freed;
		}
	}
	
	/**
	 * Sends the report only when the reporter is available. Battery and memory percentages are
	 * rounded down to tens, so 87 becomes 80. Hours fold in days, so 1 day and 3 hours gives 27.
	 */
	private void reportOptimize() {
        ReportSink reporter = new ReportManagerDelegate(context);
        if (reporter.isAvailable()) {
            int percent = RemainTimeManager
                    .getInstance(context).getBatteryPercent();
            percent = (percent / 10) * 10;

            TimeFormatter tFormatter = new TimeFormatter(0L);
            tFormatter.setTime(RemainTimeManager
                    .getInstance(context).getRemainingTime());
            int hours = (int) (tFormatter.getDays() * 24L + tFormatter
                    .getHours());

            int memoryPercent = ProcessKiller.getInstance(context).getMemoryUsedPercent();
            memoryPercent = (memoryPercent / 10) * 10;

            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.debug(TAG,
                        "remaining percent: " + percent + ", hours: "
                                + hours + ", memoryPercent: "
                                + memoryPercent);
            }

            Report report = ReportBuilder
                    .createReport("event");
            report.put("event",
            		"performance_optimize");
            report.put("category", "Performance");
            report.put("action", "Optimize");
            report.put("feature", "Performance");
            report.put("screen",
                    "Performance - Main Screen");
            report.put("interactive", String.valueOf(true));
            report.put("desired", String.valueOf(true));
            report.put("userInitiated", String.valueOf(true));

            // The rounded battery percent, remaining hours and memory percent go into custom
            // dimensions 16, 17 and 18.
            report.put(
                    "&cd16",
                    String.valueOf(percent));
            report.put(
                    "&cd17",
                    String.valueOf(hours));
            report.put(
                    "&cd18",
                    String.valueOf(memoryPercent));

            reporter.report(report);
        }
    }
	
	/**
	 * Immutable choices for one run, plus the listener that receives only that run's callbacks
	 * alongside the registered ones.
	 */
	public class OptimizeOptions {
		public final boolean autoOptimize;
		public final boolean killProcesses;
		public final boolean cleanStorage;
		public final OptimizeListener listener;
		
		public OptimizeOptions(final boolean autoOptimize, final boolean killProcesses, final boolean cleanStorage,
				final OptimizeListener listener) {
			super();
			this.autoOptimize = autoOptimize;
			this.killProcesses = killProcesses;
			this.cleanStorage = cleanStorage;
			this.listener = listener;
		}
	}

}
