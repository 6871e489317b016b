/*
 * Persists a count and a threshold for each trigger name in an SQLite database named ShareDB, one
 * row per name in table trigger. Each public method holds the dbHelper monitor, opens the database
 * and closes it in finally, so calls are serialized and no connection outlives a call. Errors are
 * logged at verbose level and swallowed, and each method returns a fixed fallback instead: -1 from
 * setThreshold and increaseTriggerCount, 0 from getCount and getThreshold, false from isTriggered.
 * A row appears on its first setThreshold or increaseTriggerCount.
 */
package com.zenrivio.share.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.intel.android.logging.LogFacade;

class TriggerStore {
    /**
     * Opens the database against the application context at schema version 1 and creates the table
     * on first open.
     */
    protected class TriggerDbHelper extends SQLiteOpenHelper {

        public TriggerDbHelper(Context context, String name) {
            super(context.getApplicationContext(), name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        /**
         * Left empty; the helper is always constructed with version 1.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldDbVersion, int newDbVersion) {
        }

        /**
         * Name is the primary key. Rows inserted without count or threshold get 0 and 1, and IF
         * NOT EXISTS makes a repeated call harmless.
         */
        public void createTables(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS trigger (name TEXT PRIMARY KEY, count INTEGER DEFAULT 0,threshold INTEGER DEFAULT 1); "
                    + "CREATE INDEX IF NOT EXISTS name ON trigger(name);");
        }
    }

    private TriggerDbHelper dbHelper;

    public TriggerStore(Context context) {
        super();
        context = context.getApplicationContext();
        dbHelper = new TriggerDbHelper(context, "ShareDB");
    }

    /**
     * Works on the caller's open database and does not close it. A failed query is logged and
     * reported as false, which sends setThreshold to insert.
     */
    private boolean isExist(SQLiteDatabase db, String name){
        boolean isExist = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(*) count  FROM trigger where name=?", new String[]{name});
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getInt(cursor.getColumnIndex("count"));
                if(count > 0){
                    isExist =  true;
                }
            }
        } catch (Exception ex) {
            LogFacade.verbose("ShareDB", "isExist failed", ex);
        }
        finally {
            if (null != cursor)
                cursor.close();
        }
        return isExist;
    }
    /**
     * Upserts the threshold while keeping any existing count; a new row starts with count 0.
     * Returns the number of updated rows, the new row id on insert, or -1 on failure.
     */
    public long setThreshold(String name, long threshold) {
        long rd = -1;
        synchronized (dbHelper) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                if (null != db) {
                    ContentValues values = new ContentValues();
                    values.put("name", name);
                    values.put("threshold", threshold);

                    // The existence check and the write run under the same dbHelper lock, so no
                    // other call on this store can insert the row in between.
                    if(isExist(db, name)){
                        rd = db.update("trigger", values, "name=?", new String[]{name});
                    }
                    else{
                        rd = db.insert("trigger", null, values);
                    }

                }
            } catch (Exception ex) {
                LogFacade.verbose("ShareDB", "setThreshold failed", ex);
                rd = -1;
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
        return rd;
    }

    public void clearTriggerCount() {
        synchronized (dbHelper) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                if (null != db) {
                    // Resets every row's count and keeps all thresholds.
                    db.execSQL("update trigger SET count= 0");
                }
            } catch (Exception ex) {
                LogFacade.verbose("ShareDB", "clearTriggerCount failed", ex);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Returns 1 when the count after adding reaches the threshold and 0 when it is below. It
     * returns -1 on failure or when the row cannot be read back.
     */
    public long increaseTriggerCount(String name, long value) {
        synchronized (dbHelper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            long triggered = -1;
            try {
                db = dbHelper.getWritableDatabase();
                if (null != db) {
                    // Creates the row with count 0 and the default threshold 1 if it is missing,
                    // so a first increment of 1 on a new name already returns 1; an existing row
                    // is left alone.
                    db.execSQL("insert or ignore into trigger (name, count) values(?, 0)",
                            new Object[] { name });
                    // The addition is done in SQL, so a negative value lowers the count.
                    db.execSQL("update trigger SET count= count+ ? where name = ?",
                            new Object[] { value, name });
                    // Reads the row back so the comparison uses the stored totals rather than the
                    // inputs.
                    cursor = db.query("trigger", null, "name = ?", new String[] { name }, null, null, null);
                    if (null != cursor && cursor.moveToFirst()) {
                        long count = cursor.getLong(cursor.getColumnIndex("count"));
                        long threshold = cursor.getLong(cursor.getColumnIndex("threshold"));
                        triggered = count >= threshold ? 1 : 0;
                        if (LogFacade.isLoggable("ShareDB", Log.DEBUG)) {
                            LogFacade.debug("ShareDB",
                                    "Threshold(" + name + ") = " + cursor.getLong(cursor.getColumnIndex("threshold")));
                        }
                    }
                }
            } catch (Exception ex) {
                LogFacade.verbose("ShareDB", "increaseTriggerCount failed", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                if (db != null) {
                    db.close();
                }
            }
            return triggered;
        }
    }

    /**
     * Returns 0 both for an unknown name and on failure, so the caller cannot tell the two apart.
     */
    public long getCount(String name) {
        synchronized (dbHelper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            long triggered = 0;
            try {
                db = dbHelper.getReadableDatabase();
                if (null != db) {
                    cursor = db.query("trigger", null, "name = ?", new String[] { name }, null, null, null);
                    if (null != cursor && cursor.moveToFirst()) {
                        triggered = cursor.getLong(cursor.getColumnIndex("count"));
                    }
                }
            } catch (Exception ex) {
                LogFacade.verbose("ShareDB", "isTriggered failed", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }

            return triggered;
        }
    }

    /**
     * Returns 0 for an unknown name even though the table default is 1. In ShareManager's
     * cool-down clamp that gives a negative remainder, so nothing is added.
     */
    public long getThreshold(String name) {
        synchronized (dbHelper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            long threshold = 0;
            try {
                db = dbHelper.getReadableDatabase();
                if (null != db) {
                    cursor = db.query("trigger", null, "name = ?", new String[] { name }, null, null, null);
                    if (null != cursor && cursor.moveToFirst()) {
                        threshold = cursor.getLong(cursor.getColumnIndex("threshold"));
                    }
                }
            } catch (Exception ex) {
                LogFacade.verbose("ShareDB", "isTriggered failed", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }

            return threshold;
        }
    }

    /**
     * Compares count with threshold without changing either; a missing row or a failure gives
     * false.
     */
    public boolean isTriggered(String name) {
        synchronized (dbHelper) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            boolean triggered = false;
            try {
                db = dbHelper.getReadableDatabase();
                if (null != db) {
                    cursor = db.query("trigger", null, "name = ?", new String[] { name }, null, null, null);

                    if (null != cursor && cursor.moveToFirst()) {
                        triggered = cursor.getLong(cursor.getColumnIndex("count")) >= cursor
                                .getLong(cursor.getColumnIndex("threshold"));
                    }
                }
            } catch (Exception ex) {
                LogFacade.verbose("ShareDB", "isTriggered failed", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }

            return triggered;
        }
    }
}
