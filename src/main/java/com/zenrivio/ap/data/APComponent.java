/*
 * Ties the app-privacy feature to the license and locale state. onCreate registers this object as
 * a license listener and a locale observer, then calls onStateChanged. onStateChanged acts only
 * when the licensed feature flag changes. Turning on runs initialize, which pushes scan and action
 * servers, enhanced scan, locale, country and action report settings into AppPrivacyCallback, then
 * runs the one-time legacy migration. Turning off cancels the new-app notification and disables
 * the callback. featureEnabled is shared with the background task started by onLocaleChanged.
 */
package com.zenrivio.ap.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.attributes.Attributes;
import com.intel.android.attributes.AttributesManagerDelegate;
import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.AppPrivacy.config.PrivacyConfig;
import com.zenrivio.AppPrivacy.config.PrivacyConfigManager;
import com.zenrivio.AppPrivacy.core.AppPrivacyCallback;
import com.zenrivio.ap.accessibility.AccessibilityHelper;
import com.zenrivio.ap.managers.AppNotificationManager;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.managers.AppPrivacyPrefs;
import com.zenrivio.cloudscan.scan.CloudScanSettings.ServerConfig;
import com.zenrivio.component.ComponentAction;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.notificationtray.NotificationStore;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.schedule.ScheduleHelper;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.utils.LocaleChangeObserver;
import com.zenrivio.utils.LocaleChangedManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class APComponent implements ComponentAction, LicenseObserver,
		LocaleChangeObserver {
	private final Context appContext;
	/**
	 * Last feature state seen by onStateChanged; it starts false, so the first call acts only if
	 * the feature is enabled.
	 */
	private boolean featureEnabled = false;

	public APComponent(Context context, AttributeSet attrs) {
		appContext = context.getApplicationContext();
	}

	/**
	 * Enables the callback and initializes the manager before any setting is pushed;
	 * onStateChanged calls this only when the feature switches on.
	 */
	private void initialize() {
		AppPrivacyCallback callback = AppPrivacyCallback
				.getInstance(appContext);
		callback.setEnabled(true);
		AppPrivacyManager manager = AppPrivacyManager
				.getInstance(appContext);
		manager.init();

		setScanServer();
		setActionServer();
		applyEnhanceScan();
		applyLocale();
		setCountry();
		applyActionReport();
	}

	/**
	 * Reads enableActionReport from the cloudscan attributes, treating a missing value as true;
	 * with no context or resources it changes nothing.
	 */
	private void applyActionReport() {
		if (appContext == null || appContext.getResources() == null) {
			return;
		}

		AttributesManagerDelegate delegate = new AttributesManagerDelegate(
				appContext);
		Attributes attr = delegate
				.getAttributes("com.zenrivio.cloudscan");
		if (attr.getBoolean("enableActionReport", true)) {
			AppPrivacyCallback.getInstance(appContext).enableActionReport();
		} else {
			AppPrivacyCallback.getInstance(appContext).disableActionReport();
		}
	}

	/**
	 * Same pattern as applyActionReport, for the enhanceScanAPI attribute, which also defaults to
	 * true.
	 */
	private void applyEnhanceScan() {
		if (appContext == null || appContext.getResources() == null) {
			return;
		}

		AttributesManagerDelegate delegate = new AttributesManagerDelegate(
				appContext);
		Attributes attr = delegate
				.getAttributes("com.zenrivio.cloudscan");
		if (attr.getBoolean("enhanceScanAPI", true)) {
			AppPrivacyCallback.getInstance(appContext).enableEnhanceScan();
		} else {
			AppPrivacyCallback.getInstance(appContext).disableEnhanceScan();
		}
	}

	/**
	 * Url and key come from the "com.zenrivio.cloudscan" attributes. The built-in values are used
	 * only when an attribute is absent.
	 */
	private void setScanServer() {
		AttributesManagerDelegate delegate = new AttributesManagerDelegate(
				appContext);
		Attributes attr = delegate
				.getAttributes("com.zenrivio.cloudscan");
		String serverUrl = attr.getString("serverUrl",
				"https://appcloud.vendor.example/aa");

		String serverKey = attr.getString("serverKey",
				"YOUR_SCAN_SERVER_KEY");
		// A fresh ServerConfig is built on each call; the key goes into its macKey field.
		ServerConfig config = new ServerConfig();
		config.url = serverUrl;
		config.macKey = serverKey;

		AppPrivacyCallback.getInstance(appContext).setScanServer(config);
	}

	/**
	 * Same as setScanServer, but reads actionServerUrl and actionServerKey and hands the result to
	 * setActionServer.
	 */
	private void setActionServer() {
		AttributesManagerDelegate delegate = new AttributesManagerDelegate(
				appContext);
		Attributes attr = delegate
				.getAttributes("com.zenrivio.cloudscan");
		String serverUrl = attr.getString("actionServerUrl",
				"https://appcloud.vendor.example/ac");

		String serverKey = attr.getString("actionServerKey",
				"YOUR_ACTION_SERVER_KEY");

		ServerConfig config = new ServerConfig();
		config.url = serverUrl;
		config.macKey = serverKey;

		AppPrivacyCallback.getInstance(appContext).setActionServer(config);
	}

	private void setCountry() {
		AppPrivacyCallback.getInstance(appContext).setCountry(
				CommonPhoneUtils.getAffId(appContext));
	}

	/**
	 * Uses the device default locale unless FORCE_LANG_AND_BRANDING is set and the stored app
	 * locale has the form language-country.
	 */
	private void applyLocale() {
		Locale appLocale = Locale.getDefault();
		ConfigManager configManager = ConfigManager.getInstance(appContext);
		if (configManager
				.getBooleanConfig(ConfigManager.Configuration.FORCE_LANG_AND_BRANDING)) {
			String lc = configManager.getAppLocale();
			if (lc != null) {
				int pos = lc.indexOf('-');
				// Rejects a missing dash, a leading dash or a trailing dash: "fr-CA" has pos 2 and
				// gives Locale("fr", "CA"); "fr", "-CA" and "fr-" all keep the default.
				if (!(pos == -1 || pos == 0 || pos >= lc.length() - 1)) {
					String language = lc.substring(0, pos);
					String country = lc.substring(pos + 1);
					if (language.length() != 0) {
						appLocale = new Locale(language, country);
					}
				}
			}
		}
		AppPrivacyCallback.getInstance(appContext).setLocale(appLocale);
	}

	/**
	 * Runs once, guarded by the callback's migration flag. Neither step throws past its caller, so
	 * the flag is set even when there was nothing to migrate.
	 */
	private void migrateLegacyData() {
		AppPrivacyCallback cb = AppPrivacyCallback.getInstance(appContext);
		if (cb == null || cb.isMigrationDone())
			return;

		migratePrivacyDb();
		migratePreferences();

		cb.setMigrationDone(true);
	}

	/**
	 * Copies showSettingsReminder from the legacy privacydb table aasetting into AppPrivacyPrefs,
	 * defaulting to true. It returns at once when no such database file exists.
	 */
	private void migratePrivacyDb() {
		boolean showReminder = true;
		SQLiteDatabase db = null;
		Cursor c = null;
		File dbFile = appContext.getDatabasePath("privacydb");
		if (dbFile == null || !dbFile.exists())
			return;

		try {
			db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READONLY);
			c = db.query("aasetting", null, "settingname = ?",
					new String[] { "showSettingsReminder" }, null, null, null);
			String value = null;
			// Column 1 holds the value; Boolean.parseBoolean gives false for anything other than
			// "true" in any letter case.
			if (c.moveToFirst() && !c.isNull(1)) {
				value = c.getString(1);
			}
			if (value != null)
				showReminder = Boolean.parseBoolean(value);
			if (LogFacade.isLoggable("APComponent", Log.DEBUG))
				LogFacade.debug("APComponent", "showReminder = "
						+ showReminder);
		} catch (Exception e) {
			LogFacade.warn("APComponent", "", e);
		} finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();

			// The legacy database is removed and the reminder is stored even when the read failed,
			// in which case the default true is written.
			appContext.deleteDatabase("privacydb");

			AppPrivacyPrefs prefs = AppPrivacyPrefs
					.getInstance(appContext);
			if (prefs != null) {
				prefs.setShowReminder(showReminder);
			}
		}
	}

	/**
	 * Moves the realtime-scan flag and the interval from the default shared preferences into
	 * PrivacyConfigManager, unless it already reports isUpgradedAa. It then deletes the old keys.
	 */
	private void migratePreferences() {
		PrivacyConfigManager configManager = PrivacyConfigManager
				.getInstance(appContext);
		if (configManager == null)
			return;

		if (configManager.isUpgradedAa()) {
			return;
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		boolean oas = prefs.getBoolean("aa_settings_realtimescan", true);
		if (LogFacade.isLoggable("APComponent", Log.DEBUG))
			LogFacade.debug("APComponent", "oas = " + oas);

		String ossStr = prefs.getString("aa_settings_urldata_interval", "24");
		if (LogFacade.isLoggable("APComponent", Log.DEBUG))
			LogFacade.debug("APComponent", "ossStr = " + ossStr);

		int interval = 24;
		try {
			// A value that does not parse, such as "abc", leaves the interval at 24 and is only
			// logged.
			interval = Integer.parseInt(ossStr);
		} catch (Exception e) {
			LogFacade.warn("APComponent", "", e);
		}

		int startWeekDay = randomWeekDay();
		int startTime = randomStartTime();
		// interval is in hours: a day maps to repeat 1, a week to repeat 2
		int repeat;
		// 0, and any unlisted value such as 12, also give repeat 1.
		switch (interval) {
		case 0:
		case 24:
			repeat = 1;
			break;
		case 168:
			repeat = 2;
			break;
		default:
			repeat = 1;
			break;
		}

		PrivacyConfig ossConfig = new PrivacyConfig(repeat, startWeekDay,
				startTime);
		if (LogFacade.isLoggable("APComponent", Log.DEBUG))
			LogFacade.debug("APComponent", "ossConfig = " + ossConfig);

		configManager.setOasEnabled(oas);
		configManager.updateConfig(ossConfig);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("aa_settings_urldata_interval");
		editor.remove("aa_settings_realtimescan");
		editor.commit();
	}

	/**
	 * Returns a value from 1 to 7, using a generator seeded with the current time in milliseconds.
	 */
	private int randomWeekDay() {
		Random r = new Random(Calendar.getInstance().getTimeInMillis());
		int day = r.nextInt(7) + 1;
		if (LogFacade.isLoggable("APComponent", Log.DEBUG))
			LogFacade.debug("APComponent", "Random week day = " + day);
		return day;
	}

	/**
	 * Offsets the start hour by a random amount: startHour * 3600 plus a value from 0 to range *
	 * 3600 - 2. With startHour 2 and range 3, the result lies from 7200 to 17998. range must be at
	 * least 1, or nextInt gets a non-positive bound and throws.
	 */
	private int randomStartTime() {
		Resources res = appContext.getResources();
		Random r = new Random(Calendar.getInstance().getTimeInMillis());
		int range = res.getInteger(ResourceIds.integer.ap_oss_random_range);
		int startHour = res.getInteger(ResourceIds.integer.ap_oss_start_hour);
		int startTime = startHour * 3600 + r.nextInt(range * 3600 - 1);
		if (LogFacade.isLoggable("APComponent", Log.DEBUG)) {
			LogFacade.debug("APComponent", "start hour = " + startHour);
			LogFacade.debug("APComponent", "randomTime = " + startTime);
		}

		AttributesManagerDelegate manager = new AttributesManagerDelegate(appContext);
		Attributes attr = manager.getAttributes("com.zenrivio.ap");
		// Only when the "com.zenrivio.ap" attributes exist and set strictRandomTime is the time
		// passed through ScheduleHelper.toStrictRandomTime.
		if (attr != null && attr.getBoolean("strictRandomTime", false)) {
			startTime = ScheduleHelper.toStrictRandomTime(startTime);
		}

		return startTime;
	}

	/**
	 * Registers for license and locale events, then evaluates the current state once, so that an
	 * already enabled license initializes the feature at creation.
	 */
	@Override
	public void onCreate() {
		LicenseManagerDelegate licenseManager = new LicenseManagerDelegate(appContext);
		licenseManager.addListener(this);
		// register the observer
		LocaleChangedManager.getInstance(appContext).addObserver(this);
		onStateChanged();
		// initialize the accessibility helper
		AccessibilityHelper.initialize(appContext);
	}

	/**
	 * Clears the manager's data and the shared AP config storage item.
	 */
	@Override
	public void clearUserData() {
		LogFacade.debug("APComponent", "clearUserData()");
		AppPrivacyManager.getInstance(appContext).clearData2();

		AppConfigStorage.clear(appContext);
	}

	/**
	 * Called from onCreate and on license changes. The initial-scan flag is synced on every call,
	 * but initialization, migration and disabling happen only on a change of the feature flag.
	 */
	@Override
	public void onStateChanged() {

		AppPrivacyManager.getInstance(appContext).setInitialScanEnabled(StateManager.getInstance(appContext).isApInitialScanEnabled());
		LogFacade.debug("APComponent", "onLicenseChanged");
		LicenseManagerDelegate licenseManager = new LicenseManagerDelegate(appContext);
		boolean enabled = licenseManager.isFeatureEnabled(appContext
				.getString(ResourceIds.string.feature_aa));
		if (enabled != featureEnabled) {
			featureEnabled = enabled;
			if (featureEnabled) {
				initialize();
				// Migration runs after initialize, so the callback has already been enabled and
				// the manager initialized.
				migrateLegacyData();
				AppNotificationManager.getInstance(appContext)
						.notifyRiskyApps();
			} else {
				Resources res = appContext.getResources();
				NotificationStore.getInstance(appContext).cancelNotification(
						res.getInteger(ResourceIds.integer.ap_ntf_new_app_id));

				AppPrivacyCallback.getInstance(appContext).setEnabled(false);
			}
		}

		// The share threshold is refreshed on every call, whether or not the feature changed; a
		// missing stored value gives 5.
		ShareManager.getInstance(appContext).setThreshold2(
				"ap_share",
				AppConfigStorage.getInt(appContext,
						"ap_share_threshold", 5));
	}

	/**
	 * Work runs through BackgroundExecutor. Risky-app notifications are refreshed on every locale
	 * change, but the locale is pushed to the callback only while the feature is enabled.
	 */
	@Override
	public void onLocaleChanged() {
		BackgroundExecutor.runAsync(new Runnable() {
			@Override
			public void run() {
				AppNotificationManager
						.getInstance(appContext).notifyRiskyApps();
				if (featureEnabled)
					applyLocale();
			}
		});
	}
}
