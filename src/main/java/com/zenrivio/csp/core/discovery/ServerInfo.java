/*
 * Holds one service's name with its primary and secondary base URLs, read from JSON by load and
 * written back by toJson.
 */
package com.zenrivio.csp.core.discovery;

import org.json.JSONObject;

import com.zenrivio.csp.common.json.JsonReader;
import com.zenrivio.csp.common.log.LogRouter;

public class ServerInfo
{

	private String serviceName, primaryUrl, secondaryUrl;

	private String normalizeUrl(String url)
	{
		if (url == null)
		{
			return "";
		}
		if (url.compareToIgnoreCase("null") == 0 || url.isEmpty())
		{
			return url;
		}
		StringBuffer buffer = new StringBuffer();
		int urlPramIndex = url.indexOf("(");
		if (urlPramIndex != -1)
		{
			buffer.append(url.substring(0, urlPramIndex));
		}
		else
		{
			buffer.append(url);
		}

		url = buffer.toString();
		// A URL that starts with "(" leaves an empty string here, so charAt(-1) throws and load
		// returns false.
		char lastChar = url.charAt(url.length() - 1);
		if (lastChar != '/')
		{
			url += "/";
		}
		return url;
	}

	public String getServiceName()
	{
		if (serviceName == null)
		{
			return "";
		}
		return serviceName;
	}

	/**
	 * Fields set before an exception keep their values even though false is returned.
	 */
	public boolean load(String input)
	{
		JsonReader jsonr = new JsonReader();
		try
		{
			jsonr.load(input, false);
			serviceName = jsonr.getString("service_name", true, false, false);
			primaryUrl = normalizeUrl(jsonr.getString("primary_url", true, false, false));
			secondaryUrl = normalizeUrl(jsonr.getString("secondary_url", false, false, false));
		}
		catch (Exception e)
		{
			LogRouter.error("CspServerSerializer", "Exception in load :" + e.getMessage());
			return false;
		}
		return true;
	}

	public String getPrimaryUrl()
	{
		if (primaryUrl == null)
		{
			return "";
		}
		return primaryUrl;
	}

	public String getSecondaryUrl()
	{
		if (secondaryUrl == null)
		{
			return "";
		}
		return secondaryUrl;
	}

	public JSONObject toJson()
	{
		JSONObject jsonServer = new JSONObject();
		try
		{
			jsonServer.put("service_name", getServiceName());
			jsonServer.put("primary_url", getPrimaryUrl());
			jsonServer.put("secondary_url", getSecondaryUrl());
		}
		catch (Exception e)
		{
		}
		return jsonServer;
	}

}
