package com.zenrivio.csp.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.util.FileUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Class CspDatabase.
 */
public class CspDatabase {
    /** The Constant LOG_TAG. */
    private static final String LOG_TAG = "CspDatabase";

    /** The database. */
    private static SQLiteDatabase database = null;

    /** The open count. */
    private static AtomicInteger openCount = new AtomicInteger();

    /**
     * Insert row.
     *
     * @param tableName
     *            the table name
     * @param cv
     *            the cv
     * @return the long
     */
    public long insertRow(String tableName, ContentValues cv) {
        // The shared handle must have been opened with openDb first, because before that it is
        // null.
        return database.insert(tableName, null, cv);
    }

    /**
     * Replace row.
     *
     * @param tableName
     *            the table name
     * @param cv
     *            the cv
     * @return the long
     */
    public long replaceRow(String tableName, ContentValues cv) {
        return database.replace(tableName, null, cv);
    }

    /**
     * Update rows.
     *
     * @param tableName
     *            the table name
     * @param cv
     *            the cv
     * @param where
     *            the where
     * @param args
     *            the args
     * @return the long
     */
    public long updateRows(String tableName, ContentValues cv, String where, String[] args) {
        return database.update(tableName, cv, where, args);
    }

    /**
     * Delete rows.
     *
     * @param tableName
     *            the table name
     * @param where
     *            the where
     * @param args
     *            the args
     * @return the long
     */
    public long deleteRows(String tableName, String where, String[] args) {
        return database.delete(tableName, where, args);
    }

    /**
     * Raw query.
     *
     * @param query
     *            the query
     * @param args
     *            the args
     * @return the cursor
     */
    public Cursor rawQuery(String query, String[] args) {
        // The caller owns the cursor and should close it before releaseConnection.
        Cursor cr = database.rawQuery(query, args);
        return cr;
    }

    /**
     * Gets the database.
     *
     * @return the database
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Open the database with the help of open helper.
     *
     * @param context
     *            the context
     * @return true, if successful
     */
    public boolean openDb(Context context) {
        // Each successful openDb must be matched by one releaseConnection, or the shared handle
        // stays open.
        openDatabase(context);
        if (database != null) {
            return true;
        } else {
            LogRouter.debug(LOG_TAG, "openDB Failed");
            return false;
        }
    }

    /**
     * Open connection.
     *
     * @param context
     *            the context
     * @return the sQ lite database
     */
    private static synchronized SQLiteDatabase openDatabase(Context context) {
        try {
            // Only the first opener actually opens the database. Later callers share that handle
            // and just raise the count.
            if (openCount.incrementAndGet() == 1) {
                database = CspDbOpenHelper.getInstance(context).getWritableDatabase();
                // isDatabaseIntegrityOk needs API 11, so older devices skip the check.
                if (Build.VERSION.SDK_INT >= 11) {
                    if (!database.isDatabaseIntegrityOk()) {
                        // On a failed check the file is deleted, the old handle closed and a new
                        // one opened. The helper then recreates the schema through onCreate, so
                        // all stored rows are lost.
                        if (FileUtils.deleteFile(context.getDatabasePath("csp.db").getAbsolutePath())) {
                            if (database != null && database.isOpen()) {
                                database.close();
                            }
                            database = CspDbOpenHelper.getInstance(context).getWritableDatabase();
                        }
                    }
                }

            }

        } catch (Exception e) {
            LogRouter.error(LOG_TAG, "Exception at openDBConnection : " + e.getMessage());
        }
        // Resetting the count lets the next openDb try again instead of reusing a null handle.
        if (database == null) {
            openCount.set(0);
        }
        return database;
    }

    /**
     * Close connection.
     *
     * @return true, if successful
     */
    private static synchronized boolean closeDatabase() {
        try {
            // The last release closes the database. The count is pinned at 0 so extra releases
            // cannot drive it negative.
            if (openCount.decrementAndGet() <= 0) {
                if (database != null && database.isOpen()) {
                    database.close();
                }
                openCount.set(0);
            }
            return true;
        } catch (Exception e) {
            LogRouter.error(LOG_TAG, "Exception at closeDBConnection : " + e.getMessage());
        }
        return false;
    }

    /**
     * Reset data connection. Close the database connection if it is open,
     * Reset reference count and Resets the static db Helper instance.
     *
     * @param context
     *            the context
     */
    public void resetDatabase(Context context) {
        try {
            // Ignores the count, so any caller still holding the handle loses it. The next openDb
            // builds a fresh helper.
            CspDbOpenHelper.getInstance(context).clearInstance();
            openCount.set(0);
            if (database != null && database.isOpen()) {
                database.close();
            }
            database = null;
        } catch (Exception e) {
            LogRouter.error(LOG_TAG, "Exception at resetDBConnection : " + e.getMessage());
        }
    }

    /**
     * Release connection.
     *
     * @return true, if successful
     */
    public boolean releaseConnection() {
        return closeDatabase();
    }
}// end class
