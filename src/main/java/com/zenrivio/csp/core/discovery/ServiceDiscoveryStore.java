/*
 * Stores raw discovery replies per app id in tb_servicediscovery, with a ttl column beside the
 * JSON. getResponse rebuilds a ServiceDiscoveryResponse from the stored text, and saveResponse
 * updates or inserts the row.
 */
package com.zenrivio.csp.core.discovery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.log.LogRouter;

public class ServiceDiscoveryStore
{
	private Context context;

	public ServiceDiscoveryStore(Context context)
	{
		this.context = context;
	}

	public ServiceDiscoveryResponse getResponse(String appId)
	{
		Cursor cur = null;
		ServiceDiscoveryResponse response = null;
		CspDatabase db = new CspDatabase();
		String sdjson = "";
		String ttl = "";
		try
		{
			if (db.openDb(context))
			{
				cur = db.rawQuery("SELECT sdjson, ttl FROM tb_servicediscovery WHERE appid=?", new String[] { appId });
				if (cur.moveToFirst())
				{
					sdjson = cur.getString(0);
					ttl = cur.getString(1);
					response = new ServiceDiscoveryResponse();
					if (response.load(sdjson))
					{
						// The ttl column overrides the ttl parsed from the stored JSON.
						response.setTtl(ttl);
					}
					else
					{
						// A row whose JSON fails to parse is treated like a missing row, and null
						// is returned.
						response = null;
					}
				}
			}
		}
		catch (Exception e)
		{
			LogRouter.error("CspServiceDiscoveryStore", "Exception in get : " + e.getMessage());
		}
		finally
		{
			if (cur != null && !cur.isClosed())
			{
				cur.close();
			}
			db.releaseConnection();
		}
		return response;
	}

	public boolean saveResponse(String appId, String sdjson, String ttl)
	{
		long val = 0;
		CspDatabase db = new CspDatabase();
		boolean ret = false;
		try
		{
			if (db.openDb(context))
			{
				ContentValues vals = new ContentValues();

				vals.put("sdjson", sdjson);
				vals.put("ttl", ttl);
				vals.put("routing_params", "");

				// The update matches existing rows by appid. Only when no row changed is appid
				// added to the values and a new row inserted. routing_params is always stored as
				// "", and true means the update count or the new row id is above zero.
				val = db.updateRows("tb_servicediscovery", vals, "appid= ?", new String[] { appId });

				if (val <= 0)
				{
					vals.put("appid", appId);
					val = db.insertRow("tb_servicediscovery", vals);
				}
			}
		}
		catch (Exception e)
		{
			LogRouter.error("CspServiceDiscoveryStore", "Exception in McCSPAppIdStore Store : " + e.getMessage());
		}
		finally
		{
			db.releaseConnection();

		}
		if (val > 0)
		{
			ret = true;
		}
		return ret;
	}
}
