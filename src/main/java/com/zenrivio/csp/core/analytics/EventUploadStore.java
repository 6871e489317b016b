/*
 * Keeps the last event upload time as a string in tb_eventupload, one entry per application and
 * event type. getLastUploadTime reads it. storeUploadTime writes it by update-then-insert, so a
 * new row is added only when no row exists yet for that pair.
 */
package com.zenrivio.csp.core.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.log.LogRouter;

public class EventUploadStore {
    private Context context;

    public EventUploadStore(Context context) {
        this.context = context;
    }

    /**
     * This method returns the last upload time (events) for an app and event type
     */
    public String getLastUploadTime(String appId, String eventType) {
        CspDatabase db = new CspDatabase();
        Cursor cursor = null;
        // Null means no row, an open failure or an exception; ReportEventClient treats null as no
        // recorded time and stores the current time.
        String lastUTime = null;
        try {
            if (!db.openDb(context)) {
                LogRouter.error("CspEventUploadStore","Failed to open database for retrieving lastUploadTime");
                return null;
            }

            cursor = db
                    .rawQuery("SELECT lastUploadTime from tb_eventupload WHERE appid=? AND eventtype=?",
                            new String[]{appId,eventType});
            // Only the first matching row is read.
            if (cursor.moveToFirst()) {
                lastUTime = cursor.getString(0);
            }
            return lastUTime;
        } catch (Exception e) {
            LogRouter.error("CspEventUploadStore", "Exception in get : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            db.releaseConnection();
        }
        return lastUTime;
    }

    /**
     * This method is for storing lastupload time for an app (event upload)
     */
    public boolean storeUploadTime(String appId, String eventType, String uploadSchLeaseTime) {
        CspDatabase db = new CspDatabase();
        boolean status = false;
        long result = -1;
        try {
            if (!db.openDb(context)) {
                LogRouter.error("CspEventUploadStore", "Failed to open database while storing events upload info");
                return false;
            }

            ContentValues values = new ContentValues();
            values.put("appid", appId);
            values.put("eventType",eventType);
            values.put("lastUploadTime", uploadSchLeaseTime);

            String whereClause = "appid=? AND eventType=?";
            String[] whereArgs = new String[]{appId,eventType};

            // Updating first rewrites every existing row for the pair; the insert runs only when
            // nothing was updated, as on the first upload time stored for that app and type.
            result = db.updateRows("tb_eventupload", values, whereClause, whereArgs);
            if (result <= 0) {
                result = db.insertRow("tb_eventupload", values);
            }

            // True when either the update touched a row or the insert returned a positive value.
            if (result > 0) {
                status = true;
            }
            return status;
        } catch (Exception e) {
            LogRouter.error("CspEventUploadStore", "Exception in Store : " + e.getMessage());
        } finally {
            db.releaseConnection();
        }
        return status;
    }

}
