package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.logging.LogFacade;
import com.zenrivio.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

/**
 * One HTTP request of a branding pass. Subclasses add headers and parameters; the parameters are
 * sent form-encoded (in the body for POST, in the query for GET), followed by the stored custom
 * parameters, which are already a query string. A 200 response is a ZIP archive that replaces the
 * content of the download directory.
 * <p>
 * execute() returns 0 on success, 1 when the server cannot be reached, 2 on any other server
 * answer, 3 when the content cannot be stored, and 5 when the server does not know the branding ID
 * (404 or 410), which makes the manager reset the ID.
 */
abstract class BrandingRequest {
	private static final String TAG = "BrandingRequest";
	private static final int TIMEOUT_MS = 30 * 1000;

	protected final Context context;
	protected final String downloadDir;
	private final String requestUrl;
	private final String brandingId;
	private final String customParams;
	private final boolean post;
	private final boolean clearDownloadDir;

	BrandingRequest(Context context, String requestUrl, String brandingId, String downloadDir,
			String customParams, boolean post, boolean clearDownloadDir) {
		this.context = context.getApplicationContext();
		this.requestUrl = requestUrl;
		this.brandingId = brandingId;
		this.downloadDir = downloadDir;
		this.customParams = customParams;
		this.post = post;
		this.clearDownloadDir = clearDownloadDir;
	}

	/**
	 * Sends the request and stores the response; runs on the caller's thread.
	 */
	int execute() {
		int status;
		HttpURLConnection uc = null;
		try {
			Map<String, String> headers = new LinkedHashMap<String, String>();
			addHeaders(headers);
			Map<String, Object> params = new LinkedHashMap<String, Object>();
			addParameters(params);
			String query = encodeParameters(params);

			URL url = new URL(post || query.length() == 0 ? requestUrl
					: requestUrl + (requestUrl.indexOf('?') < 0 ? "?" : "&") + query);
			uc = (HttpURLConnection) url.openConnection();
			uc.setConnectTimeout(TIMEOUT_MS);
			uc.setReadTimeout(TIMEOUT_MS);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				uc.setRequestProperty(header.getKey(), header.getValue());
			}
			if (post) {
				byte[] body = query.getBytes("UTF-8");
				uc.setRequestMethod("POST");
				uc.setDoOutput(true);
				uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				uc.setFixedLengthStreamingMode(body.length);
				OutputStream out = uc.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			status = handleResponse(uc);
		} catch (IOException ex) {
			LogFacade.info(TAG, "execute(" + requestUrl + ")", ex);
			status = 1;
		} finally {
			if (uc != null)
				uc.disconnect();
		}
		return status;
	}

	/**
	 * Stores a 200 response in the download directory and maps the HTTP status to the result code.
	 */
	protected int handleResponse(HttpURLConnection uc) throws IOException {
		int code = uc.getResponseCode();
		if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE)
			return 5;
		if (code != HttpURLConnection.HTTP_OK) {
			LogFacade.warn(TAG, "handleResponse(): HTTP " + code);
			return 2;
		}

		File dir = new File(downloadDir);
		if (clearDownloadDir)
			FileUtils.deleteRecursively(dir);
		if (!dir.isDirectory() && !dir.mkdirs())
			return 3;

		InputStream in = uc.getInputStream();
		try {
			ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in));
			FileUtils.extractZipStream(zip, downloadDir);
			zip.close();
		} catch (IOException ex) {
			LogFacade.info(TAG, "handleResponse(): storing content", ex);
			return 3;
		} finally {
			in.close();
		}
		return 0;
	}

	/**
	 * Adds the branding ID, if any.
	 */
	protected void addHeaders(Map<String, String> headerProperties) {
		if (!TextUtils.isEmpty(brandingId))
			headerProperties.put("X-MMS-Branding-ID", brandingId);
	}

	/**
	 * Adds the branding ID, if any.
	 */
	protected void addParameters(Map<String, Object> params) {
		if (!TextUtils.isEmpty(brandingId))
			params.put("branding_id", brandingId);
	}

	private final String encodeParameters(Map<String, Object> params) throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			if (param.getValue() == null)
				continue;
			if (query.length() > 0)
				query.append('&');
			query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		}
		if (!TextUtils.isEmpty(customParams)) {
			if (query.length() > 0)
				query.append('&');
			query.append(customParams);
		}
		return query.toString();
	}
}
