/*
 * Keeps the last launch time of each app package in the SQLite table LastLaunchTable, at most one
 * row per package, through a nested SQLiteOpenHelper. Adding a record replaces any row for the
 * same package and then trims the table to MAX_RECORDS rows, both in one transaction. Lookups for
 * a package list run as IN (...) queries in batches of BATCH_SIZE names, and the results are
 * concatenated. Deletes and inserts synchronize on the helper. Each public method opens and closes
 * the database itself and logs errors instead of throwing.
 */
package com.zenrivio.cleaner.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;

import java.util.ArrayList;
import java.util.List;

/**
 * Class {@link AppUsageDatabase} is to manipulate database for app usage
 * records
 */
class AppUsageDatabase
{
    private static final String TAG = "AppUsageDB";

    private UsageDbHelper dbHelper;
    /**
     * Row cap that trimOverLimit enforces after each insert.
     */
    private static int MAX_RECORDS = 1000;
    /**
     * Most package names put into one IN list.
     */
    private static int BATCH_SIZE = 100;
    /**
     * Prefix only; buildLaunchQuery appends the quoted names and the closing parenthesis.
     */
    private static String SELECT_LAUNCH_QUERY = "select pkg, Launch from LastLaunchTable where pkg IN (";

    AppUsageDatabase(Context context)
    {
        context = context.getApplicationContext();
        dbHelper = new UsageDbHelper(context, "AppUsageDB");
    }

    /**
     * Wraps each non-empty name in double quotes, doubling any embedded quote, and joins the names
     * with commas. Example: ["a", "", "b\"c"] gives ...IN ("a", "b""c"). If every name is empty,
     * the query ends in "IN ()".
     */
    private String buildLaunchQuery(List<String> packages)
    {
        String query = SELECT_LAUNCH_QUERY;

        boolean firstPackage = true;

        for (String pkg : packages)
        {
            if (!TextUtils.isEmpty(pkg))
            {
                // The comma goes before every name except the first one kept, so skipped empty
                // names leave no stray separator.
                if (firstPackage)
                {
                    firstPackage = false;
                }
                else
                {
                    query += ", ";
                }

                query += "\"";
                query += pkg.replace("\"", "\"\"");
                query += "\"";
            }
        }

        query += ")";

        return query;
    }

    /**
     * Get the usage record count
     * 
     * @param db
     * @return Usage count long
     */
    private long getUsageReportCount(SQLiteDatabase db)
    {
        Cursor c = null;
        // Stays -1 if the query fails or returns no row. trimOverLimit then computes a negative
        // excess and deletes nothing.
        long recordCount = -1;

        try
        {
            c = db.rawQuery(" SELECT COUNT(*) AS recordCount FROM LastLaunchTable", null);

            if (c != null && c.moveToFirst())
            {
                recordCount = (long) c.getInt(c.getColumnIndex("recordCount"));
            }
        }
        catch (Exception e)
        {
            LogFacade.error(TAG, "getUsageReportCount ERROR");
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        if (LogFacade.isLoggable(TAG, Log.DEBUG))
        {
            LogFacade.debug(TAG, "getUsageReportCount: count = " + recordCount);
        }

        return recordCount;
    }

    /**
     * Deletes the rows with the lowest rowids. REPLACE removes a package's old row and inserts a
     * new one, so a package seen again moves to a newer rowid. Example: 1005 rows gives an excess
     * of 5, and the 5 lowest rowids go; 1000 rows or fewer deletes nothing. Errors are logged, not
     * rethrown, so they do not roll back the caller's insert.
     */
    private void trimOverLimit(SQLiteDatabase db)
    {
        long recordCount = getUsageReportCount(db);
        long overLimitationCount = recordCount - MAX_RECORDS;

        if (overLimitationCount > 0)
        {
            try
            {
                db.execSQL(" DELETE FROM LastLaunchTable WHERE rowid IN (SELECT rowid FROM LastLaunchTable ORDER BY rowid ASC LIMIT " + overLimitationCount + ")");
            }
            catch (Exception e)
            {
                LogFacade.warn(TAG, "handleOverLimitationUsageReport ERROR", e);
            }
        }

        if (LogFacade.isLoggable(TAG, Log.DEBUG))
        {
            LogFacade.debug(TAG, "handleOverLimitationUsageReport(): overLimitationCount = " + overLimitationCount);
        }
    }

    /**
     * Returns the number of rows deleted (0 when the package has none), or -1 for an empty name or
     * a failure.
     */
    public int deleteRecord(String packageName)
    {
        SQLiteDatabase db = null;
        int affectedRows = -1;

        if (!TextUtils.isEmpty(packageName))
        {
            // Same lock as addLaunchRecord, so on one instance a delete never runs between an
            // insert and its trim.
            synchronized (dbHelper)
            {
                try
                {
                    db = dbHelper.getWritableDatabase();

                    if (db != null)
                    {
                        affectedRows = db.delete("LastLaunchTable", "pkg = ?", new String[] { packageName });
                    }
                }
                catch (Exception e)
                {
                    LogFacade.verbose(TAG, "delete app usage report Record failed", e);
                }
                finally
                {
                    if (db != null)
                    {
                        db.close();
                    }
                }
            }
        }

        return affectedRows;
    }

    private long insertLaunchRecord(SQLiteDatabase db, AppUsageRecord launchReport)
    {
        LogFacade.debug(TAG, "addLaunchReportRecord()");

        ContentValues values = new ContentValues();

        values.put("pkg", launchReport.packageName);
        values.put("Launch", launchReport.lastLaunch);
        
        // With pkg as PRIMARY KEY, CONFLICT_REPLACE keeps one row per package. The call returns
        // the new rowid, or -1.
        return db.insertWithOnConflict("LastLaunchTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Looks columns up by name. Exceptions thrown here are caught per row by queryRecords.
     */
    private AppUsageRecord readRecord(Cursor c)
    {
        AppUsageRecord usageRecord = new AppUsageRecord();

        usageRecord.packageName = c.getString(c.getColumnIndex("pkg"));
        usageRecord.lastLaunch = c.getLong(c.getColumnIndex("Launch"));

        return usageRecord;
    }

    /**
     * An exception from rawQuery propagates to the caller once the cursor is closed.
     */
    private ArrayList<AppUsageRecord> queryRecords(SQLiteDatabase db, String query)
    {
        ArrayList<AppUsageRecord> records = new ArrayList<AppUsageRecord>();
        Cursor c = null;

        try
        {
            c = db.rawQuery(query, null);

            if (c != null)
            {
                while (c.moveToNext())
                {
                    // A row that fails to read is logged and skipped; the other rows are kept.
                    try
                    {
                        records.add(readRecord(c));
                    }
                    catch (Exception e)
                    {
                        LogFacade.verbose(TAG, "get app usage data failed", e);
                    }
                }
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return records;
    }

    /**
     * Returns the inserted rowid, or -1 when the record is null or the write fails.
     */
    public long addLaunchRecord(AppUsageRecord launchReport)
    {
        LogFacade.debug(TAG, "addAppLaunchReport");
        
        long id = -1;

        if (launchReport != null)
        {
            synchronized (dbHelper)
            {
                SQLiteDatabase db = null;

                try
                {
                    db = dbHelper.getWritableDatabase();
                    if (db != null)
                    {
                        // Insert and trim are committed together.
                        db.beginTransaction();
                        id = insertLaunchRecord(db, launchReport);
                        trimOverLimit(db);
                        db.setTransactionSuccessful();
                    }
                }
                catch (Exception e)
                {
                    LogFacade.verbose(TAG, "add app usage report Record failed", e);
                }
                finally
                {
                    if (db != null)
                    {
                        // endTransaction must run before close. It commits only if
                        // setTransactionSuccessful was reached, and otherwise rolls back.
                        db.endTransaction();
                        db.close();
                    }
                }
            }
        }

        return id;
    }

    /**
     * Walks packageNames in windows of BATCH_SIZE. For 250 names the windows are [0,100),
     * [100,200) and [200,250), and count goes 250, 150, 50, -50, which ends the loop. Only
     * packages that have a row are returned. A null or empty list gives an empty list, and a
     * failure partway returns what earlier batches found.
     */
    public List<AppUsageRecord> getInstalledAppLaunchReports(List<String> packageNames)
    {
        List<AppUsageRecord> resultRecords = new ArrayList<AppUsageRecord>();
        List<AppUsageRecord> selectedRecords = null;
        int count = 0;
        int pos = 0;
        List<String> stringList = null;

        if (packageNames != null && ((count = packageNames.size()) > 0))
        {
            SQLiteDatabase db = null;

            try
            {
                db = dbHelper.getReadableDatabase();
                if (db != null)
                {
                    while (count > 0)
                    {
                        int size = count > BATCH_SIZE ? BATCH_SIZE : count;
                        String query;

                        // Reads a view of the caller's list; it must not be changed while the
                        // batches run.
                        stringList = packageNames.subList(pos, pos + size);

                        query = buildLaunchQuery(stringList);
                        selectedRecords = queryRecords(db, query);

                        pos += BATCH_SIZE;
                        count -= BATCH_SIZE;

                        // On the last batch, with nothing gathered yet, the batch's list becomes
                        // the result instead of being copied into it.
                        if (count <= 0 && resultRecords.size() <= 0)
                        {
                            resultRecords = selectedRecords;
                        }
                        else
                        {
                            if (selectedRecords != null && selectedRecords.size() > 0)
                            {
                                resultRecords.addAll(selectedRecords);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                LogFacade.verbose(TAG, "getInstalledAppLaunchReport failed", e);
            }
            finally
            {
                if (db != null)
                {
                    db.close();
                }
            }
        }

        return resultRecords;
    }

    /**
     * Schema version 1; onUpgrade does nothing.
     */
    protected class UsageDbHelper extends SQLiteOpenHelper
    {
        public UsageDbHelper(Context context, String name)
        {
            super(context.getApplicationContext(), name, null, 1);
        }

        /**
         * IF NOT EXISTS makes a repeated call harmless. Launch defaults to 0 when no value is
         * given.
         */
        public void createTables(SQLiteDatabase db)
        {
            // Create Launch Report Table
            db.execSQL("CREATE TABLE IF NOT EXISTS LastLaunchTable" + " (pkg TEXT PRIMARY KEY, Launch INTEGER NOT NULL DEFAULT 0 );" + " CREATE INDEX IF NOT EXISTS pkg ON LastLaunchTable(pkg);");
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            LogFacade.debug(TAG, "onCreate called...");
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }

}
