package com.zenrivio.datacollect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;
import com.zenrivio.datacollect.stats.StatsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the data gathered by Battery Change receiver, Unlock Time tracker and
 * Individual App tracking. Combines the collected stats and creates as single
 * JSON to send to the cloud.
 * 
 */
public class DataCollectionManager implements Storage.OnChangeListener {

	private static final String TAG = "DataCollectionManager";
	private static DataCollectionManager instance;
	private BatteryCollector batteryCollector;
	private SystemSnapshotCollector systemCollector;
	private UnlockTimeTracker unlockTracker;
	private ProcessUsageTracker processTracker;
	private boolean started = false;
	private Context context;
	private boolean running = false;
	private CollectConfig config;

	/**
	 * Private constructor to avoid creation from direct instantiation.
	 */
	private DataCollectionManager(Context context) {
		// context must be non-null. getInstance only constructs when it is.
		this.context = context.getApplicationContext();

		// Preferences for battery collection and report configuration
		Storage prefs = (Storage) new StorageManagerDelegate(this.context).getStorage("ba.cloud.collect");
		// The enable flag lives in "ba.cfg" and the thresholds in "ba.cloud.collect". Listening to
		// both applies changes while running.
		Storage configPrefs = (Storage) new StorageManagerDelegate(this.context).getStorage("ba.cfg");

		boolean enabled = configPrefs.getBoolean("enable_ba_cloud_report", true);
		int level = prefs.getInt("level_config", 3);
		int leastCount = prefs.getInt("least_count_config", 5);
		// 7200000 ms is 2 hours.
		long unlockWindow = prefs.getLong("unlock_interval", 7200000L);

		config = new CollectConfig(enabled, level, leastCount, unlockWindow);
		configPrefs.addListener(this);
		prefs.addListener(this);
	}

	/**
	 * Returns the instance of the class, after initializing if necessary.
	 * 
	 * @param context
	 *            Context to initialize the corresponding collectors.
	 * @return {@link DataCollectionManager}
	 */
	public static DataCollectionManager getInstance(Context context) {
		// Returns null if called with a null context before the first creation. Once created, the
		// context argument is ignored.
		if (instance == null && context != null) {
			synchronized (DataCollectionManager.class) {
				if (instance == null) {
					instance = new DataCollectionManager(context);
				}
			}
		}

		return instance;
	}

	private boolean isNetworkConnected(Context context) {
		boolean connected = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			connected = (info.getState() == NetworkInfo.State.CONNECTED);
		}
		return connected;
	}

	/**
	 * running records that start() was called. Collectors start only when config.enabled is true.
	 */
	public synchronized void start() {
		if (!running) {
			if (config != null && config.enabled) {
				// Start the collectors
				startCollectors();
			}

			running = true;
		}
	}

	@Override
	public void onChanged(Storage storage, String key) {
		if (!TextUtils.isEmpty(key)) {
			if (key.equals("enable_ba_cloud_report")) {
				if (config != null) {
					config.enabled = storage.getBoolean(key, config.enabled);

					// Starts or stops only when the new flag differs from the current running
					// state.
					if (config.enabled != running) {
						if (config.enabled) {
							start();
						} else {
							stop();
						}
					}
				}
			} else if (key.equals("level_config")) {
				if (config != null) {
					// Changed values are pushed only into collectors that already exist.
					// Later-created collectors read config in startCollectors.
					config.level = storage.getInt(key, 3);
					if (batteryCollector != null) {
						batteryCollector.setThreshold(config.level);
					}
				}
			} else if (key.equals("least_count_config")) {
				if (config != null) {
					config.leastCount = storage.getInt(key, 5);

					if (systemCollector != null)
						systemCollector.setThreshold(config.leastCount);
				}
			} else if (key.equals("unlock_interval")) {
				if (config != null) {
					config.unlockInterval = storage.getLong(key, 7200000L);

					if (unlockTracker != null)
						unlockTracker.setWindowMillis(config.unlockInterval);
				}
			}
		}
	}

	public synchronized void stop() {
		if (running) {
			stopCollectors();
			running = false;
		}
	}

	/**
	 * Collectors are created once and reused across stop and start. The started flag prevents
	 * registering listeners twice.
	 */
	public synchronized void startCollectors() {
		if (!started) {
			if (config.enabled) {
				if (systemCollector == null)
					systemCollector = new SystemSnapshotCollector(context);
				if (processTracker == null)
					processTracker = new ProcessUsageTracker(context);

				if (batteryCollector == null)
					batteryCollector = new BatteryCollector(context);

				if (unlockTracker == null)
					unlockTracker = new UnlockTimeTracker(context);

				// Register the snapshot collector with least-count threshold
				systemCollector.setThreshold(config.leastCount);
				// The listener is attached before onStart because registering for the sticky
				// battery broadcast delivers the current intent right away.
				batteryCollector.addListener(systemCollector);
				// Register the battery collector with the level threshold
				batteryCollector.setThreshold(config.level);
				// Start battery collection
				batteryCollector.onStart();

				// Setup and start unlock tracking
				unlockTracker.setWindowMillis(config.unlockInterval);
				// The listener is attached before tracking starts so no early event is missed.
				unlockTracker.addListener(processTracker);
				unlockTracker.onStart();

				started = true;
			}
		}
	}

	public synchronized void stopCollectors() {
		if (started) {
			// Collectors are only detached and stopped, not discarded, so startCollectors can
			// reuse them.
			batteryCollector.removeListener(systemCollector);
			batteryCollector.onStop();

			unlockTracker.removeListener(processTracker);
			unlockTracker.onStop();

			started = false;
		}
	}

	/**
	 * Build the JSON Data for cloud communication.
	 * 
	 * <pre>
	 * JSON Structure
	 * {
	 * 		"hdr" : {
	 * 			"tsm" : &lt;time stamp&gt;,
	 * 			"app" : [ ... ],
	 * 			"vsn" : "1.1"
	 * 		},
	 * 
	 * 		"dev" : { ... },
	 * 
	 * 		"evt" : [ ... ],
	 * 
	 * 		"bss" : [ ... ]
	 * }
	 * </pre>
	 * 
	 * @return JSON Data in above format, or null if no report is ready.
	 */
	public JSONObject buildReport() {
		JSONObject object = null;

		// A report needs started collectors, a connected network, enough stored snapshots and an
		// enabled process tracker. Otherwise it returns null.
		if (started && isNetworkConnected(context)) {
			if (systemCollector != null && systemCollector.shouldCollect() && processTracker != null && processTracker.isEnabled()) {
				JSONObject report = new JSONObject();

				// Get the stored stats
				StatsStore store = null;
				try {
					store = new StatsStore(context);
				} catch (Exception e) {
					if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
						LogFacade.verbose(TAG, "", e);
					}
				}

				if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
					LogFacade.debug(TAG, "utils = " + store);
				}

				if (store != null) {
					try {
						JSONObject device = store.getDeviceInfo(context);
						if (device == null) {
							LogFacade.debug(TAG, "device = null");
						} else {
							report.put("dev", device);
							
							// Get the individual system snapshots
							JSONArray apps = null;
							JSONArray snapshots = null;
							JSONObject snapshotJson = systemCollector.buildSnapshot();
							if (snapshotJson != null) {
								apps = snapshotJson.getJSONArray("app");
								snapshots = snapshotJson.getJSONArray("bss");
							}
							
							if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
								LogFacade.debug(TAG, "snapshots.length() = " + snapshots.length());
							}

							// The snapshot count is checked again against the actual "bss" array,
							// since leastCount may have changed since shouldCollect ran.
							if (snapshots.length() >= config.leastCount) {
								// Get the app usage details and total time spent using each app
								JSONArray events = null;
								JSONObject eventJson = processTracker.buildEventJson();
								if (eventJson != null) {
									events = eventJson.getJSONArray("evt");
								}

								// Prepare the header
								JSONObject header = new JSONObject();
								header.put("tsm", store.getTsm());
								header.put("app", apps);
								// The header version is fixed at "1.1", matching the structure
								// documented above.
								header.put("vsn", "1.1");
								report.put("hdr", header);

								// Prepare the footer
								report.put("evt", events);
								report.put("bss", snapshots);
								object = report;
							}
						}
					} catch (JSONException e) {
						if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
							LogFacade.verbose(TAG, "", e);
						}
					}
				}
			}
		} else {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "Report ignored, Network = " + isNetworkConnected(context) + " mIsStarted = " + started);
			}
		}

		return object;
	}

	/**
	 * Failures are only logged. Callers cannot tell whether the stats were cleared.
	 */
	public void clearStats() {
		try {
			(new StatsStore(context)).clear();
		} catch (Exception e) {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.verbose(TAG, "", e);
			}
		}
	}
}
