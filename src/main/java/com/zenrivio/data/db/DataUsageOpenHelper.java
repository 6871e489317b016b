/*
 * Creates and opens the SQLite database "data_manager" at schema version 1, holding the single
 * data_used table of per-package, per-date mobile traffic counters. Besides its counter columns
 * the table has reserved columns of several types.
 */
package com.zenrivio.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.intel.android.logging.LogFacade;

public class DataUsageOpenHelper extends SQLiteOpenHelper{

    public DataUsageOpenHelper(Context context) {
        super(context, "data_manager", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS 'data_used' (_id INTEGER  PRIMARY KEY AUTOINCREMENT,pkg_name STRING,use_date STRING,mobi_tx LONG,mobi_rx LONG,mobi_fg LONG,mobi_bg LONG,reserved_int INTEGER,reserved_long LONG,reserved_bool BOOL,reserved_str STRING)");
        } catch (Exception e) {
            LogFacade.error("DataBaseHelper", "Create database exception: " + e);
            // Rethrowing makes the failed create surface to whoever opened the database, instead
            // of leaving it open without the table.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Does nothing, so raising the version in the constructor leaves an existing table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db,
            final int oldVersion, final int newVersion) {
    }
}
