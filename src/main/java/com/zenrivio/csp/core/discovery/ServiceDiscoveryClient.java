/*
 * Finds server URLs for an application through the discovery service. fetchResponse uses an
 * unexpired stored response from ServiceDiscoveryStore when there is one; otherwise it builds a
 * request, posts it, parses the reply and stores it. The allowEnrollment flag and the endpoint URL
 * are static, so all instances share them. getServerInfo holds the class lock while it works, but
 * getDiscoveryResponse does not.
 */
package com.zenrivio.csp.core.discovery;

import android.content.Context;

import com.zenrivio.csp.common.RESTErrors;
import com.zenrivio.csp.common.env.EnvStore;
import com.zenrivio.csp.common.http.CspHttpClient;
import com.zenrivio.csp.common.log.CloudEventLogger;
import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.core.AppInfoProvider;
import com.zenrivio.csp.core.device.CspSessionProvider;
import com.zenrivio.csp.core.device.DeviceIdentity;
import com.zenrivio.csp.sdk.CspHttpException;
import com.zenrivio.csp.util.AppUtils;
import com.zenrivio.csp.util.CspRuntimeFlags;

import java.util.ArrayList;

public class ServiceDiscoveryClient
{
	private Context context;
	private static boolean allowEnrollment = true;
	private static String cachedDiscoveryUrl = "";

	public ServiceDiscoveryClient(Context context)
	{
		this.context = context;
	}

	private String buildDiscoveryUrl()
	{
		/* If we have a cached discovery URL then use it */
		if (cachedDiscoveryUrl.isEmpty())
		{
			/* put infix and tld */
			String env = (new EnvStore(this.context)).getEnvironment();
			String infx = ".";
			String tld = "com";
			if (env.compareTo(".") != 0)
			{
				String[] fields = env.split("\\.");
				if (fields.length > 1)
				{
					infx += fields[0] + ".";
					tld = fields[1];
				}
				else
				{
					infx += env + ".";
				}
			}
			if (tld == null || tld.isEmpty())
			{
				tld = "com";
			}
			cachedDiscoveryUrl = String.format("https://servicediscovery%sccs.%s.example/applicationurls", infx, tld);
		}
		return cachedDiscoveryUrl;
	}

	private ServiceDiscoveryResponse fetchResponse(AppInfo appInfo)
	{
		ServiceDiscoveryResponse response = getCachedResponse(appInfo);
		if (response == null)
		{
			String httpResp = requestResponseBody(appInfo);
			// Bodies that are empty or over 20 KiB (20480 characters) are logged and rejected. An
			// accepted body must both parse and be stored, or null is returned.
			if (!httpResp.isEmpty() && httpResp.length() <= 20 * 1024)
			{
				response = new ServiceDiscoveryResponse();
				if (!response.load(httpResp)
						|| !new ServiceDiscoveryStore(context).saveResponse(appInfo.getAppId(), httpResp, response.getTtl()))
				{
					response = null;
				}
			}
			else
			{
				CloudEventLogger.getInstance(this.context).logException("CspServiceDiscovery",
						String.format("Invalid Service discovery response, size=%d", httpResp.length()));
				response = null;
			}
		}
		return response;
	}

	private ServiceDiscoveryResponse getCachedResponse(AppInfo appInfo)
	{
		ServiceDiscoveryResponse response = null;
		ServiceDiscoveryStore serviceDiscoveryStore = new ServiceDiscoveryStore(context);

		response = serviceDiscoveryStore.getResponse(appInfo.getAppId());
		if (response != null)
		{
			// The stored ttl is read as an expiry time and compared with
			// AppUtils.getCurrentTime(). A ttl that is not a decimal integer makes Long.valueOf
			// throw, and the exception leaves this method.
			if (AppUtils.getCurrentTime() > Long.valueOf(response.getTtl()))
			{
				response = null;
			}
		}
		return response;
	}

	private String requestResponseBody(AppInfo appInfo)
	{
		String response = "";
		String jsonRequest = null;

		jsonRequest = buildRequestBody(appInfo);
		String discoveryEndpoint = buildDiscoveryUrl();

		/*
		 * we will retry once on an empty response or in the case of "device_id/nonce mismatch"
		 */
		for (int i = 0; i < 2; i++)
		{
			// At most two posts are made, both with the same body built above. A non-empty reply
			// ends the loop, as does any HTTP error other than the client-id/nonce mismatch code.
			// After a mismatch, a successful forced re-enrollment lets the second post run.
			try
			{
				response = new CspHttpClient(this.context).postRequest(discoveryEndpoint, jsonRequest, "application/json",
						"CSP_APP_ID_PLACEHOLDER");
				if (response != null && !response.isEmpty())
				{
					break;
				}
			}
			catch (CspHttpException e)
			{
				if (e.getErrorCode() != Integer.valueOf(RESTErrors.ClientIdNonceMistch.toString()))
				{
					break;
				}
				else
				{
					// While this is false, buildRequestBody leaves out client id and nonce; it is
					// set back once enrollment returns.
					allowEnrollment = false;
					LogRouter.debug("CspServiceDiscovery", "device_id/nonce mismatch, forcing re-enrollment.");

					// true forces re-enrollment
					String deviceId = new CspSessionProvider(context).getIdentity(true).getClientId();
					allowEnrollment = true;
					if (deviceId == null || deviceId.isEmpty())
					{
						LogRouter.error("CspServiceDiscovery", "re-enrollment failed.");
						break;
					}
					else
					{
						LogRouter.debug("CspServiceDiscovery", "device_id/nonce mismatch, re-enrollment succeeded.");
					}
				}
			}
		}
		return response;
	}

	private String buildRequestBody(AppInfo appInfo)
	{
		String jsonRequest;
		ServiceDiscoveryRequest request = new ServiceDiscoveryRequest();

		// Client id and nonce are sent only when enrollment is allowed and an identity exists;
		// otherwise they go out as "".
		if (allowEnrollment)
		{
			DeviceIdentity identity = new CspSessionProvider(context).getIdentity();
			if (identity != null)
			{
				request.setClientId(identity.getClientId());
				request.setNonce(identity.getNonce());
			}
		}

		request.setOp(appInfo.getOp());
		request.setSdkVersion(CspRuntimeFlags.getSdkVersion());
		request.setLocale(AppUtils.getLocale());

		ArrayList<AppRequest> appList = new ArrayList<AppRequest>();
		AppRequest app = new AppRequest();
		app.setAppId(appInfo.getAppId());
		app.setPpVersion(appInfo.getPpVersion());
		app.setRoutingParams(appInfo.getRoutingParams());
		appList.add(app);

		request.setApps(appList);

		request.setEnv((new EnvStore(this.context)).getEnvironmentPrefix());
		jsonRequest = request.toJson();
		return jsonRequest;
	}

	/**
	 * Get ServerUrls for service name
	 *
	 * @param serviceName name of the service to look up
	 * @return the server info, or null if none was found
	 */
	public ServerInfo getServerInfo(String serviceName)
	{
		ServerInfo serverInfo = null;
		synchronized (ServiceDiscoveryClient.class)
		{
			try
			{

				// Only the app id comes from AppInfoProvider and op is "get", so the request
				// carries an empty pp_version and no routing params. Any exception is logged and
				// null is returned.
				AppInfo appInfo = new AppInfo();
				appInfo.setAppId(AppInfoProvider.getAppInfo(context, "CSP_APP_ID_PLACEHOLDER").getAppId());
				appInfo.setOp("get");
				ServiceDiscoveryResponse serviceDiscoveryResponse = fetchResponse(appInfo);
				if (serviceDiscoveryResponse != null)
				{
					serverInfo = serviceDiscoveryResponse.getServerByName(serviceName);
				}
			}
			catch (Exception ex)
			{
				LogRouter.error("CspServiceDiscovery", "Exception in getCSPServerInfo :" + ex.getMessage());
			}
		}
		return serverInfo;
	}

	public ServiceDiscoveryResponse getDiscoveryResponse(AppInfo appInfo)
	{

		// A found response is tagged with the hardware id, the software id and the client id from
		// getIdentity(false), which does not force re-enrollment.
		ServiceDiscoveryResponse serviceDiscoveryResponse = fetchResponse(appInfo);
		if (serviceDiscoveryResponse != null)
		{
			serviceDiscoveryResponse.setHwid(AppUtils.getHwid(this.context));
			serviceDiscoveryResponse.setSwid(AppUtils.getSwid(this.context));
			serviceDiscoveryResponse.setDeviceId(new CspSessionProvider(this.context).getIdentity(false).getClientId());
		}

		return serviceDiscoveryResponse;
	}

}
