/*
 * Persists scheduled tasks in one SQLite table keyed by uri. The trigger and reminder are stored
 * as serialized blobs alongside the time and count columns. Each method except the constructor
 * opens the database, runs one statement or query and closes it again. Failures are logged and not
 * rethrown, so callers see no error and the in-memory map may then differ from the table. save
 * writes a whole row, while updateTimes rewrites only the four changing columns of an existing
 * row.
 */
package com.zenrivio.schedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.intel.android.serialization.Serializer;

import java.util.Map;

final class ScheduledTaskStore {

    private final SQLiteOpenHelper dbHelper;

    public ScheduledTaskStore(Context context) {
        dbHelper = new ScheduleDatabaseHelper(context);
    }

    /**
     * Deletes every row; the table itself remains.
     */
    public void clear() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.delete("tbl_schedule", null, null);
        } catch (Exception e) {
            LogFacade.verbose(TAG, "clear()", e);
        } finally {
            db.close();
        }
    }

    public void save(ScheduledTask task) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("uri", task.uri);
            values.put("trigger", Serializer.serialize(task.trigger));
            values.put("reminder", Serializer.serialize(task.reminder));
            values.put("previous_time", task.previousTime);
            values.put("next_time", task.nextTime);
            values.put("fire_count", task.fireCount);
            values.put("postponed_count", task.postponedCount);

            // insertWithOnConflict exists only from API level 8. Older devices delete the uri's
            // row and then insert the new one.
            if (Build.VERSION.SDK_INT >= 8) {
                // REPLACE on the uri primary key overwrites any earlier row for the same task.
                db.insertWithOnConflict(
                        "tbl_schedule",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            } else {
                db.delete("tbl_schedule", "uri = ?", new String[] {task.uri});
                db.insert("tbl_schedule", null, values);
            }
        } catch (Exception e) {
            // The failure is logged only when DEBUG logging is enabled for this tag.
            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.verbose(TAG, "set(" + task + ")", e);
            }
        } finally {
            db.close();
        }
    }

    public void remove(String uri) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.delete("tbl_schedule", "uri = ?", new String[] {uri});
        } catch (Exception e) {
            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.verbose(TAG, "set(" + uri + ")", e);
            }
        } finally {
            db.close();
        }
    }

    // Loads all stored tasks into the given map, keyed by uri.
    public void load(Map<String, ScheduledTask> taskMap) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query("tbl_schedule", COLUMNS, null, null, null, null, null);
            while (c.moveToNext()) {
                // A row that fails to deserialize or build is logged and skipped, so one bad row
                // does not stop the rest.
                try {
                    // Indexes 0 to 6 follow the order of COLUMNS.
                    ScheduledTask task = new ScheduledTask(
                            c.getString(0),
                            (ScheduleTrigger) Serializer.deserialize(c.getBlob(1)),
                            (ScheduleReminder) Serializer.deserialize(c.getBlob(2)),
                            c.getLong(3),
                            c.getLong(4),
                            c.getInt(5),
                            c.getInt(6));
                    // An existing map entry with the same uri is overwritten by the stored task.
                    taskMap.put(task.uri, task);
                } catch (Exception e) {
                    LogFacade.verbose(TAG, "load() - cursor", e);
                }
            }
        } catch (Exception e) {
            LogFacade.verbose(TAG, "load()", e);
        } finally {
            // The cursor stays null if the query threw.
            if (null != c) {
                c.close();
            }

            db.close();
        }
    }

    /**
     * Leaves the trigger and reminder untouched. If no row has this uri, for example after a
     * failed save, nothing changes.
     */
    public void updateTimes(ScheduledTask task) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("previous_time", task.previousTime);
            values.put("next_time", task.nextTime);
            values.put("fire_count", task.fireCount);
            values.put("postponed_count", task.postponedCount);
            db.update("tbl_schedule", values, "uri = ?", new String[] {task.uri});
        } catch (Exception e) {
            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.verbose(TAG, "updateTime(" + task + ")", e);
            }
        } finally {
            db.close();
        }
    }

    private static final String TAG = "ScheduledTaskStore";

    /**
     * This order fixes the cursor indexes used by load.
     */
    private static final String[] COLUMNS = {
        "uri",
        "trigger",
        "reminder",
        "previous_time",
        "next_time",
        "fire_count",
        "postponed_count"
    };

    private static final class ScheduleDatabaseHelper extends SQLiteOpenHelper {

        public ScheduleDatabaseHelper(Context context) {
            super(context, "schedule.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // uri is the primary key that the REPLACE in save and the "uri = ?" filters rely on.
            db.execSQL("CREATE TABLE tbl_schedule ("
                    + "uri TEXT NOT NULL PRIMARY KEY, "
                    + "trigger BLOB NOT NULL, "
                    + "reminder BLOB NOT NULL, "
                    + "previous_time BIGINT NOT NULL, "
                    + "next_time BIGINT NOT NULL, "
                    + "fire_count INTEGER NOT NULL, "
                    + "postponed_count INTEGER NOT NULL);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersionNumber) {
        }

    }

}
