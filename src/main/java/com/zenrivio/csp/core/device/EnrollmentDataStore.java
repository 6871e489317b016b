/*
 * Keeps per-app enrollment data strings in tb_appData, with appid, data and a lastUpdateTime stamp
 * that is set on insert. Reads fetch one app's data, every app's data, or every timestamp. Writes
 * insert one row or delete an app's rows. Each method opens a fresh CspDatabase, closes its cursor
 * and releases the connection in finally.
 */
package com.zenrivio.csp.core.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Store for enrollment data
 */

public class EnrollmentDataStore {
	private Context context;

	public EnrollmentDataStore(Context context){
		this.context = context;
	}
	
	/**
	 * Get EnrollmentData from DB
	 */
	public String getEnrollmentData(String appId){
		final String DATA_COLUMN = "data";
		String data = null;
		Cursor cursor = null;
		CspDatabase db = new CspDatabase();
		try {
			if (db.openDb(context)) {
				cursor = db.rawQuery("SELECT " + DATA_COLUMN
						+ " from tb_appData WHERE appid=?", new String[]{appId});
				// Only the first matching row is read. The result is null when no row matches,
				// when the database can't be opened, or when the query throws.
				if (cursor.moveToFirst()) {
					data = cursor.getString(0);
				}
			}
		} catch (Exception ex) {
			LogRouter.error("CspEnrollmentDataStore",
					"Exception in CspEnrollmentDataStore get : " + ex.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.releaseConnection();
		}
		return data;
	}
	
	/**
	 * Get All App Enrollment data from DB, or null if the database could not be opened.
	 */
	public HashMap<String,String> getAllEnrollmentData(){
		// The result is null when the database can't be opened and an empty map when there are no
		// rows. An exception mid-read returns the entries gathered so far.
		HashMap<String,String> returnVal = new HashMap<String,String>();
		Cursor cursor = null;
		CspDatabase db = new CspDatabase();
		try {
			if (db.openDb(context)) {
				cursor = db.rawQuery("SELECT appid, data from tb_appData", null);
				if (cursor.moveToFirst()) {
					do {
						// Rows that share an appid collapse into one entry, and the later row's
						// data wins.
						returnVal.put(cursor.getString(0),cursor.getString(1));
					}while(cursor.moveToNext());
				}
			} else
				returnVal = null;
		} catch (Exception ex) {
			
			LogRouter.error("CspEnrollmentDataStore",
					"Exception in CspEnrollmentDataStore get : " + ex.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.releaseConnection();
		}
		return returnVal;	
	}
	
	/**
	 * This function stores EnrollmentData for each AppId from enrollment response's data.
	 */
	public boolean storeEnrollmentData(String appId, String data){
		CspDatabase db = new CspDatabase();
		boolean storeSucceeded = false;
		
		try {
			if (db.openDb(context)) {
				ContentValues values = new ContentValues();
				values.put("appid", appId);
				values.put("data", data);
				// The stamp is stored as a decimal string, which getLastUpdateTimes parses back
				// into a long.
				values.put("lastUpdateTime",String.valueOf(AppUtils.getCurrentTime()));
				// This method always inserts and never updates an existing row for the same appId,
				// so more than one row per appId can exist unless the table forbids it.
				long lRowId = db.insertRow("tb_appData", values);				
				if (lRowId > 0)
					storeSucceeded = true;
			}
		} catch (Exception ex) {
			LogRouter.error("CspEnrollmentDataStore",
					"Exception in Store : " + ex.getMessage());
		} finally {
			db.releaseConnection();
		}
		return storeSucceeded;
	}
	
	/**
	 * Returns one timestamp per tb_appData row: an empty list when the table is empty and null
	 * when the database can't be opened.
	 */
	public ArrayList<Long> getLastUpdateTimes(){
		final String TIME_COLUMN = "lastUpdateTime";
		ArrayList<Long> timeStamps = null;
		Cursor cursor = null;
		CspDatabase db = new CspDatabase();
		try {
			if (db.openDb(context)) {
				cursor = db.rawQuery("SELECT " + TIME_COLUMN
						+ " FROM tb_appData", null);	
				timeStamps = new ArrayList<Long>();
				if (cursor.moveToFirst()) {
					do {
						timeStamps.add(Long.valueOf((cursor.getString(0))));
					} while (cursor.moveToNext());	
				}
			}
		} catch (Exception ex) {
			// A single null or non-numeric timestamp makes Long.valueOf throw, which discards the
			// whole list instead of returning a partial one.
			timeStamps = null;
			LogRouter.error("CspEnrollmentDataStore",
					"Exception in CspEnrollmentDataStore GetLastUpdateTime : " + ex.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.releaseConnection();
		}
		return timeStamps;
	}
	
	public boolean deleteEnrollmentData(String appId){
		CspDatabase db = new CspDatabase();
		boolean deleteSucceeded = false;
		try {
			if (db.openDb(context)) {
				long delCount = db.deleteRows("tb_appData", "appid =?", new String[]{appId});
				// The result is true only if at least one row for appId was removed; an appId with
				// no rows gives false.
				if(delCount > 0)
					deleteSucceeded = true;
			}
		} catch (Exception ex) {
			LogRouter.error("CspEnrollmentDataStore",
					"Exception in delete : " + ex.getMessage());
		} finally {
			db.releaseConnection();
		}
		return deleteSucceeded;
	}
}
