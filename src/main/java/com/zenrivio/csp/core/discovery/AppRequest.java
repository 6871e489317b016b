/*
 * Describes one application entry of a discovery request and turns it into the JSON object placed
 * in the request's app list.
 */
package com.zenrivio.csp.core.discovery;

import java.util.HashMap;

import org.json.JSONObject;

import com.zenrivio.csp.common.log.LogRouter;

public class AppRequest
{
	private String appId, ppVersion;
	private HashMap<String, String> routingParams;

	public String getAppId()
	{
		if (appId == null)
		{
			return "";
		}
		return appId;
	}

	public void setAppId(String appId)
	{
		this.appId = appId;
	}

	public void setRoutingParams(HashMap<String, String> routingParams)
	{
		this.routingParams = routingParams;
	}

	public String getPpVersion()
	{
		if (ppVersion == null)
		{
			return "";
		}
		return ppVersion;
	}

	public void setPpVersion(String ppVersion)
	{
		this.ppVersion = ppVersion;
	}

	/**
	 * A fresh empty map is returned when unset, so changes a caller makes to it are not kept.
	 */
	public HashMap<String, String> getRoutingParams()
	{
		if (routingParams == null)
		{
			return new HashMap<String, String>();
		}
		return routingParams;
	}

	/**
	 * application_id and pp_version are always written, as "" when unset. routing_params is added
	 * only when the map is non-empty, with each entry copied as a string member. A JSON error is
	 * logged and the object built so far is returned.
	 */
	public JSONObject toJson()
	{
		JSONObject obj = new JSONObject();

		try
		{
			obj.put("application_id", getAppId());
			obj.put("pp_version", getPpVersion());
			if (getRoutingParams().size() > 0)
			{
				JSONObject params = new JSONObject();
				for (String key : routingParams.keySet())
				{
					params.put(key, routingParams.get(key));
				}
				obj.put("routing_params", params);
			}
		}
		catch (Exception e)
		{
			LogRouter.error("CspAppRequest", "Exception in getCSPServerInfo :" + e.getMessage());
		}
		return obj;
	}
}
