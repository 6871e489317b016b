/*
 * Collects the top-level fields of a discovery request and its per-app entries, and serializes
 * them into the JSON string that ServiceDiscoveryClient posts.
 */
package com.zenrivio.csp.core.discovery;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDiscoveryRequest
{
	private String locale, clientId, nonce, op, sdkVersion, env;
	private ArrayList<AppRequest> apps;

	public ServiceDiscoveryRequest()
	{
		apps = new ArrayList<AppRequest>();
	}

	public String getLocale()
	{
		if (locale == null)
		{
			return "";
		}
		return locale;
	}

	public void setLocale(String locale)
	{
		this.locale = locale;
	}

	public void setApps(ArrayList<AppRequest> apps)
	{
		this.apps = apps;
	}

	public String getClientId()
	{
		if (clientId == null)
		{
			return "";
		}
		return clientId;
	}

	public void setClientId(String clientId)
	{
		this.clientId = clientId;
	}

	public String getNonce()
	{
		if (nonce == null)
		{
			return "";
		}
		return nonce;
	}

	public void setNonce(String nonce)
	{
		this.nonce = nonce;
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

	public String getSdkVersion()
	{
		if (sdkVersion == null)
		{
			return "";
		}
		return sdkVersion;
	}

	public void setSdkVersion(String sdkVersion)
	{
		this.sdkVersion = sdkVersion;
	}

	public ArrayList<AppRequest> getApps()
	{
		if (apps == null)
		{
			return new ArrayList<AppRequest>();
		}
		return apps;
	}

	public void setEnv(String env)
	{
		this.env = env;
	}

	/**
	 * Unset string fields are written as "", except env, which is written as-is. org.json's put
	 * with a null value drops the key, so env is absent until setEnv is called. app_list appears
	 * only when there is at least one app. A JSONException yields "", and the caller posts that as
	 * the body.
	 */
	public String toJson()
	{
		String ret = "";
		try
		{
			JSONObject jsonReq = new JSONObject();
			jsonReq.put("locale", getLocale());
			jsonReq.put("client_id", getClientId());
			jsonReq.put("nonce", getNonce());
			jsonReq.put("op", getOp());
			jsonReq.put("sdk_version", getSdkVersion());
			jsonReq.put("env", env);
			if (getApps().size() > 0)
			{
				JSONArray jsonArray = new JSONArray();
				for (AppRequest app : apps)
				{
					jsonArray.put(app.toJson());
				}
				jsonReq.put("app_list", jsonArray);
			}
			ret = jsonReq.toString();
		}
		catch (JSONException e)
		{
		}
		return ret;
	}
}
