/*
 * Keeps one state string per application id in the tb_appid table. Each method opens its own
 * CspDatabase and releases it in a finally block, so a failed query still frees the connection.
 * Errors are logged and turned into a default result instead of being thrown.
 */
package com.zenrivio.csp.core.discovery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.log.LogRouter;

public class AppIdStore
{
	private Context context;

	public AppIdStore(Context context)
	{
		this.context = context;
	}

	/**
	 * No row, a null or empty value, or any exception all give "0", so an unset app looks the same
	 * as a failed read.
	 */
	public String getState(String appId)
	{
		Cursor cur = null;
		CspDatabase db = new CspDatabase();
		String state = "";

		try
		{
			if (db.openDb(context))
			{
				cur = db.rawQuery("SELECT state FROM tb_appid where app_id=?", new String[]
				{ appId });
				if (cur.moveToFirst())
				{
					state = cur.getString(0);
				}
			}
		}
		catch (Exception e)
		{
			LogRouter.error("CspAppIdStore", "Exception in get : " + e.getMessage());
		}
		finally
		{
			if (cur != null && !cur.isClosed())
			{
				cur.close();
			}
			db.releaseConnection();
		}
		if (state == null || state.isEmpty())
		{
			state = "0";
		}
		return state;
	}

	/**
	 * Keys are the first column of SELECT * and values the second, so this relies on the table's
	 * column order. An error part-way through returns the rows read so far.
	 */
	public HashMap<String, String> getAllStates()
	{
		Cursor cur = null;
		HashMap<String, String> stateList = new HashMap<String, String>();
		CspDatabase db = new CspDatabase();
		try
		{
			if (db.openDb(context))
			{
				cur = db.rawQuery("SELECT * FROM tb_appid", null);
				if (cur.moveToFirst())
				{
					do
					{
						stateList.put(cur.getString(0), cur.getString(1));
					} while (cur.moveToNext());
				}
			}
		}
		catch (Exception e)
		{
			LogRouter.error("CspAppIdStore", "Exception in get : " + e.getMessage());
		}
		finally
		{
			if (cur != null && !cur.isClosed())
			{
				cur.close();
			}
			db.releaseConnection();
		}
		return stateList;
	}

	public boolean saveState(String appId, String state)
	{
		boolean ret = false;
		long val = 0;
		CspDatabase db = new CspDatabase();
		try
		{
			if (db.openDb(context))
			{
				ContentValues vals = new ContentValues();

				vals.put("app_id", appId);
				vals.put("state", state);

				// Replace is tried first, and a plain insert is tried only when replace returns
				// zero or less. Success means the last result is above zero.
				val = db.replaceRow("tb_appid", vals);
				if (val <= 0)
				{
					val = db.insertRow("tb_appid", vals);
				}
			}
		}
		catch (Exception e)
		{
			LogRouter.error("CspAppIdStore", "Exception in Store : " + e.getMessage());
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
