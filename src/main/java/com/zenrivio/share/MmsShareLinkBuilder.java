/*
 * Builds a share link by appending query parameters and an encoded configured link to a configured
 * base URL, then asks a shortener for a shorter form and falls back to the long URL. Defaults are
 * set once at construction; parameters given to addParam apply to the next getLink call only and
 * are then cleared. getMessage puts the product name and the link into a string resource.
 */
package com.zenrivio.share;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;
import com.zenrivio.property.ProductProperties;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareBuilder;
import com.zenrivio.share.manager.ShareConfig;
import com.zenrivio.share.popup.UrlShortener;
import com.zenrivio.wsstorage.ConfigManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class MmsShareLinkBuilder implements ShareBuilder{

	private Map<String, String> defaultParams = new HashMap<String, String>();
    private Map<String, String> extraParams = new HashMap<String, String>();
    private Context context;
	public MmsShareLinkBuilder(Context context) {
		this.context = context.getApplicationContext();
		initDefaultParams();
	}

	private synchronized void initDefaultParams() {
		defaultParams.put("anm", ShareConfig.getString(context, "shared_app_name", "MMS"));
		defaultParams.put("src", "MMS");
		defaultParams.put("s_os", "android");
	}
	
	private String getEncodedCwiParam() {
		// URL-encoded as UTF-8 so it fits inside the curl parameter; on an encoding failure the
		// raw value is returned.
		String cwi = ConfigManager.getInstance(context).getStringConfig(ConfigManager.Configuration.SHARE_CWI_LINK);
		try {
			cwi = URLEncoder.encode(cwi, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogFacade.info("MMSShareLinkBuilder", "getParamCWI: ", e);
		}
		return cwi;
	}
	
	@Override
	public synchronized ShareBuilder addParam(String key, String value) {
		extraParams.put(key, value);
		return this;
	}


	@Override
	public synchronized String getLink() {
		String longUrl = ShareConfig.getString(context, "share_content_product_link", "https://www.product.example/share");
		// An empty base URL yields an empty link, and pending extra parameters are still dropped.
		if (TextUtils.isEmpty(longUrl)) {
			if (extraParams != null) {
				extraParams.clear();
			}
			return "";
			
		}

		Map<String, String> params = new HashMap<String, String>();
		if (defaultParams != null){
			params.putAll(defaultParams);
			Storage preferences = (Storage) new StorageManagerDelegate(context).getItem("branding.referrer");	
			String bid = preferences.getString("bid", "");
			if(!TextUtils.isEmpty(bid)){
				params.put("bid", bid);
				LogFacade.debug("MMSShareLinkBuilder", "bid:" + bid);
			}
		}
		if(extraParams != null){
			// Extras are added after the defaults, so an extra with key src replaces the default
			// MMS.
			params.putAll(extraParams);
			extraParams.clear();
		}
		StringBuilder content = new StringBuilder(longUrl);
		boolean first = true;
		// Add query parameters
		if (params != null && params.size() > 0) {
			// Order follows HashMap iteration, so parameter order in the link is not fixed.
			for (String key : params.keySet()){
				String value = params.get(key);
				// Do not add key-value pair when value is empty.
				if (!TextUtils.isEmpty(value)) {
						if(first) {
							content.append("?");
							first = false;
						} else {
							content.append("&");
						}
						content.append(key).append("=").append(value);
				}
			}
		}

		// Add CWI link
		if (first) {
			content.append("?");
		} else {
			content.append("&");
		}
		content.append("curl").append("=").append(getEncodedCwiParam());
		
		if(LogFacade.isLoggable("MMSShareLinkBuilder", Log.DEBUG)){
			LogFacade.debug("MMSShareLinkBuilder", "long url = " + content.toString());
		}
		
		String result = content.toString();
		// generate short URL
		if(!TextUtils.isEmpty(result)){
			String shortUrl = UrlShortener.shorten(context, result);
			// An empty shortener result keeps the long URL.
			if(!TextUtils.isEmpty(shortUrl)){
				result = shortUrl;
			}
			if(LogFacade.isLoggable("MMSShareLinkBuilder", Log.DEBUG)){
				LogFacade.debug("MMSShareLinkBuilder", "short url = " + shortUrl);
			}
		}
		return result;
	}

	@Override
	public synchronized String getMessage() {
		String productName = ProductProperties.getString(context, "product_name");
		String link = getLink();
		// Goes through getLink, so building the message consumes pending extra parameters.
		return context.getString(R.string.share_message_download, productName, link);
		
	}

}
