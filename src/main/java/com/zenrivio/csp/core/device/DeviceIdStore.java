/*
 * Reads and writes device identity through CspDatabase: tb_deviceinfo holds the client id, nonce,
 * ttl and last enrollment time, and tb_devicenonceinfo lists nonces keyed by client id. Each
 * method opens its own connection and releases it in finally, so no connection is shared between
 * calls. storeDeviceInfo replaces the identity row, and getLastEnrollmentTime reads back the time
 * that storeDeviceInfo stamped.
 */
package com.zenrivio.csp.core.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.util.AppUtils;

import java.util.ArrayList;

public class DeviceIdStore {
	private Context context;

	/**
	 * Parameterized constructor requiring App Context.
	 */
	public DeviceIdStore(Context context) {
		this.context = context;
	}

	/**
	 * Returns the stored device ID information.
	 */
	public DeviceIdentity getDeviceInfo() {
		Cursor cursor = null;
		CspDatabase db = null;
		DeviceIdentity dId = null;
		dId = new DeviceIdentity();
		db = new CspDatabase();
		// The result is null when the database can't be opened. When the table has no row, the
		// result is an empty DeviceIdentity whose getters return "" and a ttl of 0.
		try {
			if (db.openDb(context)) {
				cursor = db
						.rawQuery(
								"SELECT deviceid, tempid, ttl FROM tb_deviceinfo",
								null);
				if (cursor.moveToFirst()) {
						dId.setClientId(cursor.getString(0));
						dId.setNonce(cursor.getString(1));
						// ttl is stored as text. A null or non-numeric value throws here after the
						// client id and nonce are already set, so the caught exception leaves a
						// partly filled object to be returned.
						dId.setTtl(Long.valueOf(cursor.getString(2)));
				}
			} else
				dId = null;
		} catch (Exception ex) {
			LogRouter.error("CspDeviceIdStore",
					"Exception in get : " + ex.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.releaseConnection();
		}
		return dId;
	}

	/**
	 * Returns the list of temp IDs.
	 */
	public ArrayList<String> getNonces(String clientId) {		
		Cursor cursor = null;
		CspDatabase db = null;
		ArrayList<String> nonces = null;
		nonces = new ArrayList<String>();
		db = new CspDatabase();
		try {
			// The result is null if the database can't be opened, and an empty list if the client
			// id has no stored nonces.
			if (db.openDb(context)) {
				cursor = db.rawQuery("SELECT tempid2 FROM tb_devicenonceinfo where tempid1=?", new String[]{clientId});
				if (cursor.moveToFirst()) {
					do {
						nonces.add(cursor.getString(0));
					} while (cursor.moveToNext());
				}
			} else
				nonces = null;
		} catch (Exception ex) {
			LogRouter.error("CspDeviceIdStore",
					"Exception in get : " + ex.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.releaseConnection();
		}
		return nonces;
	}

	/**
	 * Stores the information into store.
	 */
	public boolean storeNonce(String deviceId, String nonce) {
		CspDatabase db = new CspDatabase();
		ContentValues values = null;
		boolean storeSucceeded = false;
		try {
			if (db.openDb(context)) {
				values = new ContentValues();
				values.put("tempid1", deviceId);
				values.put("tempid2", nonce);
				// This method only inserts; it makes no check for an existing deviceId and nonce
				// pair.
				long lRowId = db.insertRow("tb_devicenonceinfo", values);
				if (lRowId > 0)
					storeSucceeded = true;
			}
		} catch (Exception ex) {
			LogRouter.error("CspDeviceIdStore",
					"Exception in CspDeviceIdStore Store : " + ex.getMessage());
		} finally {
			db.releaseConnection();
		}
		return storeSucceeded;
	}

	/**
	 * Store the information into database.
	 */
	public boolean storeDeviceInfo(String deviceId,String newTemptId, String ttl) {
		CspDatabase db = new CspDatabase();
		ContentValues values = null;
		boolean storeSucceeded = false;
		try {
			if (db.openDb(context)) {
				// Delete all rows from device info if any.
				long delCount = db.deleteRows("tb_deviceinfo", null, null);
				// A negative count returns false before anything is inserted, and the finally
				// block still releases the connection.
				if(delCount < 0)
					return false;
				values = new ContentValues();
				values.put("deviceid", deviceId);
				values.put("tempid", newTemptId);
				values.put("ttl", ttl);
				// The time is stored as its decimal string so that getLastEnrollmentTime can parse
				// it back with Long.valueOf.
				values.put("lastEnrollmentTime",String.valueOf(AppUtils.getCurrentTime()));
				long lRowId = db.insertRow("tb_deviceinfo", values);
				if (lRowId > 0)
					storeSucceeded = true;
			}
		} catch (Exception ex) {
			LogRouter.error("CspDeviceIdStore",
					"Exception in Store : " + ex.getMessage());
		} finally {
			db.releaseConnection();
		}
		return storeSucceeded;
	}

	/**
	 * Returns the last Enrollment Time.
	 */
	public long getLastEnrollmentTime() {
		final String TIME_COLUMN = "lastEnrollmentTime";
		// The value stays -1 when the database can't be opened, when the table has no row, or when
		// the stored text fails to parse as a number.
		long timeStamp = -1;
		Cursor cursor = null;
		CspDatabase db = new CspDatabase();
		try {
			if (db.openDb(context)) {
				cursor = db.rawQuery("SELECT " + TIME_COLUMN
						+ " FROM tb_deviceinfo", null);
				if (cursor.moveToFirst()) {
					timeStamp = Long.valueOf(cursor.getString(0));
				}
			}
		} catch (Exception ex) {
			LogRouter.error("CspDeviceIdStore",
					"Exception in get : " + ex.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.releaseConnection();
		}
		return timeStamp;
	}
	
	/**
	 * Deletes the temporary IDs from storage.
	 */
	public boolean deleteNonces(){
		CspDatabase db = new CspDatabase();
		boolean deleteSucceeded = false;
		try {
			if (db.openDb(context)) {
				long delCount = db.deleteRows("tb_devicenonceinfo", null, null);
				// The result is true only when at least one row was deleted. An already empty
				// table gives false even though nothing failed.
				if(delCount > 0)
					deleteSucceeded = true;
			}
		} catch (Exception ex) {
			LogRouter.error("CspDeviceIdStore",
					"Exception in delete : " + ex.getMessage());
		} finally {
			db.releaseConnection();
		}
		return deleteSucceeded;		
	}
}
