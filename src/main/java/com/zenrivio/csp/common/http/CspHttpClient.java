/*
 * Sends HTTP POST requests through HttpURLConnection with signed security-token headers and any
 * caller-added headers, and returns the response body. postRequest drives the flow. It first has
 * addSecurityTokens2 put tokens into the shared headers map. It then runs doHttpCall2, which sends
 * every header and the UTF-8 body, reads the reply, and stores body and status in the response
 * field. Finally it throws unless the status is 200. The headers map and response field are
 * instance state, so headers persist across calls on the same instance.
 */
package com.zenrivio.csp.common.http;

import android.content.Context;

import com.zenrivio.csp.common.SecurityToken;
import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.common.token.CspTokenRequest;
import com.zenrivio.csp.core.AppInfoProvider;
import com.zenrivio.csp.core.device.CspSessionProvider;
import com.zenrivio.csp.core.device.DeviceIdentity;
import com.zenrivio.csp.sdk.CspHttpException;
import com.zenrivio.csp.util.AppUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class CspHttpClient {
	/**
	 * Headers sent with every request; a later put with the same name replaces the earlier value,
	 * and entries are never removed.
	 */
	private HashMap<String, String> headers = new HashMap<String, String>();
	private Context context;
	private boolean tokensEnabled = true;
	/**
	 * Result of the latest doHttpCall2; it is replaced at the start of each call, so postRequest
	 * reads only its own request's outcome.
	 */
	private HttpResponse2 response;
	
	public CspHttpClient(Context ctx) {
	       context=ctx;
	}

	/**
	 * Builds a CspTokenRequest from the app's token settings and the device client id, asks it for
	 * tokens bound to this verb and body, and copies each token into headers as name/value. Any
	 * exception is logged and swallowed, so the request still goes out without token headers.
	 */
	private void addSecurityTokens2(final String method, String data, final String appid) {
        try {
            AppInfoProvider appInfo = AppInfoProvider.getInstance(context, appid);

            CspSessionProvider sessionProvider = new CspSessionProvider(
                    this.context);

            DeviceIdentity deviceIdentity = sessionProvider.getDeviceIdentity();
            // An empty client id is used when no device identity is available.
            String clientId = "";

            if (deviceIdentity != null) {
                clientId = deviceIdentity.getClientId();
            }

            CspTokenRequest tokenRequest = new CspTokenRequest(
                    appInfo.getTokenAppId(),
                    appInfo.getTokenAppKey(), clientId,
                    appInfo.getTokenKeyId(), appInfo.getTokenKeyVersion(),
                    appInfo.getTokenServiceId(),
                    appInfo.getTokenServiceVersion());

            List<SecurityToken> csp = tokenRequest
                    .getSecurityTokens(method, data, AppUtils.getPlatformName(),
                            AppUtils.getMachineName(),
                            AppUtils.getPlatformVersion(), false);

            for (SecurityToken tk : csp) {
                this.headers.put(tk.getName(), tk.getValue());
            }
        }
        catch (Exception e) {
            LogRouter.error("CspHttpClient", "Exception in addSecurityTokens() : " + e.getMessage());
        }
	}


	private void doHttpCall2(final String urlstr, final String verb, final String data)
	{
	    
        LogRouter.debug("CspHttpClient", "URL is :" + urlstr);
        LogRouter.debug("CspHttpClient", "body is :" + data);
	    // A fresh response starts with body "" and status 0; if an exception occurs before
	    // setStatusCode, status stays 0 and postRequest throws.
	    response = new HttpResponse2();
	    HttpURLConnection conn = null;
	    DataOutputStream ds = null;
        BufferedReader reader = null;
        InputStream is = null;
        try {
            URL url = new URL(urlstr);
            conn = (HttpURLConnection) url.openConnection();
            // Only POST enables output; any other verb sends no body.
            if (verb.compareTo("POST") == 0)
            {
                conn.setDoInput(true);
                conn.setDoOutput(true);
            }
            conn.setRequestMethod(verb);
            
            java.util.Iterator<String> headerKeys = headers.keySet()
    				.iterator();
    		while (headerKeys.hasNext()) {
    			String key = headerKeys.next();
    			   LogRouter.debug("CspHttpClient", "Header is :" + key);
    			conn.setRequestProperty(key,headers.get(key));
    		}
            
            if (verb.compareTo("POST") == 0) {
                ds = new DataOutputStream(conn.getOutputStream());
                ds.write(data.getBytes("UTF-8"));
                ds.flush();
            } 
            
            int status_code = conn.getResponseCode();
            // HttpURLConnection.getInputStream throws for error statuses such as 404 or 500, so
            // the error stream is read instead and the server's error text still reaches the
            // caller.
            try {
              is = conn.getInputStream();
              reader = new BufferedReader(new InputStreamReader(is));  
            }
            catch ( Exception ex)
            {
                // fall back to the error stream for non-success responses
                reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            	LogRouter.verbose("CspHttpClient", "Exception in  doHttpCall() :" + ex.getMessage());
            }
            
			
			StringBuilder response1 = new StringBuilder();
			String line;
			// readLine drops line terminators, so a body "a\nb" becomes "ab".
			while ((line = reader.readLine()) != null){
				response1.append(line);
			}
			String ret = response1.toString();
			// Removes each literal "<BR>", for example "ok<BR>done" becomes "okdone"; matching is
			// case-sensitive.
			ret = ret.replaceAll("\\<BR>", "");
			
			response.setBody(ret);
		    LogRouter.debug("CspHttpClient", "Response code  is :" + response.getStatusCode());
            LogRouter.debug("CspHttpClient", "Response  is :" + response.getBody());
			response.setStatusCode(status_code);
			
            
        } catch (Exception e) {
            LogRouter.verbose("CspHttpClient", "Exception in  doHttpCall() :" + e.getMessage());
        }
        finally {
            // Each stream is closed in its own try so a failing close does not skip the rest.
            try {
                if (ds != null)
                    ds.close();
            }
            catch (Exception e) {
            }
            try {
                if (reader != null)
                    reader.close();
            }
            catch (Exception e) {
            }
            try {
                if (is != null)
                    is.close();
            }
            catch (Exception e) {
            }
        }
    }
	
	public String postRequest(final String urlStr, String body, String contentType, String appid)
			throws CspHttpException {
		if (tokensEnabled)
			addSecurityTokens2("POST", body,appid);
		// Any non-null contentType results in the header value "application/json"; the argument's
		// own value is not sent.
		if(contentType!=null)
			headers.put("Content-Type", "application/json");
		        doHttpCall2(urlStr, "POST", body);
		// Only exactly 200 counts as success; 201 or 204 throws, with the body as message and the
		// status code attached.
		if (!(response.statusCode == 200))
			throw new CspHttpException(response.getBody(),
					response.getBody(), response.getStatusCode());
		return response.getBody();
	}

	/**
	 * Returns false and leaves the map unchanged if name or value is null; otherwise the header is
	 * kept for all later requests on this instance.
	 */
	public boolean addHeader(String name, String value) {
		boolean result = false;

		if (name != null && value != null) {
			headers.put(name, value);
			result = true;
		}
		return result;
	}
}
