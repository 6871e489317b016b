/*
 * Stores and queries app registrations in the tb_appregistration table, where each row holds an
 * app id, an event id, an intent filter and a method name. Each public method opens its own
 * CspDatabase on the stored Context and runs its own query or write, so calls share no connection
 * or cursor and can be made in any order. register keeps its connection open for the duplicate
 * check in isRegistered and then for the insert.
 */
package com.zenrivio.csp.core.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.log.LogRouter;

import java.util.ArrayList;

public class AppRegistrationStore 
{
	private Context context;
	
	public AppRegistrationStore(Context context) {
		this.context = context;
	}
	
	/**
	 * The caller must pass a database that is already open. This method closes only the cursor and
	 * leaves the connection to the caller. It returns true when at least one row matches all four
	 * columns exactly.
	 */
	private boolean isRegistered(CspDatabase db, String appId, String eventId, String intentFilter, String methodName) {
		boolean isFound = false;
        String sql = "SELECT appid FROM tb_appregistration WHERE appid=? AND eventid=? AND intent_filter=? AND methodname=?";
        Cursor cursor = db.rawQuery(sql, new String[] { appId, eventId, intentFilter, methodName });
        try
        {
            if(cursor.moveToFirst()) {
                isFound = true;
            }
        }
        finally
        {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
		return isFound;
	}
	
	/**
	 * Reads the intent filter from the first row for the app id. It returns an empty string when
	 * there is no such row, and null when the database cannot be opened or the query throws.
	 */
	public String getIntentFilter(String appId)
	{
		Cursor cursor = null;
		CspDatabase db = new CspDatabase();
		try
		{
			if(db.openDb(context))
			{
				cursor = db.rawQuery("SELECT intent_filter from tb_appregistration WHERE appid=?",
										new String[] {appId});
				
				if(cursor.moveToFirst())
				{
					String intentFilter = cursor.getString(0);
					return intentFilter;
				}
				return "";
			}			
		}
		catch(Exception ex)
		{
			return null;
		}
        finally
        {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // The finally block runs on every exit, including the returns inside the try block, so
            // the connection is released whether a value, an empty string or null is returned.
            db.releaseConnection();
        }
		return null;
	}

	/**
	 * Returns null rather than an empty list when the database cannot be opened or the query
	 * throws. Callers therefore see an empty list only when the lookup ran and found no rows.
	 */
	public ArrayList<String> getAppIds()
	{
		Cursor cursor = null;
		CspDatabase csdb = new CspDatabase();
		ArrayList<String> appIds = new ArrayList<String>();
		try
		{
			if(csdb.openDb(context))
			{				
				String sql = "SELECT DISTINCT appid from tb_appregistration";
    			String query = sql;
    			cursor = csdb.rawQuery(query, new String[0]);
    			
    			if(cursor.moveToFirst())
    			{
    				appIds.add(cursor.getString(0));
    			}
			}
			else
			{
				appIds = null;
			}
		}
		catch(Exception ex)
		{
			appIds = null;
		}
        finally
        {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            csdb.releaseConnection();
        }
		return appIds;
	}
	
	/**
	 * A null request gives false without opening the database. A row that already matches all four
	 * fields counts as success, and no duplicate is inserted. Otherwise success means insertRow
	 * returned a row id above zero. Exceptions are logged and give false.
	 */
	public boolean register(RegistrationRequest regReq) {
		
		boolean regResult = false;
		CspDatabase db = new CspDatabase();
		if(regReq == null) {
			return regResult;
		}
		try {
			String appId = regReq.getAppId();
			String eventId = regReq.getEventId();
			String intentFilter = regReq.getIntentFilter();
			String methodName = regReq.getMethodName();
			if(db.openDb(context) == false ) {
				return regResult; 
			}
			if(isRegistered(db, appId, eventId, intentFilter, methodName)) {				
				return true;
			}
			ContentValues cv = new ContentValues();
			cv.put("appid", appId);
			cv.put("eventid", eventId);
			cv.put("intent_filter", intentFilter);
			cv.put("methodname", methodName);
			
			long id = db.insertRow("tb_appregistration", cv);
			if(id  > 0) {
				regResult = true;
			}
		}
		catch(Exception e) {
			LogRouter.error("Exception in CspRegistrationStore : ", e.getMessage());
		}
        finally
        {
            db.releaseConnection();
        }
		return regResult;
	}
	
	/**
	 * Returns true only when at least one row for the app id was deleted. Zero deleted rows, a
	 * database that cannot be opened, or an exception all give false.
	 */
	public boolean unregister(String appId) {
		CspDatabase db = new CspDatabase();
		boolean retVal = false;
		try {
			
			if(db.openDb(context)) {
				long count = db.deleteRows("tb_appregistration", "appId=?", new String[] {appId});
				if(count > 0) {
					retVal = true;
				}
				else {
					retVal = false;
				}
			}
		}
		catch(Exception e) {
			LogRouter.error("CspRegistration", "Failed to delete record for appId: " + appId);
			retVal = false;
		}
        return retVal;
	}
}
