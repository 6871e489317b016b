/*
 * Serves product identity and configuration values through the read-only Storage interface,
 * building each value on request from ConfigManager settings and AppConfigStore. The boolean keys
 * come from ConfigManager flags, and product_account_subscription is the only int key. The string
 * keys cover the product name and alias, affiliate and SKU, activation data and the encrypted
 * product key. Affiliate and SKU are both split out of one comma-separated product id, taken from
 * a unified setting or else from a tablet or phone setting. An upgrade can also reset the upsell
 * notification cadence.
 */
package com.zenrivio.fw.ws;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.storage.Storage;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.notification.upsellNotificationHelper.UpsellNotificationManager;

/**
 * Package-private, so only code in this package can create it.
 */
class ProductProvider implements Storage {
	private final Context appContext;
	
	
	public ProductProvider(Context context) {
		appContext = context.getApplicationContext();
	}
	
	@Override
	public String getName() {
		return "provider.product";
	}
	
	@Override
	public boolean getBoolean(String key, boolean defValue) {
		boolean value = defValue;
		if(key.equals("is_flex")) 
			value = isFlex();
		else if(key.equals("force_registration"))
			value = isForceRegistration();
		else if(key.equals("force_tablet")) 
			value = isForceTablet();
		else if(key.equals("force_phone")) 
			value = isForcePhone();
		return value;
	}

	@Override
	public int getInt(String key, int defValue) {
		int value = defValue;
		if(key.equals("product_account_subscription")) 
			value = getProductSubscription();
		return value;
	}

	@Override
	public long getLong(String key, long defValue) {
		return defValue;
	}

	@Override
	public String getString(String key, String defValue) {
		String value = defValue;
		if(key.equals("product_name")) 
			value = getProductName();
		else if(key.equals("product_alias")) 
			value = getProductAlias();
		else if(key.equals("product_id")) 
			value = getProductId();
		else if(key.equals("product_affid")) 
			value = getProductAffId();
		else if(key.equals("product_sku")) 
			value = getProductSku();
		else if(key.equals("activation_code")) 
			value = getActivationCode();
		else if(key.equals("install_id")) 
			value = getInstallId();
		else if(key.equals("provisioning_id")) 
			value = getProvisioningId();
		else if(key.equals("product_encrypted_key")) 
			value = getProductEncryptedKey();
		return value;
	}

	@Override
	public boolean contains(String key) {
		boolean value = false;
		// Keep this list in step with the getters; every key answered by getBoolean, getInt or
		// getString appears here.
		if(key.equals("product_name") || 
				key.equals("product_alias") || 
				key.equals("product_id") ||
				key.equals("product_affid") ||
				key.equals("product_sku") ||
				key.equals("is_flex") ||
				key.equals("force_registration") ||
				key.equals("force_tablet") ||
				key.equals("force_phone") ||
				key.equals("activation_code") ||
				key.equals("install_id") ||
				key.equals("provisioning_id") ||
				key.equals("product_encrypted_key") ||
				key.equals("product_account_subscription"))
			value = true;
		return value;
	}
	
	@Override
	public boolean isEmpty() {
		//nop
		return true;
	}
	
	@Override
	public void addListener(Listener listener) {
		//nop
	}
	
	@Override
	public void removeListener(Listener listener) {
		//nop
	}
	
	@Override
	public Editor edit() {
		return null;
	}
	
	@Override
	public void clear() {
		//nop
	}
	
	@Override
	public void onUpgrade(int oldVersion, int newVersion) {
		// Acts only when the version goes up and RESET_UPSELL_CADENCE_ON_UPGRADE is on; a
		// same-version or downgrade call does nothing.
		if (newVersion > oldVersion) {
			if (ConfigManager.getInstance(appContext).getBooleanConfig(
					ConfigManager.Configuration.
					RESET_UPSELL_CADENCE_ON_UPGRADE)) {
				UpsellNotificationManager.getInstance(appContext).
						resetUpsellManager();
			}
		}
	}
	
	private String getProductEncryptedKey() {
		return getData().getProductKey();
	}

	private int getProductSubscription() {
		return getData().getAccountSubscription();
	}
	
	private final String getProductName() {
		return getData().getApplicationName();
	}
	
	private final String getProductAlias() {
		// A fixed alias, not read from any store.
		return "mms";
	}
	
	private final String getProductId() {
		//First read the unified key from ConfigManager else read the tab/phone key
		String prodId = ConfigManager.getInstance(appContext).getStringConfig(
				ConfigManager.Configuration.AFFID_SKU_PAIR_UNIFIED);
		// The unified value counts as missing when it is empty, null, or the text "null" in any
		// case, such as "NULL". The tablet or phone pair is then chosen by AppConfigStore's
		// isTablet flag, not by the CommonPhoneUtils check that DeviceProvider uses.
		if(TextUtils.isEmpty(prodId) || "null".equalsIgnoreCase(prodId)) {
			ConfigManager.Configuration affIdSkuPair; 
			AppConfigStore config = getData();
			if(config.isTablet())
				affIdSkuPair = ConfigManager.Configuration.AFFID_SKU_PAIR_TAB;
			else
				affIdSkuPair = ConfigManager.Configuration.AFFID_SKU_PAIR;
			prodId = ConfigManager.getInstance(appContext).
					getStringConfig(affIdSkuPair);
		}
		return prodId;
	}
	
	private final String getProductAffId() {
		String spid = getProductId();
		String af = "";
		try {
			// The id is expected in the form affiliate,sku, so "A,B" gives "A". A null id throws
			// inside the try and the result is "".
			af = spid.split(",")[0];
		}catch(Exception e) {
			//nop
		}
		return af;
	}

	private final String getProductSku() {
		String spid = getProductId();
		String sk = "";
		try {
			// Takes index 1 of the same split: "A,B" gives "B" and "A,B,C" also gives "B". "A" or
			// "A," yields a single part because split drops trailing empty strings, so the
			// out-of-range access is caught and "" is returned.
			sk = spid.split(",")[1];
		}catch(Exception e) {
			//nop
		}
		return sk;
	}
	
	private final String getInstallId() {
		return getData().getActivationInstallId();
	}

	private final String getActivationCode() {
		return getData().getActivationCode();
	}

	private final String getProvisioningId() {
		return getData().getActivationProvisioningId();
	}
	
	private final AppConfigStore getData() {
		return AppConfigStore.initBuddyUri(appContext);
	}

	private final boolean isFlex() {
		return ConfigManager.getInstance(appContext).getBooleanConfig(
				ConfigManager.Configuration.IS_FLEX);
	}

	private final boolean isForceRegistration() {
		return ConfigManager.getInstance(appContext).getBooleanConfig(
				ConfigManager.Configuration.FORCE_REGISTRATION);
	}

	private final boolean isForceTablet() {
		return ConfigManager.getInstance(appContext).getBooleanConfig(
				ConfigManager.Configuration.FORCE_TABLET);
	}

	private final boolean isForcePhone() {
		return ConfigManager.getInstance(appContext).getBooleanConfig(
				ConfigManager.Configuration.FORCE_PHONE);
	}
}
