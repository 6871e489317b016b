package com.zenrivio.csp.core.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.log.LogRouter;

import java.util.ArrayList;

/**
 * Device callback storage class.
 */
public class DeviceCallbackStore {
	private Context context;
	
	/**
	 * Parameterized constructor with App Context.
	 */
	public DeviceCallbackStore(Context context) {
		this.context = context;
	}

	/**
	 * Returns the list of stored dll paths, or null if the database could not be opened.
	 */
	public ArrayList<String> getDllPaths() {		
		Cursor cursor = null;
		CspDatabase db = null;
		ArrayList<String> paths = null;
		paths = new ArrayList<String>();
		db = new CspDatabase();
		try {
			if (db.openDb(context)) {
				cursor = db.rawQuery("SELECT * FROM tb_devicecallback", null);
				if (cursor.moveToFirst()) {
					do {
						// Relies on the path being the second column of tb_devicecallback, since
						// the query selects every column.
						paths.add(cursor.getString(1));//pathIndex
					} while (cursor.moveToNext());
				}
			} else
				paths = null;
		} catch (Exception ex) {
			LogRouter.error("CspDeviceIdCallBackStore",
					"Exception in get : " + ex.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			// Runs on every path, including when openDb fails.
			db.releaseConnection();
		}
		return paths;
	}

	/**
	 * Stores the Dll path for the appId, updating an existing row or inserting a new one.
	 */
	public boolean storeCallback(String appId, String path) {
		CspDatabase db = new CspDatabase();
		ContentValues values = null;
		boolean storeSucceeded = false;
		
		try {
			if (db.openDb(context)) {
				values = new ContentValues();
				values.put("dllpath", path);
				// Update first so an appId keeps one row; the result is a count of rows changed.
				long lRowId = db.updateRows("tb_devicecallback", values, "appid = ?", new String[]{appId});
				if (lRowId <= 0){
					// appid is only needed on insert, because the update matches on it instead of
					// setting it.
					values.put("appid", appId);
					lRowId = db.insertRow("tb_devicecallback", values);
				}
				// Holds either the update count or the inserted row id; both mean success only
				// when positive.
				if (lRowId > 0)
					storeSucceeded = true;
			}
		} catch (Exception ex) {
			LogRouter.error("CspDeviceIdCallBackStore",
					"Exception in Store : " + ex.getMessage());
		} finally {
			db.releaseConnection();
		}
		return storeSucceeded;
	}
}
