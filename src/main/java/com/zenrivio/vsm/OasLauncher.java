/*
 * Runs the on-access scans as one process-wide object. start builds a fresh set of scanners,
 * switches each on or off from settings, and subscribes to configuration changes and to a
 * permission observer. Foreground scanners and one background scanner sit in separate lists, but
 * the same isScanEnabled rule enables both. Configuration callbacks re-run that rule, and
 * permission updates bring the message scan back up through refreshScan. stop removes the
 * subscriptions and disables the scanners, and the started flag makes a repeated start or stop do
 * nothing.
 */
package com.zenrivio.vsm;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.zenrivio.dsf.scan.impl.CloudAppScanner;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.vsm.config.ConfigManager2;
import com.zenrivio.vsm.core.scan.BaseScanner;
import com.zenrivio.vsm.core.scan.OasAppInstallScan;
import com.zenrivio.vsm.core.scan.OasAppScan;
import com.zenrivio.vsm.core.scan.OasFileScan;
import com.zenrivio.vsm.core.scan.OasMessageScan;
import com.zenrivio.vsm.core.scan.OasScanBase;
import com.zenrivio.vsm.core.scan.OasScanOptions;
import com.zenrivio.vsm.core.scan.OnBootScanner;
import com.zenrivio.vsm.core.scan.OnInsertScanner;
import com.zenrivio.vsm.core.scan.PackageScanner;
import com.zenrivio.vsm.core.threat.ConfigParser;
import com.zenrivio.vsm.sdk.RealtimeScanManager;
import com.zenrivio.vsm.sdk.SdkRegistry;
import com.zenrivio.vsm.storage.SettingsStorage;
import com.zenrivio.vsmandroid.AppPreInstallAlert;

import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class OasLauncher implements ConfigManager2.ConfigListener {
	private static final String TAG = "VSMOasLauncher";

	/**
	 * Guards creation of the single instance in getInstance.
	 */
	private static Object sLock = new Object();
	private static OasLauncher sInstance = null;

	private Context context = null;
	private List<BaseScanner> scanners = new LinkedList<BaseScanner>();
	private List<OasScanBase> backgroundScanners = new LinkedList<OasScanBase>();
	private RealtimeScanManager realtimeScanMgr = null;
	private ConfigManager2 config = null;
	private boolean started = false;
	/**
	 * Holds the last ScanAction setting, read at start and updated from onConfigChanged; it stays
	 * 0 until start runs.
	 */
	private int scanAction = 0;
	private MessageObserver messageObserver = new MessageObserver();

	/**
	 * Called by PermissionUtils after start registers it; asks refreshScan to enable the message
	 * scan if it is not running, without disabling it first.
	 */
	private class MessageObserver implements Observer {
		@Override
		public void update(Observable obs, Object obj) {
			refreshScan("OasScanMsg", false);
		}
	};

	/**
	 * Keeps the application context, so the singleton does not hold the activity or service it was
	 * created from.
	 */
	private OasLauncher(Context ctx) {
		context = ctx.getApplicationContext();
		config = ConfigManager2.getInstance(context);
		realtimeScanMgr = (RealtimeScanManager) SdkRegistry.getInstance(context)
				.getManager("sdk:RealtimeScanMgr");
	}

	/**
	 * Creates the instance on the first call. A null context on that first call returns null and
	 * creates nothing, and later calls ignore the argument.
	 */
	public static OasLauncher getInstance(Context ctx) {
		synchronized (sLock) {
			if (sInstance == null) {
				if (ctx == null) {
					return null;
				}
				sInstance = new OasLauncher(ctx);
			}
			return sInstance;
		}
	}

	/**
	 * Returns false for any name not listed here, and for every name while the global switch is
	 * off. The global, package and message switches default to on, while file scan defaults to off
	 * and also needs isFileScanAvailable.
	 */
	private boolean isScanEnabled(String scanName) {
		boolean result = false;

		// First check if global OAS switch is on or not
		if (ConfigManager2.getInstance(context).getBoolean(
				"SETTINGS",
				"OasSwitch", true)) {
			if (scanName.equals("OasScanApp")) {
				result = config.getBoolean("SETTINGS",
						"PackageScan", true);
			}else if (scanName.equals("OasScanAppPreInstall")) {
				result = config.getBoolean("SETTINGS",
						"PackageScan", true);
			} else if (scanName.equals("OasScanMsg")) {
				result = config.getBoolean("SETTINGS",
						"MessageScan", true);
			} else if (scanName.equals("OasScanInsertion")) {
				result = SettingsStorage.getBoolean(context, "enable_removeable_devices_on_mount_profile", false);
			}else if(scanName.equals("OasScanBoot")){
				result = SettingsStorage.getBoolean(context, "enable_removeable_devices_on_mount_profile", false);
			} else if (scanName.equals("OasScanFile")) {
				result = config.isFileScanAvailable() && config.getBoolean("SETTINGS",
						"FilesScan", false);
			}
		}
		
				
		return result;
	}

	/**
	 * Rebuilds both lists from scratch, so a second call replaces the earlier scanner objects
	 * instead of adding to them. The single OasScanOptions object is shared by the boot, insertion
	 * and install scanners.
	 */
	private void createScanners() {
		LogFacade.debug(TAG, "loadOasScan.");

		scanners.clear();
		backgroundScanners.clear();

    boolean isCleanEnabled = SettingsStorage.getBoolean(context, "enable_mcs_clean_detection",
        false);
    boolean isSilentEnabled = SettingsStorage.getBoolean(context, "enable_mcs_silent_detection",
        true);
    OasScanOptions scanOptions = new OasScanOptions();
    scanOptions.enabled = isCleanEnabled;
    scanOptions.verbose = isSilentEnabled;
		scanners.add(new PackageScanner(context, realtimeScanMgr));
		scanners.add(new OasMessageScan(context, realtimeScanMgr));
		scanners.add(new OnBootScanner(context, realtimeScanMgr, scanOptions));
		scanners.add(new OnInsertScanner(context, realtimeScanMgr, scanOptions));

		// Default watch list used when no path setting is stored; ConfigParser turns the JSON into
		// the configuration that OasFileScan takes.
		String defPath  = "{\"values\":[{\"path\":\"/sdcard\",\"isWatched\":true}]}";
		String watchPathInfo = SettingsStorage.getString(context, "oas_file_scan_watch_path",defPath );
		int interval = SettingsStorage.getInt(context, "oas_file_scan_ss_interval",3000 );
		int threshold = SettingsStorage.getInt(context, "oas_file_scan_ss_threshold", 300);

		scanners.add(new OasFileScan(context, realtimeScanMgr, 
				ConfigParser.parseConfig(watchPathInfo), interval, threshold));

    scanners.add(new OasAppInstallScan(context, realtimeScanMgr, new AppPreInstallAlert.PreInstallNotifier(context), scanOptions));

		// The background app scan gets the weight stored for the cloud scanner.
		int weight = CloudAppScanner.readCloudWeight(context);
		backgroundScanners.add(new OasAppScan(context, weight, realtimeScanMgr));
	}

	/**
	 * Re-checks every scanner on each call, so a changed setting is applied by calling this again.
	 */
	private void enableScans() {
		LogFacade.debug(TAG, "checkAndEnable.");

		for (BaseScanner scanner : scanners) {
			if (this.isScanEnabled(scanner.getScanName())) {
				scanner.enable();
			} else {
				scanner.disable();
			}
		}

		for (OasScanBase scanner : backgroundScanners) {
			if (this.isScanEnabled(scanner.getScanName())) {
				scanner.enable();
			} else {
				scanner.disable();
			}
		}
	}

	private void disableScans() {
		LogFacade.debug(TAG, "disableAllOasScan.");

		for (BaseScanner scanner : scanners) {
			scanner.disable();
		}

		for (OasScanBase scanner : backgroundScanners) {
			scanner.disable();
		}
	}

	public void start() {
		if (!started) {
			LogFacade.debug(TAG, "start.");

			// create and enable the on-access scans.
			createScanners();
			enableScans();

			// Read after the scanners are enabled; nothing in this method passes it to them.
			scanAction = ConfigManager2.getInstance(context).getInt(
					"SETTINGS",
					"ScanAction", 0);

			if (LogFacade.isLoggable(TAG, 3)) {
				LogFacade.debug(TAG, "start oas launcher, mScanAction: "
						+ scanAction);
			}

			// Registration comes after the scanners exist, so configuration callbacks from this
			// start always find filled lists.
			ConfigManager2.getInstance(context).registerListener(this);

			started = true;

			PermissionUtils.registerObserver(messageObserver);
		}
	}

	@Override
	public void onConfigChanged(String key, String value) {
		// Read here with a default of off; the per-scan switch changes below take effect only
		// while it reads on.
		boolean oas_switch = ConfigManager2.getInstance(context).getBoolean(
				"SETTINGS",
				"OasSwitch", false);
		
		if (key.equals("OasSwitch")) {
			if (LogFacade.isLoggable(TAG, 3)) {
				LogFacade.debug(TAG, key + " config changed to: " + value);
			}

			if (oas_switch) {
				enableScans();
			} else {
				disableScans();
			}
		} else if (key.equals("PackageScan")
				|| key.equals("MessageScan") || key.equals("FilesScan")) {
			if (oas_switch)
				enableScans();
		} else if (key.equals("ScanAction")) {
			if (value != null) {
				if (LogFacade.isLoggable(TAG, 3)) {
					LogFacade.debug(TAG, key + " config changed to: " + value);
				}

				// A value that is not a number is logged and the previous scanAction is kept.
				try {
					scanAction = Integer.parseInt(value);
				} catch (Exception e) {
					LogFacade.verbose(TAG, "Parse scan action exception. ",
							e);
				}
			}
		}
	}

    /**
     * Searches only the foreground list, so background scanner names never match. With needReopen
     * the scanner is disabled and then enabled again; otherwise it is enabled only if not already
     * started. The settings switches are not consulted here.
     */
    public void refreshScan(final String scanName, boolean needReopen) {
        synchronized (scanners) {
            for (BaseScanner scanner : scanners) {
                if (scanName.equals(scanner.getScanName())) {
                    if (needReopen) {
                        scanner.disable();
                    }
                    if (!scanner.isStarted()) {
                        scanner.enable();
                    }
                }
            }
        }
    }

	public void stop() {
		if (started) {
			LogFacade.debug(TAG, "stop.");

			ConfigManager2.getInstance(context).unregisterListener(this);

			// disable all scans and drop the scanner list
			disableScans();
			// Only the foreground list is cleared; a later start calls createScanners, which
			// rebuilds both lists.
			scanners.clear();
			started = false;

			PermissionUtils.unregisterObserver(messageObserver);
		}
	}
}
