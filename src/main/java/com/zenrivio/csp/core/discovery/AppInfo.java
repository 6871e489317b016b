/*
 * Holds the application fields parsed from a JSON string by load2: id, op, pp version, device-id
 * callback and routing parameters. Getters turn unset fields into "" or a fresh empty map, so
 * callers need no null checks.
 */
package com.zenrivio.csp.core.discovery;

import java.util.HashMap;

import com.zenrivio.csp.common.json.JsonReader;
import com.zenrivio.csp.common.log.LogRouter;

public class AppInfo
{

	private String appId, op, ppVersion, deviceIdCallback;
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

	public String getOp()
	{
		if (op == null)
		{
			return "";
		}
		return op;
	}

	public void setOp(String op)
	{
		this.op = op;
	}

	public String getPpVersion()
	{
		if (ppVersion == null)
		{
			return "";
		}
		return ppVersion;
	}

	/**
	 * Returns true only when every field parsed. An id longer than 50 characters returns false
	 * after appId has already been assigned, and the other fields keep their earlier values. Parse
	 * errors are logged, not thrown.
	 */
	public boolean load2(String input)
	{
		boolean ret = false;
		JsonReader jsonr = new JsonReader();
		try
		{
			jsonr.load(input, false);
			appId = jsonr.getString("application_id", true, false, false);
			if (appId.length() > 50)
			{
				LogRouter.error("CspAppInfoSerializer", "App Id length greater than 50 in load()");
				return ret;
			}

			op = jsonr.getString("op", true, false, false);
			ppVersion = jsonr.getString("pp_version", false, false, false);
			deviceIdCallback = jsonr.getString("device_id_callback", false, false, false);
			routingParams = jsonr.getStringMap("routing_params", false);
			ret = true;
		}
		catch (Exception e)
		{
			LogRouter.error("CspAppInfoSerializer", "Exception in load :" + e.getMessage());
		}
		return ret;
	}

	public String getDeviceIdCallback()
	{
		if (deviceIdCallback == null)
		{
			return "";
		}
		return deviceIdCallback;
	}

	public HashMap<String, String> getRoutingParams()
	{
		if (routingParams == null)
		{
			return new HashMap<String, String>();
		}
		return routingParams;
	}

}
