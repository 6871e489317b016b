/*
 * Process-wide singleton that reads OOBE settings. Silent mode, tablet support, retry period and
 * retry count come from the "oobe.cfg" store, with built-in defaults. The activation URL comes
 * from ConfigManager instead.
 */
package com.zenrivio.oobe.storage;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;

public final class OobeStorage {
    private static OobeStorage instance = null;
    private Context context = null;
    private OobeConfigStore configStore = null;

    /**
     * Defaults used when a key is absent: silent mode and tablet support on, retry period and
     * retry count zero.
     */
    private final boolean defaultSilent = true;
    private final boolean defaultSupportTablet = true;
    private final Long defaultRetryPeriod = 0L;
	private final int defaultRetryCount = 0;

    /**
     * Constructor
     * @param context of the calling component
     */
    private OobeStorage(Context context) {
        this.context = context.getApplicationContext();
        this.configStore = new OobeConfigStore(this.context);
    }

    /**
     * A null context throws IllegalArgumentException even when the instance already exists.
     * Otherwise only the first caller's context builds the instance, and later contexts are
     * ignored.
     */
    public static synchronized OobeStorage getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        if (instance == null) {
            instance = new OobeStorage(context);
        }

        return instance;
    }

    /***
     *
     * @return Returns activation URL from ConfigManager.
     */
    public String getActivationUrl() {
        return ConfigManager.getInstance(context)
                .getStringConfig(ConfigManager.Configuration.OOBE_ACTIVATION_WEB_URL);
    }

	public boolean isSilent() {
        return configStore.getBoolean("is_silent", defaultSilent);
	}

	public boolean isTabletSupported() {
        return configStore.getBoolean("support_tablet",
				defaultSupportTablet);
	}

    public long getRetryPeriod() {
        return configStore.getLong("retry_period", defaultRetryPeriod);
    }

	public long getRetryCount() {
        // The count is stored as an int and widened to long on return.
        return configStore.getInt("retry_count", defaultRetryCount);
    }
}
