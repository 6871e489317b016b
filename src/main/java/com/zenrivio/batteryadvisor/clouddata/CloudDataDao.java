/*
 * Stores and reads per-package cloud results in the SQLite table DataFromCloudTable. The
 * constructor opens a writable database through the helper. Each method locks on that helper,
 * reopens the database if an earlier call closed it, does its work and closes it again in its
 * finally block. saveAll replaces the whole table in one transaction, and queryByPackage maps a
 * stored row back into a CloudAppData.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.intel.android.logging.LogFacade;

import java.util.List;

/**
 * Battery Advisor cloud data access object.
 */
public class CloudDataDao {

    /** The database helper. */
    private CloudDbHelper dbHelper;

    /** The sqLite database. */
    private SQLiteDatabase database;

    /**
     * Instantiates a new cloud data DAO.
     * 
     * @param context the context
     */
    public CloudDataDao(Context context) {
        dbHelper = CloudDbHelper.getInstance(context);
        // A failure to open is swallowed here and leaves the database field null.
        try {
            database = dbHelper.getWritableDatabase();
        } catch (Exception e) {
        }
    }

    /**
     * Gets the cloud data by package name.
     * 
     * @param packageName the package name
     * @return the data
     */
    public CloudAppData queryByPackage(String packageName) {
        // Locking on the helper rather than on this DAO serializes reads with saveAll across every
        // DAO built on the same helper object.
        synchronized (dbHelper) {
            Cursor cursor = null;
            CloudAppData appData = null;
            try {
                // Both methods close the database when they finish, so a DAO that is used a second
                // time has to reopen it here.
                if (!database.isOpen()) {
                    database = dbHelper.getWritableDatabase();
                }
                cursor = database.rawQuery("select * from DataFromCloudTable where pack = ?", new String[]{
                        packageName
                });
                // Each pass builds a fresh object, so when several rows match, the last row read
                // is the one returned. With no match, appData stays null.
                if (cursor.moveToFirst()) {
                    do {
                        appData = new CloudAppData();
                        appData.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                        appData.setPackageName(cursor.getString(cursor.getColumnIndex("pack")));
                        appData.setVersion(cursor.getInt(cursor.getColumnIndex("ver")));
                        appData.setMeanDelta(cursor.getFloat(cursor.getColumnIndex("mean_delta")));
                        appData.setDeltaStdDev(cursor.getFloat(cursor.getColumnIndex("delta_std_dev")));
                        appData.setRating(cursor.getInt(cursor.getColumnIndex("rating")));
                        appData.setExTime(cursor.getDouble(cursor.getColumnIndex("ex_time")));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // Errors are only logged, so the caller gets null or whatever object was mapped
                // before the failure.
                LogFacade.verbose("DataFromCloudTable", "queryByPackageName", e);
            } finally {
                if (cursor != null)
                    cursor.close();
                database.close();
            }
            return appData;
        }
    }

    /**
     * Replaces all stored entries with the given list.
     * 
     * @param rslt the result list
     */
    public void saveAll(List<CloudAppData> rslt) {
        synchronized (dbHelper) {
            try {
                if (!database.isOpen()) {
                    database = dbHelper.getWritableDatabase();
                }
                // The delete runs inside the transaction, so a failure before
                // setTransactionSuccessful rolls back to the previous rows instead of leaving the
                // table empty.
                database.beginTransaction();
                database.execSQL("DELETE from DataFromCloudTable");

                // An empty list still commits the delete and clears the table.
                // SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing,
                // so such a row is skipped without undoing the rest.
                for (int i = 0; i < rslt.size(); i++) {
                    ContentValues values = new ContentValues();
                    values.put("time", rslt.get(i).getTime());
                    values.put("pack", rslt.get(i).getPackageName());
                    values.put("ver", rslt.get(i).getVersion());
                    values.put("mean_delta", rslt.get(i).getMeanDelta());
                    values.put("delta_std_dev", rslt.get(i).getDeltaStdDev());
                    values.put("rating", rslt.get(i).getRating());
                    values.put("ex_time", rslt.get(i).getExTime());
                    database.insert("DataFromCloudTable", null, values);
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                LogFacade.verbose("DataFromCloudTable", "update", e);
            } finally {
                // endTransaction commits only if setTransactionSuccessful was reached; otherwise
                // it rolls back the delete and any inserts.
                database.endTransaction();
                database.close();
            }
        }
    }
}
