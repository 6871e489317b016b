/*
 * Stores locked package names in a one-column SQLite table, using SQLite's implicit rowid as each
 * record's id. Every operation synchronizes on the open helper, opens the database and, on the
 * normal path, closes the helper afterwards, so no connection stays open between calls. insertApp
 * stores the new rowid in the record and deleteApp removes by it.
 */
package com.zenrivio.applock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.intel.android.logging.LogFacade;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

final class LockedAppDao {
    private final SQLiteOpenHelper dbHelper;

    public LockedAppDao(Context context) {
        dbHelper = new LockedAppsOpenHelper(context, "lockedapplications");
    }

    public Collection<LockedAppRecord> loadApps() {
        final List<LockedAppRecord> list = new LinkedList<LockedAppRecord>();
        final SQLiteOpenHelper helper = dbHelper;

        synchronized (helper) {
            SQLiteDatabase db = helper.getReadableDatabase();

            try {
                // rowid is SQLite's implicit row id; the table itself declares only package.
                Cursor c = db.rawQuery("SELECT rowid, package FROM LockedApps", null);

                try {
                    int rowicol = c.getColumnIndex("rowid");
                    int pkgcol = c.getColumnIndex("package");

                    while (c.moveToNext()) {
                        // A row that fails to read is logged and skipped, so the rest still load.
                        try {
                            String pkg = c.getString(pkgcol);
                            long rowid = c.getLong(rowicol);
                            list.add(new LockedAppRecord(pkg, rowid));
                        } catch (Exception e) {
                            LogFacade.info("AppLockDB", "Load Apps error", e);
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            } catch (Exception e) {
                // A failed query yields an empty list, which leaves the data set with nothing
                // locked.
                LogFacade.info("AppLockDB", "Query Apps error", e);
            }
            helper.close();
        }
        return list;
    }

    public void insertApp(LockedAppRecord app) {
        final SQLiteOpenHelper helper = dbHelper;

        synchronized (helper) {
            ContentValues values = new ContentValues();
            values.put("package", app.packageName);

            SQLiteDatabase db = helper.getWritableDatabase();
            // insert returns -1 on failure, which deleteApp treats as no row to delete; exceptions
            // from opening the database reach the caller.
            app.rowId = db.insert("LockedApps", null, values);
            helper.close();
        }
    }

    public void deleteAll() {
        final SQLiteOpenHelper helper = dbHelper;

        synchronized (helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.delete("LockedApps", null, null);
            helper.close();
        }
    }

    public void deleteApp(LockedAppRecord app) {
        if (-1 != app.rowId) {
            final SQLiteOpenHelper helper = dbHelper;

            synchronized (helper) {
                SQLiteDatabase db = helper.getWritableDatabase();
                db.delete("LockedApps", "rowid = " + app.rowId, null);
                helper.close();
            }
        }
    }

    private static class LockedAppsOpenHelper extends SQLiteOpenHelper {
        public LockedAppsOpenHelper(Context context, String name) {
            // Version 3 with an empty onUpgrade, so an existing database keeps its table as it is,
            // and IF NOT EXISTS keeps creation from failing on an existing table.
            super(context.getApplicationContext(), name, null, 3);
        }

        protected void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS LockedApps (package TEXT);");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
