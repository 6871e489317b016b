package com.zenrivio.csp.core.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.log.LogRouter;

/**
 * This class provides the APIs to store/delete/update/get the CDC data to/from underlying database
 * Table used: tb_cdcstore
 *
 */
public class CdcStore {
	/**
	 * One instance mirrors one tb_cdcstore row. Fields keep their defaults until load() finds a
	 * row or a setter runs, and store() writes every field back.
	 */
	private String appId;
	private String serviceName;
	private long ttl = 0L;
	private String data;
	private boolean protectedData = false;
	private int refreshInterval = 0;
	private String action;
	private String initParams;
	private Context context;

	public CdcStore(Context context) {
		this.context = context;
	}

	/**
	 * This method returns service name
	 * @return serviceName service name
	 */
	public String getServiceName() {
		// Null fields read back as "", so callers can test isEmpty() without a null check;
		// fetchDataAsync relies on this for init params.
		return serviceName == null ? "" : serviceName;
	}

	/**
	 * This method sets refresh interval
	 * @param refreshInterval refresh interval
	 */
	public void setRefreshInterval(int refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	/**
	 * This method sets ttl interval
	 * @param ttl ttl interval
	 */
	public void setTtl(long ttl) {
		this.ttl = ttl;
	}

	/**
	 * This method sets data
	 * @param data data
	 */
	public void setData(String data) {
		this.data = data;
	}

	/**
	 * This method sets protected data value
	 * @param protectedData protected data value
	 */
	public void setProtected(boolean protectedData) {
		this.protectedData = protectedData;
	}

	/**
	 * This method is used to fetch Data
	 * @param app_app_id app id
	 * @param svc_name service name
	 * @return true/false
	 */
	public boolean load(String app_app_id, String svc_name) {
		boolean bSuccess = false;
		Cursor cursor = null;
		CspDatabase db = new CspDatabase();
		try {
			if (db.openDb(context)) {
				// Rows are keyed by app id and service name joined with no separator, e.g. "A1"
				// and "CDC_X" give "A1CDC_X"; store() and delete() build the same key.
				cursor = db.rawQuery(
						"SELECT svc_data, action, init_params, ttl, refresh_interval, protected "
								+ "FROM tb_cdcstore WHERE app_id_svc_name=?;",
								new String[] {app_app_id + svc_name });
				if (cursor.moveToFirst()) {
					// If several rows match, each one overwrites the fields, so the last row read
					// wins.
					do {
						this.appId = app_app_id;
						this.serviceName = svc_name;
						this.data = cursor.getString(0);
						this.action = cursor.getString(1);
						this.initParams = cursor.getString(2);
						// ttl and refresh_interval are parsed from text. A non-numeric value
						// throws into the catch below, and fields already assigned from that row
						// keep their new values.
						this.ttl = Long.valueOf(cursor.getString(3));
						this.refreshInterval = Integer.valueOf(cursor
								.getString(4));
						// protected is kept as the text of a boolean, so only an exact "true"
						// reads back as true; a null column throws here.
						this.protectedData = cursor.getString(5).compareTo(
								"true") == 0;
						bSuccess = true;
					} while (cursor.moveToNext());
				}
			}
		} catch (Exception e) {
			LogRouter.error("CdcStore",
					"Exception in get : " + e.getMessage());
		} finally {
			// Cursor and connection are released even when parsing fails.
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			db.releaseConnection();
		}
		return bSuccess;
	}

	/**
	 * This method returns data
	 * @return data data
	 */
	public String getData() {
		return data == null ? "" : data;
	}

	/**
	 * This method sets the action(refresh, delete)
	 * @param action action to be set
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * This method is used to store data
	 * @param app_app_id app id
	 * @param svc_name service name
	 * @return true/false
	 */
	public boolean store(String app_app_id, String svc_name) {
		boolean bSuccess = false;
		CspDatabase db = new CspDatabase();
		try {
			if (db.openDb(context)) {
				ContentValues c = new ContentValues();
				c.put("app_id_svc_name", app_app_id + svc_name);
				c.put("svc_data", data);
				c.put("action", this.action);
				c.put("init_params", this.initParams);
				c.put("ttl", ttl);
				c.put("refresh_interval", refreshInterval);
				// Written as "true" or "false" to match the string comparison in load().
				c.put("protected", String.valueOf(protectedData));
				// Replacing is tried first, with a plain insert as the fallback when it reports no
				// row id. Success means either call returned a positive row id.
				long iReturnCode = db.replaceRow("tb_cdcstore", c);
				if (iReturnCode <= 0) {
					iReturnCode = db.insertRow("tb_cdcstore", c);
				}
				if (iReturnCode > 0) {
					bSuccess = true;
				}
			}
		} catch (Exception e) {
			LogRouter.error("CdcStore",
					"Exception in Store : " + e.getMessage());
		} finally {
			db.releaseConnection();
		}
		return bSuccess;
	}

	/**
	 * This method returns initParams
	 * @return initParams initParams
	 */
	public String getInitParams() {
		return initParams == null ? "" : initParams;
	}

	/**
	 * This method sets init params
	 * @param initParams init params
	 */
	public void setInitParams(String initParams) {
		this.initParams = initParams;
	}

	/**
	 * This method is used delete data
	 * @param app_app_id app id
	 * @param svc_name service name
	 * @return true/false
	 */
	public boolean delete(String app_app_id, String svc_name) {
		boolean bSuccess = false;
		CspDatabase db = new CspDatabase();
		try {
			if (db.openDb(context)) {
				long iAffectedRows = db.deleteRows("tb_cdcstore",
						"app_id_svc_name = ?",
						new String[] {app_app_id + svc_name });
				// Deleting a key that has no row returns false rather than throwing.
				if (iAffectedRows > 0) {
					bSuccess = true;
				}
			}
		} catch (Exception e) {
			LogRouter.error("CdcStore",
					"Exception in delete : " + e.getMessage());
		} finally {
			db.releaseConnection();
		}
		return bSuccess;
	}

	/**
	 * This method returns ttl interval
	 * @return ttl interval
	 */
	public long getTtl() {
		return ttl;
	}

	/**
	 * This method returns protected
	 * @return protected
	 */
	public boolean isProtected() {
		return protectedData;
	}
}
