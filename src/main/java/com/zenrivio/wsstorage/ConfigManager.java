package com.zenrivio.wsstorage;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.intel.android.logging.LogFacade;
import com.zenrivio.exceptions.UseConfigSpecificMethod;

import java.util.HashMap;

/**
 * Product configuration. Every setting is a Configuration constant with a type and a default;
 * values that were set are stored in the name_value table of the shared DBAdapter (encrypted
 * with the device key like every other value there) and cached in memory.
 */
public class ConfigManager {

	/**
	 * The settings. name() is the key in name_value. Defaults are those of a build that has not
	 * received any configuration from branding or the server: nothing licensed, no server keys.
	 */
	public enum Configuration {
		// Server command exchange
		BUILD_TAG(Type.STRING, null),
		SERVER_SEQ_NUM_LEN(Type.INT, "3"),
		ENC_KEY(Type.STRING, null),
		ENC_BASE_KEY(Type.STRING, null),
		ENC_KEY_ID(Type.STRING, ""),
		SERVER_TIMEOUT_SECS(Type.INT, "60"),
		NET_REQUEST_TIMEOUT_SECS(Type.INT, "30"),
		LOOP_BACK_TIMEOUT_SECS(Type.INT, "60"),
		SERVER_LOGIN_URL(Type.STRING, ""),
		SERVER_MSISDN(Type.STRING, ""),
		INTEL_APP_KEY(Type.STRING, ""),
		FETCH_EXPIRY_DATE_HANDLER_URL(Type.STRING, null),
		INSTRUMENTATION_HANDLER_URL(Type.STRING, null),
		VENDOR_ID(Type.STRING, ""),
		RELEASE_ID(Type.STRING, ""),
		C2DM_ENABLED(Type.BOOLEAN, "false"),
		LIGHTCOMMAND_ENUM(Type.STRING, ""),
		// Licence: 1 trial, 2 free, 3 and 4 paid, 5 not set, 6 deferred registration
		LICENSE_TYPE(Type.INT, "5"),
		PREVIOUS_LICENSE_TYPE(Type.INT, "5"),
		PAYMENT_ENABLED(Type.BOOLEAN, "true"),
		SUB_CHECKING_INTERVAL(Type.LONG, "86400000"),
		SUBSCRIPTION_EXPIRY_HRS(Type.LONG, "0"),
		MSS_FREE_ENUM(Type.LONG, "0"),
		MSS_TRIAL_ENUM(Type.LONG, "0"),
		MSS_PAID_ENUM(Type.LONG, "0"),
		MSS_DISPLAY_ENUM(Type.LONG, "0"),
		IS_FREE_UNLIMITED_PRODUCT(Type.BOOLEAN, "false"),
		SKU_TIMEPERIOD_DAYS(Type.INT, "0"),
		DEFERRED_REGISTRATION_EXPIRE_DAY(Type.INT, "0"),
		LAST_PAYMENT_TYPE(Type.STRING, ""),
		ODT_ALLOWED(Type.BOOLEAN, "false"),
		ODT_PAYMENT_METHOD(Type.STRING, ""),
		ODT_PAYMENT_URL(Type.STRING, ""),
		ODT_RENEWAL_AUTO_CLOSE_TIME(Type.INT, "5"),
		ODT_RENEWAL_BANNER_CHECK_DAY(Type.INT, "30"),
		ODT_RENEWAL_BANNER_CLOSED(Type.BOOLEAN, "false"),
		ODT_RENEWAL_BANNER_REAPPER_DAY(Type.INT, "7"),
		ENCRYPTED_PRODUCT_KEY_FROM_SERVER(Type.STRING, ""),
		SUB_KEY_ENABLED(Type.BOOLEAN, "false"),
		FORCE_SUB_KEY_DURING_ACTIVATION(Type.BOOLEAN, "false"),
		UPTRADE_SUPPORTED(Type.BOOLEAN, "false"),
		UPTRADE_PAGE_URL(Type.STRING, ""),
		ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION(Type.BOOLEAN, "false"),
		ADD_LOGINPARAM_TO_UPTRADE_URL(Type.BOOLEAN, "false"),
		ADD_PRODUCT_KEY_PARAM_TO_UPTRADE_URL(Type.BOOLEAN, "false"),
		ENABLE_PURCHASE_AND_PROMOTION_CONTROLS(Type.BOOLEAN, "true"),
		EXPIRED_BANNER_CLICK_URL(Type.STRING, ""),
		ABOUT_TO_EXPIRE_BANNER_CLICK_URL(Type.STRING, ""),
		ONECLICK_DOWNLOAD_ENABLED(Type.BOOLEAN, "false"),
		SHOW_UPSELL_NOTIFICATION(Type.BOOLEAN, "false"),
		RESET_UPSELL_CADENCE_ON_UPGRADE(Type.BOOLEAN, "false"),
		// JSON {"upsellStages":[{passiveDays, daysInterval, stageDays, startTime, endTime}]}
		UPSELL_NOTIFICATION_STAGES(Type.STRING, "{\"upsellStages\":[]}"),
		IS_PROTECT_MORE_TOP_BANNER_ENABLED(Type.BOOLEAN, "false"),
		// Client update
		CLU_ENABLED(Type.BOOLEAN, "false"),
		CLU_URL(Type.STRING, ""),
		CLU_URL_AMAZON(Type.STRING, ""),
		CLIENT_UPDATE_INTERVAL(Type.LONG, "86400000"),
		// Product and partner
		AFFID_SKU_PAIR(Type.STRING, ""),
		AFFID_SKU_PAIR_TAB(Type.STRING, ""),
		AFFID_SKU_PAIR_UNIFIED(Type.STRING, ""),
		MMS_BRANDING_ID(Type.STRING, ""),
		FORCE_LANG_AND_BRANDING(Type.BOOLEAN, "false"),
		ORIGIN_COUNTRY(Type.STRING, ""),
		IS_FLEX(Type.BOOLEAN, "false"),
		IS_ISP_BUILD(Type.BOOLEAN, "false"),
		FORCE_PHONE(Type.BOOLEAN, "false"),
		FORCE_TABLET(Type.BOOLEAN, "false"),
		IS_CDC_DRAWER_ENABLED(Type.BOOLEAN, "false"),
		LEGAL_REQUIREMENT_FLAG(Type.BOOLEAN, "false"),
		ALLOW_MCC_MNC(Type.STRING, null),
		ALLOW_TELCO(Type.STRING, ""),
		EXPORT_COMPLIANCE_BLOCK(Type.STRING, ""),
		SHARE_CWI_LINK(Type.STRING, ""),
		USER_FEEDBACK_CONFIG(Type.STRING, ""),
		// EULA and activation
		EULA_ACCEPTED(Type.STRING, "EULA_ACCEPTED"),
		EULA_DECLINED(Type.STRING, "EULA_DECLINED"),
		FORCE_REGISTRATION(Type.BOOLEAN, "false"),
		LEGACY_ACTIVATION_SUPPORT(Type.BOOLEAN, "false"),
		SEND_TACTIVATE_OVER_SMS(Type.BOOLEAN, "false"),
		OOBE_ACTIVATION_WEB_URL(Type.STRING, ""),
		CREATE_PIN(Type.BOOLEAN, "true"),
		CREATE_ASK_PIN(Type.BOOLEAN, "true"),
		SHOW_PIN_CREATION_CONFIRMATION_POPUP(Type.BOOLEAN, "false"),
		SHOW_PHONE_NUMBER_EDIT(Type.BOOLEAN, "true"),
		TEMP_PIN_VALIDITY_PERIOD(Type.LONG, "1800000"),
		SECURITY_QUESTION_ENABLED(Type.BOOLEAN, "false"),
		SECURITY_QUESTION_USER_TIP_INTERVAL(Type.LONG, "0"),
		SECURITY_QUESTION_USER_TIP_SCHEDULE_LIMIT(Type.INT, "0"),
		SHOW_NOT_ACTIVATED_NOTIFICATION_COUNT(Type.INT, "3"),
		SHOW_NOT_ACTIVATED_NOTIFICATION_REQUEST(Type.BOOLEAN, "true"),
		MLS_PROMO_BRANDING_ID(Type.STRING, ""),
		MLS_PROMO_CAMPAIGN_ID(Type.STRING, ""),
		MLS_PROMO_URL(Type.STRING, ""),
		// SMS and device protection
		REQUIRE_SMS_CONSENT(Type.BOOLEAN, "true"),
		DEFAULT_SMS_APPROVED_BY_USER(Type.BOOLEAN, "false"),
		SMSMO_BLACKLISTED_MCC_MNC_LIST(Type.STRING, ""),
		FORCED_AUTHSIM_LIMIT(Type.INT, "3"),
		FORCED_AUTHSIM_COUNT(Type.INT, "0"),
		IS_AN_AUTHSIM(Type.BOOLEAN, "false"),
		LOCK_ON_DA_DISABLE(Type.BOOLEAN, "false"),
		LOCATION_SOS_ON_SMS(Type.BOOLEAN, "true"),
		NETPRO_ALLOWED_FOR_LOCATION(Type.BOOLEAN, "true"),
		LOCATION_NOTIFICATION(Type.STRING, ""),
		MUGSHOT_WRONG_PWD_ATTEMPT(Type.INT, "3"),
		UPA_ENABLED(Type.BOOLEAN, "false"),
		SHOW_DEVICE_ADMIN(Type.BOOLEAN, "true"),
		SHOW_DISCONNECT(Type.BOOLEAN, "true"),
		DISCONNECT_FROM_CLIENT(Type.BOOLEAN, "true"),
		WATCH_MANAGER_DISCONNECT(Type.BOOLEAN, "false"),
		WATCH_MANAGER_DISCONNECT_WIFI(Type.BOOLEAN, "false"),
		WATCH_MANAGER_NOTIFICATION(Type.BOOLEAN, "false"),
		// Backup and upload
		FILE_CHUNK_SIZE_KB(Type.INT, "64"),
		FILE_SIZE_LIMIT_TO_BACKUP_IN_GIGABYTES(Type.INT, "1"),
		MAX_CONCUR_MEDIA_UPLOAD(Type.INT, "1"),
		MIN_TICKER_PRIORITY_NOTIFICATION_LEVEL(Type.INT, "0");

		private final Type type;
		private final String defValue;

		Configuration(Type type, String defValue) {
			this.type = type;
			this.defValue = defValue;
		}

		public String getDefValue() {
			return defValue;
		}

		public Type getType() {
			return type;
		}
	}

	/** Type names as written to the type column of name_value. */
	public enum Type {
		BOOLEAN, INT, LONG, STRING
	}

	private static ConfigManager instance = null;

	private final Context context;
	private final HashMap<String, ConfigValue> cache = new HashMap<String, ConfigValue>();

	private ConfigManager(Context context) {
		this.context = context;
	}

	public static synchronized ConfigManager getInstance(Context context) {
		if (instance == null) {
			instance = new ConfigManager(context.getApplicationContext());
		}
		return instance;
	}

	public static void initialize(Context context) {
		getInstance(context).clearCache();
	}

	public static String getAppVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return String.valueOf(info.versionCode);
		} catch (Exception e) {
			return "";
		}
	}

	// ---- storage

	/**
	 * The stored value of the key, or null when none was stored.
	 */
	public ConfigValue getConfigValueByKey(String key) {
		synchronized (cache) {
			if (cache.containsKey(key)) {
				return cache.get(key);
			}
		}
		StateManager.getInstance(context);
		ConfigValue value;
		synchronized (DBAdapter.lock) {
			StateManager.storage.open();
			value = StateManager.storage.getConfigValue(key);
			StateManager.storage.close();
		}
		synchronized (cache) {
			cache.put(key, value);
		}
		return value;
	}

	private void store(String key, String type, String value) {
		StateManager.getInstance(context);
		synchronized (DBAdapter.lock) {
			StateManager.storage.open();
			StateManager.storage.insertConfigValue(key, type, value);
			StateManager.storage.close();
		}
		synchronized (cache) {
			cache.put(key, new ConfigValue(key, value, type));
		}
	}

	public void removeConfigValue(String key) {
		StateManager.getInstance(context);
		synchronized (DBAdapter.lock) {
			StateManager.storage.open();
			StateManager.storage.deleteConfigValue(key);
			StateManager.storage.close();
		}
		synchronized (cache) {
			cache.remove(key);
		}
	}

	public void clearCache() {
		synchronized (cache) {
			cache.clear();
		}
	}

	/**
	 * Drops every stored setting, so all of them read their defaults again.
	 */
	public void setDefaultConfig() {
		for (Configuration config : Configuration.values()) {
			removeConfigValue(config.name());
		}
	}

	/**
	 * The stored value, else the default; null when neither exists.
	 */
	public ConfigValue getConfig(Configuration config) {
		ConfigValue value = getConfigValueByKey(config.name());
		if (value == null && config.getDefValue() != null) {
			value = new ConfigValue(config.name(), config.getDefValue(), config.getType().name());
		}
		return value;
	}

	public ConfigValue getSpecificConfigValue(Configuration config) throws UseConfigSpecificMethod {
		ConfigValue value = getConfig(config);
		if (value == null || value.getValue() == null) {
			throw new UseConfigSpecificMethod(config.name());
		}
		return value;
	}

	private String getValue(Configuration config) {
		ConfigValue value = getConfig(config);
		return value == null ? null : value.getValue();
	}

	public boolean getBooleanConfig(Configuration config) {
		return Boolean.parseBoolean(getValue(config));
	}

	public int getIntConfig(Configuration config) {
		try {
			return Integer.parseInt(getValue(config).trim());
		} catch (Exception e) {
			LogFacade.warn("ConfigManager", "not an int: " + config, e);
			return Integer.parseInt(config.getDefValue());
		}
	}

	public long getLongConfig(Configuration config) {
		try {
			return Long.parseLong(getValue(config).trim());
		} catch (Exception e) {
			LogFacade.warn("ConfigManager", "not a long: " + config, e);
			return Long.parseLong(config.getDefValue());
		}
	}

	public String getStringConfig(Configuration config) {
		return getValue(config);
	}

	public void setConfigValue(Configuration config, String value) throws UseConfigSpecificMethod {
		store(config.name(), config.getType().name(), value);
	}

	public void setConfigValue(Configuration config, int value) {
		store(config.name(), config.getType().name(), String.valueOf(value));
	}

	public void setConfig(Configuration config, String value) {
		store(config.name(), config.getType().name(), value);
	}

	public void updateConfigValue(Configuration config, String value) {
		store(config.name(), config.getType().name(), value);
	}

	/**
	 * Sets a setting by its key, as received from branding or the server. Keys that are not
	 * Configuration constants are stored as strings.
	 */
	public void setStringConfig(String key, String value) {
		String type = Type.STRING.name();
		try {
			type = Configuration.valueOf(key).getType().name();
		} catch (IllegalArgumentException e) {
		}
		store(key, type, value);
	}

	// ---- commands and SMS

	public long getLastServerSeqNum() {
		return StateManager.getInstance(context).getLongPref("ServerSequenceNumber", 0);
	}

	public void setServerSeqNumber(long seq) {
		StateManager.getInstance(context).setLongPref("ServerSequenceNumber", seq);
	}

	public void setClientSeqNumber(long seq) {
		StateManager.getInstance(context).setLongPref("ClientSequenceNumber", seq);
	}

	/**
	 * SMS commands work unless the current network is on the SMS MO blacklist.
	 */
	public boolean canReceiveCommands() {
		return !isCurrentMccBlacklisted();
	}

	/**
	 * True when an SMS may be sent: either the product needs no consent, or the user gave it.
	 */
	public boolean requiresSmsConsent() {
		return !getBooleanConfig(Configuration.REQUIRE_SMS_CONSENT)
				|| StateManager.getInstance(context).isSmsApprovedByUser();
	}

	/**
	 * Whether the current network operator (MCC+MNC, or the MCC alone) is listed in
	 * SMSMO_BLACKLISTED_MCC_MNC_LIST (comma separated).
	 */
	public boolean isCurrentMccBlacklisted() {
		String list = getStringConfig(Configuration.SMSMO_BLACKLISTED_MCC_MNC_LIST);
		if (TextUtils.isEmpty(list)) {
			return false;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm == null ? null : tm.getNetworkOperator();
		if (TextUtils.isEmpty(operator)) {
			return false;
		}
		for (String entry : list.split(",")) {
			entry = entry.trim();
			if (entry.length() > 0 && operator.startsWith(entry)) {
				return true;
			}
		}
		return false;
	}

	// ---- licence

	public boolean isTrialLicense() {
		return getIntConfig(Configuration.LICENSE_TYPE) == 1;
	}

	public boolean isFreeLicense() {
		return getIntConfig(Configuration.LICENSE_TYPE) == 2;
	}

	public boolean isPaidLicense() {
		int type = getIntConfig(Configuration.LICENSE_TYPE);
		return type == 3 || type == 4;
	}

	/** Type 4: a subscription that does not expire. */
	public boolean isSubscribedLicense() {
		return getIntConfig(Configuration.LICENSE_TYPE) == 4;
	}

	public String getLicenseTypeName() {
		switch (getIntConfig(Configuration.LICENSE_TYPE)) {
		case 1:
			return "Trial";
		case 2:
			return "Free";
		case 3:
		case 4:
			return "Paid";
		default:
			return "Not Set";
		}
	}

	/**
	 * The feature mask of a licence type: trial, paid (3, 4), otherwise the free mask.
	 */
	public long getMssLicenseEnum(int licenseType) {
		switch (licenseType) {
		case 1:
			return getLongConfig(Configuration.MSS_TRIAL_ENUM);
		case 3:
		case 4:
			return getLongConfig(Configuration.MSS_PAID_ENUM);
		default:
			return getLongConfig(Configuration.MSS_FREE_ENUM);
		}
	}

	public long getCurrentMssEnum() {
		return getMssLicenseEnum(getIntConfig(Configuration.LICENSE_TYPE));
	}

	public long getMssDisplayEnum() {
		return getLongConfig(Configuration.MSS_DISPLAY_ENUM);
	}

	public long getMssFreeEnum() {
		return getLongConfig(Configuration.MSS_FREE_ENUM);
	}

	/**
	 * Stores a licence received from the server and moves the expiry in StateManager. The previous
	 * type is kept for reportLicenseChange.
	 */
	public void setLicenseInformation(String licenseType, long expiryMillis, long nowMillis, boolean notify) {
		setConfigValue(Configuration.PREVIOUS_LICENSE_TYPE, getIntConfig(Configuration.LICENSE_TYPE));
		setConfigValue(Configuration.LICENSE_TYPE, licenseType);
		StateManager.getInstance(context).updateSubscriptionExpiry(nowMillis, expiryMillis, notify);
	}

	public void setSubscriptionInformation(int licenseType, long expiryMillis, long startMillis, long nowMillis, boolean notify) {
		setConfigValue(Configuration.PREVIOUS_LICENSE_TYPE, getIntConfig(Configuration.LICENSE_TYPE));
		setConfigValue(Configuration.LICENSE_TYPE, licenseType);
		StateManager.getInstance(context).updateSubscriptionExpiry(startMillis, expiryMillis, notify);
	}

	// ---- device and partner

	public boolean isFlex() {
		return getBooleanConfig(Configuration.IS_FLEX);
	}

	public boolean isIspBuild() {
		return getBooleanConfig(Configuration.IS_ISP_BUILD);
	}

	public String getBrandingId() {
		return getStringConfig(Configuration.MMS_BRANDING_ID);
	}

	/**
	 * The part of an "affid:sku" style value before its separator (the whole value without one).
	 */
	public String getConfigPrefix(Configuration config) {
		String value = getStringConfig(config);
		if (value == null) {
			return null;
		}
		int index = value.indexOf(':');
		if (index < 0) {
			index = value.indexOf('_');
		}
		return index < 0 ? value : value.substring(0, index);
	}

	/**
	 * The sku part of AFFID_SKU_PAIR: what follows the affid and its separator ("" without one).
	 */
	public String getAffIdSku() {
		String value = getStringConfig(Configuration.AFFID_SKU_PAIR);
		String affid = getConfigPrefix(Configuration.AFFID_SKU_PAIR);
		return (value == null || affid.length() >= value.length()) ? "" : value.substring(affid.length() + 1);
	}

	public String getUpsellStagesJson() {
		return getStringConfig(Configuration.UPSELL_NOTIFICATION_STAGES);
	}

	public String getDefaultUpsellStagesJson() {
		return Configuration.UPSELL_NOTIFICATION_STAGES.getDefValue();
	}

	public int getNextFileCount() {
		StateManager sm = StateManager.getInstance(context);
		int count = (int) sm.getLongPref("NextFileCount", 0) + 1;
		sm.setLongPref("NextFileCount", count);
		return count;
	}

	public int getMaxFailedPinAttempts() {
		return getIntConfig(Configuration.MUGSHOT_WRONG_PWD_ATTEMPT);
	}

	public boolean isSendLocationOnLowBattery() {
		return getBooleanConfig(Configuration.LOCATION_SOS_ON_SMS);
	}

	public boolean isCaptureCameraSupported() {
		return context.getPackageManager().hasSystemFeature("android.hardware.camera.front")
				|| context.getPackageManager().hasSystemFeature("android.hardware.camera");
	}

	public boolean isCaptureCameraVisible() {
		return isCaptureCameraSupported();
	}

	/** The default number of wrong device passwords before a mugshot is taken. */
	public int getCaptureCameraDefault() {
		return getIntConfig(Configuration.MUGSHOT_WRONG_PWD_ATTEMPT);
	}

	// ---- EULA record (eula_data): event code, start date and the flag set once the server
	// confirmed it

	public String getStoredText() {
		StateManager.getInstance(context);
		synchronized (DBAdapter.lock) {
			StateManager.storage.open();
			String code = StateManager.storage.getEulaEventCode();
			StateManager.storage.close();
			return code == null ? "" : code;
		}
	}

	public long getStoredLong() {
		StateManager.getInstance(context);
		synchronized (DBAdapter.lock) {
			StateManager.storage.open();
			long start = StateManager.storage.getEulaStartDate();
			StateManager.storage.close();
			return start;
		}
	}

	public boolean isStoredFlagSet() {
		StateManager.getInstance(context);
		synchronized (DBAdapter.lock) {
			StateManager.storage.open();
			boolean valid = StateManager.storage.isEulaValid();
			StateManager.storage.close();
			return valid;
		}
	}

	public String getExpectedEulaValue() {
		return getStoredText();
	}

	/**
	 * The EULA screen is skipped when an accepted EULA event is recorded for this install
	 * (accepted outside the app, as on preloaded builds).
	 */
	public boolean isEulaSuppressed() {
		return getStoredText().equals(getStringConfig(Configuration.EULA_ACCEPTED));
	}
}
