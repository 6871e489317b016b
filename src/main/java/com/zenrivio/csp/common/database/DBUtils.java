/*
 * Builds a throwaway SQLite database from a list of SQL statements, and later copies its rows into
 * the main CspDatabase. createTempDb runs the statements once through DbHelper.onCreate at version
 * 1. mergeDb reopens that file by name with no statements, resets and opens the main database, and
 * for each table present in both copies the rows of the columns they share, skipping four named
 * tables. The helpers listTableNames, getColumnNames and queryRecords each lock on the database
 * object, log failures instead of throwing, and close their cursor. After copying, every ttl in
 * tb_servicediscovery is set to "0".
 */
package com.zenrivio.csp.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivio.csp.common.log.CloudEventLogger;
import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.service.CSPClientService;

import java.lang.reflect.Array;
import java.util.ArrayList;

/** Utilities to create a temporary database and merge it into the current one */
public class DBUtils {

    /**
     * Returns the name of every table in sqlite_master, android_metadata included; on an exception
     * it returns the names gathered so far, possibly an empty list, never null.
     */
    private static ArrayList<String> listTableNames(SQLiteDatabase db) {
        Cursor cursor = null;
        ArrayList<String> list = new ArrayList<String>();
        try {
            synchronized (db) {
                cursor =
                        db.rawQuery(
                                "SELECT name FROM sqlite_master WHERE type='table'", null);
                // A false moveToFirst means the database has no tables, so the list stays empty.
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        list.add(cursor.getString(0));
                        cursor.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            LogRouter.error("DBUtils", "Exception while getting table names from DB : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Its only job is to run the given statements when the file is first created; onUpgrade does
     * nothing, so the version passed matters only at creation.
     */
    private static class DbHelper extends SQLiteOpenHelper {

        String[] sqlStatements = null;

        public DbHelper(
                Context context, String dbname, int dbversion, String[] sqlStatements) {
            super(context, dbname, null, dbversion);
            this.sqlStatements = sqlStatements;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A failing statement ends the loop and later statements are skipped; because the
            // exception is caught here, the helper still finishes creation with whatever the
            // earlier statements built.
            try {
                if (sqlStatements != null && sqlStatements.length > 0) {
                    for (String sql : sqlStatements) {
                        db.execSQL(sql);
                    }
                }
            } catch (Exception e) {
                LogRouter.error("DBUtils", "Exception in onCreate :" + e.getMessage());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    }

    /** Static utility method to create new DB */
    public static void createTempDb(Context context, String DBTempFileName, String[] sqlArray) {
        DbHelper openHelper = null;
        SQLiteDatabase db = null;
        try {
            openHelper = new DbHelper(context, DBTempFileName, 1, sqlArray);
            // getWritableDatabase calls onCreate only when the file does not yet exist, so if a
            // temp file of this name is already on disk at version 1, sqlArray is ignored.
            db = openHelper.getWritableDatabase();
        } catch (Exception e) {
            CloudEventLogger.getInstance(context).logException("DBUtils", "Exception at createTempDB : " + e.getMessage());
        } finally {
            // The connection is closed at once; the file stays on disk for mergeDb to reopen by
            // the same name.
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /** Static utility to get column names of a database table */
    private static String[] getColumnNames(SQLiteDatabase db, String tableName) {
        String[] columnNames = null;
        Cursor c = null;
        try {
            synchronized (db) {
                // With every argument null this reads the whole table, and the cursor's column
                // names give the schema even when the table has no rows; null is returned on
                // failure, which mergeDb treats as a reason to skip the table.
                c = db.query(tableName, null, null, null, null, null, null);
                columnNames = c.getColumnNames();
            }
        } catch (Exception e) {
            LogRouter.error(
                    "DBUtils", "Exception while getting column names from DB table  : " + e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return columnNames;
    }

    /** Static utility to select records from database based on query */
    private static String[][] queryRecords(String query, String[] values, SQLiteDatabase db) {
        // Returns null both when the query yields no rows and on an exception, so callers cannot
        // tell the two apart; every NULL cell comes back as "".
        String[][] result = null;
        Cursor c = null;

        try {
            synchronized (db) {
                c = db.rawQuery(query, values);
                int colCount = c.getColumnCount();
                if (c != null && c.moveToFirst()) {
                    ArrayList<String[]> rows = new ArrayList<String[]>();
                    do {
                        ArrayList<String> columns = new ArrayList<String>();
                        int col_count = c.getColumnCount();
                        for (int i = 0; i < col_count; i++) {
                            String column = c.getString(i);
                            if (column == null) {
                                column = "";
                            }
                            columns.add(column);
                        }
                        rows.add(columns.toArray(new String[columns.size()]));

                    } while (c.moveToNext());

                    // The array is preallocated at the exact size, so toArray fills it in place;
                    // for example, 3 rows of 2 columns give a 3x2 array.
                    int dim[] = {rows.size(), colCount};
                    result = rows.toArray((String[][]) Array.newInstance(String.class, dim));
                }
            }
        } catch (Exception e) {
            LogRouter.error("DBUtils", "Exception in getRecord :" + e.getMessage());
            return null;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return result;
    }

    /** Merge the temp DB with the current new DB */
    public static boolean mergeDb(Context context, String tempDBModuleName) {
        SQLiteDatabase installedDB = null;
        CspDatabase oldDB = new CspDatabase();

        boolean overallResult = false;
        try {
            // The temp file is opened through CSPClientService.mContext with no statements, so a
            // file that does not exist yet is created empty and contributes no tables.
            DbHelper openHelper =
                    new DbHelper(
                            CSPClientService.mContext,
                            tempDBModuleName,
                            1,
                            null); // no SQL statements

            installedDB = openHelper.getWritableDatabase();
            ArrayList<String> tempTables = listTableNames(installedDB);
            String[] columnArr = null;
            String[] oldColumnArr = null;
            // The temp table list is read first; the main database is reset and opened only
            // afterwards, so oldTables reflects its state after the reset.
            oldDB.resetDatabase(context);
            oldDB.openDb(context);

            SQLiteDatabase currentDb = oldDB.getDatabase();
            ArrayList<String> oldTables = listTableNames(currentDb);
            // Only tables present in both databases are merged; a table found only in the temp
            // file is not copied.
            for (String tempTable : tempTables) {
                // These four tables are never copied, so the main database keeps whatever rows it
                // has for them.
                if (tempTable.compareTo("tb_keystore") == 0) continue;
                if (tempTable.compareTo("tb_policy") == 0) continue;
                if (tempTable.compareTo("android_metadata") == 0) continue;
                if (tempTable.compareTo("tb_cspinstrumentation") == 0) continue;

                for (String oldTable : oldTables) {
                    if (tempTable.compareTo(oldTable) == 0) {
                        columnArr = getColumnNames(installedDB, tempTable);
                        if (columnArr == null) {
                            // Leaving the inner loop here moves on to the next temp table without
                            // copying anything from this one.
                            break;
                        }
                        oldColumnArr = getColumnNames(currentDb, oldTable);
                        if (oldColumnArr == null) {
                            break;
                        }
                        // The shared columns keep the temp table's order; for example, temp (id,
                        // name, ttl) and main (id, ttl) give (id, ttl).
                        ArrayList<String> commonColumn = new ArrayList<String>();
                        // get intersection of column names from existing table with that of old
                        // table
                        for (String tempcolumn : columnArr) {
                            for (String oldcolumn : oldColumnArr) {
                                if (tempcolumn.compareTo(oldcolumn) == 0) {
                                    commonColumn.add(tempcolumn);
                                    break;
                                }
                            }
                        }

                        StringBuilder querySelect = new StringBuilder("SELECT ");
                        ArrayList<String> querySelectColumn = new ArrayList<String>();

                        final ContentValues values = new ContentValues();
                        for (String existingcolumn : commonColumn) {
                            querySelect.append(existingcolumn + ",");
                            querySelectColumn.add(existingcolumn);
                        }
                        // Dropping the last character removes the trailing comma, so the example
                        // above becomes "SELECT id,ttl FROM t".
                        String query1 = querySelect.deleteCharAt(querySelect.length() - 1).toString();
                        query1 += " FROM " + tempTable;
                        // All values arrive as strings, and NULL cells arrive as "", so the rows
                        // are inserted with empty strings where the temp table held NULL.
                        String[][] records = queryRecords(query1, null, installedDB);
                        if (records != null) {
                            for (int i = 0; i < records.length; i++) {
                                String[] record = records[i];
                                // Each value is paired with a column name by position, so only a
                                // record whose width matches the column list is inserted.
                                if (record.length == querySelectColumn.size()) {
                                    ContentValues values1 = new ContentValues();
                                    for (int j = 0; j < record.length; j++) {
                                        String column = querySelectColumn.get(j);
                                        values1.put(column, record[j]);
                                    }
                                    // Each record is inserted separately into the same-named table
                                    // of the main database.
                                    oldDB.insertRow(tempTable, values1);
                                }
                            }
                        }
                        // Table names are unique, so once the match is handled there is no need to
                        // scan the rest of oldTables.
                        break;
                    }
                }
            }

            // reset the ttl of all service discovery rows to 0
            final ContentValues values = new ContentValues();
            final String strVal = "0";
            values.put(
                    "ttl",
                    strVal); // Invalid TTL is set for all existing trans ids. SD will update all.
            // With a null where clause and null arguments, every row's ttl becomes "0".
            long rowNum =
                    oldDB.updateRows(
                            "tb_servicediscovery",
                            values,
                            null,
                            null); // null, null => update all the rows

            // This is true whenever no exception escapes; failures inside the helpers are logged
            // and swallowed, so a true result does not prove that every row was copied.
            overallResult = true;
        } catch (Exception e) {
            CloudEventLogger.getInstance(context)
                    .logException("DBUtils", "mergeDB() - Exception at mergeDB : " + e.getMessage());
            overallResult = false;
        } finally {
            // Both connections are released on every path, success or failure.
            if (installedDB != null && installedDB.isOpen()) {
                installedDB.close();
            }
            if (oldDB != null) {
                oldDB.releaseConnection();
            }
        }

        return overallResult;
    }
}
