/*
 * Builds the primary branding download request from branding prefs and from product, device and
 * user properties, and reports the result to a BrandingEventHandler. The base request calls
 * addHeaders and addParameters to build the request, and handleResponse with the open connection.
 * Each override runs the base version first and then passes the finished map to the event handler,
 * which can change it last. On status 0, the response's config ID header, when present, is
 * reported before the download directory.
 */
package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.property.DeviceProperties;
import com.zenrivio.property.ProductProperties;
import com.zenrivio.property.UserProperties;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

class BrandingContentRequest extends BrandingRequest {
    /**
     * Receives the branding ID taken from the response, the download directory, and the header and
     * parameter maps for last changes.
     */
    private final BrandingEventHandler eventHandler;
	
	public BrandingContentRequest(Context context, String requestUrl, String brandingId, String downloadDir, String params, BrandingEventHandler eventHandler) {
		super(context, requestUrl, brandingId, downloadDir, params, true, true);
		this.eventHandler = eventHandler;
	}
	
	/**
	 * Precedence: branding prefs force_tablet, then branding prefs force_phone, then the product's
	 * force_tablet and force_phone, then the device's is_tablet. Example: with neither prefs flag
	 * set and product force_tablet true, the result is true and the device property is never read.
	 * The empty branches keep the default true.
	 */
	private final boolean isTablet() {
		boolean isTablet = true;
		
		if (BrandingPrefs.getBoolean(context, BrandingPrefs.KEY_FORCE_TABLET, false))
			;
		else if (BrandingPrefs.getBoolean(context, BrandingPrefs.KEY_FORCE_PHONE, false))
			isTablet = false;
		else if (ProductProperties.getBoolean(context, "force_tablet"))
			;
		else if (ProductProperties.getBoolean(context, "force_phone"))
			isTablet = false;
		else
			isTablet = DeviceProperties.getBoolean(context, "is_tablet");
		
		return isTablet;
	}
	
	/**
	 * A non-empty install ID in branding prefs wins. Otherwise the product property is used, which
	 * can itself be empty, so every caller tests the result before using it.
	 */
	private final String getInstallId() {
		String installId = BrandingPrefs.getString(context, BrandingPrefs.KEY_INSTALL_ID, null);
		if (TextUtils.isEmpty(installId))
			installId = ProductProperties.getString(context, "install_id");
		
		return installId;
	}
	
	private final String getPhoneTypeName() {
		String name = "NONE";
		// Phone type 1, 2 and 3 map to GSM, CDMA and SIP. Any other value, such as 0, keeps NONE.
		switch (DeviceProperties.getInt(context, "phone_type")) {
		case 2: 
			name = "CDMA"; 
			break;
		case 1: 
			name = "GSM";
			break;
		case 3: 
			name = "SIP";
			break;
		}
		
		return name;
	}
	
	@Override
	protected int handleResponse(HttpURLConnection uc) throws IOException {
		int status = super.handleResponse(uc);
		
		// Only status 0 counts as success. The ID is reported before the content, so the handler
		// stores the new branding ID before it applies the downloaded files.
		if (0 == status) {
			String id = uc.getHeaderField("X-McAfee-MMS-Branding-ConfigID");
			if (!TextUtils.isEmpty(id))
				eventHandler.onBrandingIdChanged(id);
			
			eventHandler.onContentDownloaded(downloadDir);
		}
		
		return status;
	}

	@Override
	protected void addHeaders(Map<String, String> headerProperties) {
		super.addHeaders(headerProperties);
		
		headerProperties.put("X-McAfee-MMS-Branding-APIName", "InstallConfigAndBranding");
		headerProperties.put("X-McAfee-MMS-Branding-API", "1");
		
		// The version header is sent even when the property is empty, but the install ID header is
		// sent only when it is non-empty.
		headerProperties.put("X-McAfee-MMS-Version", ProductProperties.getString(context, "product_verName"));
		
		String installId = getInstallId();
		if (!TextUtils.isEmpty(installId))
			headerProperties.put("X-McAfee-MMS-Install-ID", installId);
		
		// Called after every header above is set, so the handler can overwrite any of them.
		eventHandler.onPrepareHeaders(headerProperties);
	}

	@Override
	protected void addParameters(Map<String, Object> params) {
		super.addParameters(params);
		
		params.put("device_id", DeviceProperties.getString(context, "device_id"));
		
		boolean isTablet = isTablet();
		String deviceType = "phone";
		if (isTablet)
			deviceType = "tablet";
		params.put("device_type", deviceType);

		params.put("phone_type", getPhoneTypeName());
		
		String subscriberId = DeviceProperties.getString(context, "phone_subscriber");
		if (!TextUtils.isEmpty(subscriberId))
			params.put("subscriber_id", subscriberId);
		
		String phoneNumber = DeviceProperties.getString(context, "phone_number");
		if (!TextUtils.isEmpty(phoneNumber))
			params.put("phone_number", phoneNumber);
		
		String operatorName = DeviceProperties.getString(context, "sim_op_name");
		if (TextUtils.isEmpty(operatorName))
			operatorName = DeviceProperties.getString(context, "net_op_name");
		if (!TextUtils.isEmpty(operatorName))
			params.put("simop_name", operatorName);
		
		String mmsVersion = ProductProperties.getString(context, "product_verName");
		params.put("mms_version", mmsVersion);
		
		// is_upgrade is sent only when a previous content version is stored and differs from the
		// current version. Example: a stored "4.2" with a current "4.3" sends is_upgrade=true. A
		// stored null or "", as left by a forced branding ID change, sends nothing.
		boolean isUpgrade = false;
		String previousContentVersion = BrandingConfigStore.getString(context, "content_version", null);
		if (!TextUtils.isEmpty(previousContentVersion) && !previousContentVersion.equals(mmsVersion))
			isUpgrade = true;
		if (isUpgrade) {
			params.put("is_upgrade", String.valueOf(true));
		}
		
		String isMaa = String.valueOf(ProductProperties.getBoolean(context, "is_flex"));
		params.put("ismaa", isMaa);
		
		// The user email is sent only for a tablet on a request that is not an upgrade.
		if (isTablet && !isUpgrade) {
			String email = UserProperties.getString(context, "user_email");
			if (!TextUtils.isEmpty(email))
				params.put("tablet_email", email);
		}
		
		String affid = ProductProperties.getString(context, "product_affid");
		params.put("aff_id", affid);
		
		String pkg = ProductProperties.getString(context, "product_sku");
		params.put("package_id", pkg);
		
		String installId = getInstallId();
		if (!TextUtils.isEmpty(installId))
			params.put("install_id", installId);
		
		String activationCode = ProductProperties.getString(context, "activation_code");
		if (!TextUtils.isEmpty(activationCode))
			params.put("activation_code", activationCode);
		
		String provisioningId = ProductProperties.getString(context, "provisioning_id");
		if (!TextUtils.isEmpty(provisioningId))
			params.put("provisioning_id", provisioningId);
		
		boolean brandingForced = BrandingConfigStore.getBoolean(context, "force_branding", false);
		// Stored as a Boolean object, unlike the string values above.
		params.put("force_branding", brandingForced);
		
		// Runs after every parameter is set, so the handler can replace or remove any of them.
		eventHandler.onPrepareParameters(params);
	}
	
}
