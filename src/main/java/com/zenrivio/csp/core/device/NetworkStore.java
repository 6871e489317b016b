/*
 * Reads and writes network records in the tb_networkinfo table of the shared database, keyed by
 * the string NetworkInfo2.toKey builds. Each method opens its own CspDatabase and releases it in
 * finally, so calls need no prior setup. saveNetwork updates the row for that key first and
 * inserts a full row only when no row was updated.
 */
package com.zenrivio.csp.core.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.util.AppUtils;

/**
 * DB manager to store and retrieve the Network Information
 */
public class NetworkStore {
	private Context context;
	private static final String CSP_NETWORK_STORE = "CspNetworkStore";

	public NetworkStore(Context context) {
		this.context = context;
	}

	/**
	 * Returns the map keyed by networkid; null if the database cannot be opened, and the partly
	 * filled map if a read throws. Rows with a repeated networkid keep the last one read.
	 */
	public HashMap<String, NetworkInfo2> getNetworks() {
		HashMap<String, NetworkInfo2> networkInfoMap = new HashMap<String, NetworkInfo2>();
		Cursor cursor = null;
		CspDatabase dbManager = new CspDatabase();
		try {
			if (dbManager.openDb(context)) {
				String query = "SELECT networkid,gatewaymac,routermac,ssid,type from tb_networkinfo";
				cursor = dbManager.rawQuery(query,
						null);
				if (cursor.moveToFirst()) {
					do {
						String key = cursor.getString(0);
						NetworkInfo2 ncInfo = new NetworkInfo2();
						ncInfo.setGatewayMac(cursor.getString(1));
						ncInfo.setRouterMac(cursor.getString(2));
						ncInfo.setSsid(cursor.getString(3));
						ncInfo.setType(NetworkInfo2.parseType(cursor
								.getString(4)));
						networkInfoMap.put(key, ncInfo);
					} while (cursor.moveToNext());
				}
				return networkInfoMap;
			}
		} catch (Exception ex) {
			LogRouter
					.error(CSP_NETWORK_STORE, "Exception in get : " + ex.getMessage());
			return networkInfoMap;
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}

			dbManager.releaseConnection();
		}

		return null;
	}

	public boolean saveNetwork(NetworkInfo2 networkInfo) {
		CspDatabase dbManager = new CspDatabase();
		try {
			if (dbManager.openDb(context)) {
				long result = -1;
				ContentValues values = new ContentValues();

				// The update path writes only this column; the descriptive columns are added just
				// before an insert.
				values.put("lastEnrollmentTime", String.valueOf(AppUtils.getCurrentTimeSeconds()));
				String key = networkInfo.toKey();
				String whereClause = "networkid = ?";
				String[] whereArgs = new String[] { key };
				result = dbManager.updateRows("tb_networkinfo",
						values, whereClause, whereArgs);
				// Zero or negative affected rows means no row had this key, so the same values are
				// reused with the remaining columns added.
				if (result <= 0) {

					values.put("networkid", key);
					values.put("gatewaymac", networkInfo.getGatewayMac());
					values.put("routermac", networkInfo.getRouterMac());
					values.put("ssid", networkInfo.getSsid());
					values.put("type", networkInfo.getType().getValue());

					result = dbManager.insertRow(
							"tb_networkinfo", values);

				}
				// Returns true only when the update or insert reported a positive count.
				if (result > 0) {
					return true;
				}
			}
		} catch (Exception ex) {
			LogRouter
					.error(CSP_NETWORK_STORE, "Exception in Store : " + ex.getMessage());
		} finally {
			dbManager.releaseConnection();
		}
		return false;
	}
}
