/*
 * Models a discovery reply: application id, ttl, profile status and a list of ServerInfo entries
 * parsed from JSON text. It also holds hwid, swid and device id, which only the setters fill.
 * ServiceDiscoveryStore keeps the raw reply with its ttl, and ServiceDiscoveryClient looks up
 * servers by name or fills in the device fields before returning the reply.
 */
package com.zenrivio.csp.core.discovery;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.zenrivio.csp.common.json.JsonReader;
import com.zenrivio.csp.common.log.LogRouter;

public class ServiceDiscoveryResponse
{

	private HashMap<String, String> routingParams;
	private HashMap<String, String> metadata;
	private String applicationId, ttl, profileStatus, hwid, swid, deviceId;

	private ArrayList<ServerInfo> serverUrls;

	public ServiceDiscoveryResponse()
	{
		this.routingParams = new HashMap<String, String>();
		this.metadata = new HashMap<String, String>();
		this.serverUrls = new ArrayList<ServerInfo>();
	}

	public String getApplicationId()
	{
		if (applicationId == null)
		{
			return "";
		}
		return applicationId;
	}

	public void setTtl(String ttl)
	{
		this.ttl = ttl;

	}

	public String getTtl()
	{
		if (ttl == null)
		{
			return "";
		}
		return ttl;
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public String getProfileStatus()
	{
		if (profileStatus == null)
		{
			return "";
		}
		return profileStatus;
	}

	public void setHwid(String hwid)
	{
		this.hwid = hwid;
	}

	public String getDeviceId()
	{
		if (deviceId == null)
		{
			return "";
		}
		return deviceId;
	}

	public void setSwid(String swid)
	{
		this.swid = swid;
	}

	/**
	 * This is a case-sensitive exact match. The first server with that name wins, and null means
	 * none matched.
	 */
	public ServerInfo getServerByName(String serviceName)
	{
		for (ServerInfo server : serverUrls)
		{
			if (server.getServiceName().compareTo(serviceName) == 0)
			{
				return server;
			}
		}
		return null;
	}

	public String getHwid()
	{
		if (hwid == null)
		{
			return "";
		}
		return hwid;
	}

	public String getSwid()
	{
		if (swid == null)
		{
			return "";
		}
		return swid;
	}

	/**
	 * Servers are appended to the existing list, so loading twice on one object accumulates
	 * entries.
	 */
	public boolean load(String input)
	{
		String urls;
		JsonReader jsonr = new JsonReader();
		try
		{
			jsonr.load(input, true);
			applicationId = jsonr.getString("application_id", true, false, false);
			ttl = jsonr.getString("ttl", true, false, false);
			profileStatus = jsonr.getString("profile_status", true, false, false);
			// A urls value that is not a JSON array, or a bad entry, is logged without failing the
			// load, and servers read before the error stay. Each entry is added even when
			// ServerInfo.load returns false.
			urls = jsonr.getString("urls", false, false, false);
			try
			{
				JSONArray jsonArray = new JSONArray(urls);
				for (int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					ServerInfo server = new ServerInfo();
					server.load(jsonObject.toString());
					serverUrls.add(server);
				}
			}
			catch (Exception e)
			{
				LogRouter.error("CspServiceDiscoverySerializer", "Exception in parsing URL in load :" + e.getMessage());
			}
		}
		catch (Exception ex)
		{
			LogRouter.error("CspServiceDiscoverySerializer", "Exception in load :" + ex.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * The live list is returned, so changes made by the caller alter this response.
	 */
	public ArrayList<ServerInfo> getServerUrls()
	{
		return this.serverUrls;
	}

	/**
	 * Writes a one-element array holding every field, including the device fields, indented three
	 * spaces. Any error yields "".
	 */
	public String toJson()
	{
		JSONArray jsonAry;
		String ret = "";
		try
		{
			jsonAry = new JSONArray();
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("application_id", getApplicationId());
			jsonObj.put("ttl", getTtl());
			jsonObj.put("profile_status", getProfileStatus());
			jsonObj.put("hwid", getHwid());
			jsonObj.put("swid", getSwid());
			jsonObj.put("deviceid", getDeviceId());
			JSONArray jsonURLAry = new JSONArray();
			for (ServerInfo url : serverUrls)
			{
				jsonURLAry.put(url.toJson());
			}
			jsonObj.put("urls", jsonURLAry);
			jsonAry.put(jsonObj);
			ret = jsonAry.toString(3);
		}
		catch (Exception e)
		{
		}
		return ret;
	}

}
