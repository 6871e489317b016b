/*
 * Declares the settings contract that CloudSettings fills, as created by SettingsHolder: timeout
 * and retry limits, network and debug switches, device id and locale, sync and update times, and
 * default, primary and backup server configurations, plus save and clear. Several setters return a
 * value, whose meaning is left to the implementation.
 */
package com.zenrivio.cloudscan.scan;

import java.util.Locale;

public interface SettingsStore {
	/**
	 * A two-argument string predicate, taking the old value first and the new value second.
	 */
	public static interface StringMatcher {
		boolean matches(String oldStr, String newStr);
	}
	long getTimeout();
	long setTimeout(long timeout);
	int getRetryLimit(int retry);
	void setSilentMode (boolean silentMode);
	void setWifiOnly (boolean wifiOnly);
	boolean setNetworkRequired (boolean networkRequired);
	boolean setDebugMode (boolean enableDebugMode);
	boolean setAutoUpload (boolean autoUpload);
	int getIntSetting(int defaultValue);
	long getLongSetting(long defaultValue);
	void setDeviceId(String newDeviceId);
	void setLocale(Locale locale);
	long getLastSyncTime();
	void setLastUpdateTime(long time);
	long getLastUpdateTime();
	void setDefaultServer(CloudScanSwitch.ServerConfig newServer);
	CloudScanSwitch.ServerConfig getDefaultServer();
	void setPrimaryServer(CloudScanSwitch.ServerConfig newServer);
	CloudScanSwitch.ServerConfig getPrimaryServer();
	void setBackupServer(CloudScanSwitch.ServerConfig newServer);
	CloudScanSwitch.ServerConfig getBackupServer();
	boolean setScanEnabled(boolean enabled);
	long getCacheAge(long defaultValue);
	void save();
	void setDebug(boolean debugMode);
	void clear();
}
