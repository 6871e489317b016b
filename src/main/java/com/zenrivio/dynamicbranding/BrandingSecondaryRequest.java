package com.zenrivio.dynamicbranding;

import android.content.Context;

import com.zenrivio.property.ProductProperties;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Secondary (resource) content request, sent after the primary content. It asks for the resources
 * of this product version and tells the event handler where they were saved.
 */
class BrandingSecondaryRequest extends BrandingRequest {
	private final BrandingEventHandler eventHandler;

	public BrandingSecondaryRequest(Context context, String requestUrl, String brandingId, String downloadDir, String params, BrandingEventHandler eventHandler) {
		super(context, requestUrl, brandingId, downloadDir, params, false, true);
		this.eventHandler = eventHandler;
	}

	@Override
	protected int handleResponse(HttpURLConnection uc) throws IOException {
		int status = super.handleResponse(uc);

		if (0 == status)
			eventHandler.onSecondaryContentDownloaded(downloadDir);

		return status;
	}

	@Override
	protected void addHeaders(Map<String, String> headerProperties) {
		super.addHeaders(headerProperties);

		headerProperties.put("X-MMS-Version", ProductProperties.getString(context, "product_verName"));

		// Runs last, so the handler can overwrite any header set above.
		eventHandler.onPrepareSecondaryHeaders(headerProperties);
	}

	@Override
	protected void addParameters(Map<String, Object> params) {
		super.addParameters(params);

		params.put("mms_version", ProductProperties.getString(context, "product_verName"));
		params.put("aff_id", ProductProperties.getString(context, "product_affid"));
		params.put("package_id", ProductProperties.getString(context, "product_sku"));

		// Runs last, so the handler can overwrite any parameter set above.
		eventHandler.onPrepareSecondaryParameters(params);
	}
}
