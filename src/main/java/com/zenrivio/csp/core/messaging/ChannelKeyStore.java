package com.zenrivio.csp.core.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.log.LogRouter;

/**
 * Abstracts all database vendor specific interactions from the Channel Key Fetcher class.
 * This provides a persistence storage for Push Channel keys.
 *
 */
public class ChannelKeyStore {
	private Context context;	/**< context */

	/**
	 * Constructor
	 * @param ctx	- calling context;
	 */
	public ChannelKeyStore(Context ctx) {
		context = ctx;
	}
	
	/**
	 * Fetches the channel details stored for the given Application Id.
	 * @param appId	- registered application ID
	 * @return ChannelDetailSerializer	- channel details
	 */
	public ChannelDetailSerializer getChannelDetails(String appId) {
		// Returns null if the database cannot be opened, the stored JSON fails to parse, or an
		// exception occurs.
		ChannelDetailSerializer chanDetails = null;
		CspDatabase db = new CspDatabase();
		String query = "SELECT channelsjson, ttl FROM tb_channelkeys WHERE appid=?";
		Cursor res = null;
		try {
			if (db.openDb(context)) {
				res = db.rawQuery(query, new String[] { appId });
				String jsonVal = null;
				String strTtl = null;
				// When no row matches, jsonVal stays null and is still passed to fromJson.
				if (res.moveToFirst()) {
					jsonVal = res.getString(0);
					strTtl = res.getString(1);
				}
				chanDetails = new ChannelDetailSerializer();
				if (!chanDetails.fromJson(jsonVal)) {
					chanDetails = null;
					LogRouter.error("CspChannelKeyStore", "Failed to load json from channel key store");
				} else {
					// Replaces the ttl parsed from the JSON with the column value.
					// storeChannelDetails wrote that column as an absolute expiry in milliseconds,
					// which is what isExpired expects.
					chanDetails.setTtl(strTtl);
				}
			}
		} catch (Exception e) {
			LogRouter.error("CspChannelKeyStore", "Exception in CspChannelKeyStore Get : " + e.getMessage());
		} finally {
			// The cursor is closed before the connection is released.
			if(res != null && !res.isClosed()) {
				res.close();
			}
			db.releaseConnection();
		}
		return chanDetails;
	}
	
	/**
	 * store the fetched channel detais into database
	 * @param appId		- registered app id
	 * @param details	- channel details
	 * @return boolean 	- true if success; false in case of error.
	 */
	public boolean storeChannelDetails(String appId, ChannelDetailSerializer details){
		boolean result = false;
		CspDatabase db = new CspDatabase();
		long rowId=0;
		
		if(appId != null && details != null) {
			try {
				// Converts the relative ttl to an absolute expiry before the database opens, e.g.
				// "86400000" is stored as now+86400000. A non-numeric ttl throws here and returns
				// false without touching the table.
				String strTime = String.valueOf(details.getExpiryTime());
				if(db.openDb(context)) {
					ContentValues cv = new ContentValues();
					cv.put("channelsjson", details.toJson());
					cv.put("ttl", strTime);
					// Updates the row first and inserts only if no row changed. appid is added to
					// the values only for the insert.
					rowId = db.updateRows("tb_channelkeys",cv,"appid= ?", new String[]{appId});
					if(rowId <= 0) {
						cv.put("appid", appId);
						rowId = db.insertRow("tb_channelkeys", cv);
					}
				}
				
				if(rowId > 0)
					result = true;
			} catch(Exception e) {
				LogRouter.error("CspChannelKeyStore", "Exception in CspChannelKeyStore Store : " + e.getMessage());
			} finally {
				db.releaseConnection();
			}
		}
		
		return result;
	}

	/**
	 * delete the channel data of the given app id
	 * @param appId	- registered app id
	 * @return boolean	- true in case of success; false otherwise
	 */
	public boolean deleteChannelDetails(String appId) {
		boolean result = false;
		CspDatabase db= new CspDatabase();
		try {
			if(db.openDb(context) == false)
				return false;

			// Deleting zero rows is reported as failure.
			if(db.deleteRows("tb_channelkeys","appId=?", new String[] {appId}) <= 0)
				return false;
			result = true;
		}catch(Exception e) {
			LogRouter.error("CspChannelKeyStore", "Failed to delete record for appId: "+appId);
		} finally {
			db.releaseConnection();
		}
		return result;
	}
}
