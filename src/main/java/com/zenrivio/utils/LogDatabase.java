/*
 * Stores log records in an SQLite table and reads them back as display entries. write serializes
 * the format arguments with Java serialization and stores them beside a string resource id; the
 * message text is resolved only when LogCursor reads a record, using default or locale-specific
 * Resources. trim keeps the newest records by deleting the oldest timestamps. Each write, trim and
 * clear takes the writable database from the shared helper and closes it before returning.
 */
package com.zenrivio.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.plugin.PluginManager;
import com.ixsarix.utils.DateUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogDatabase {

    private static String TAG = "LogHelper";
    private LogDatabaseHelper helper = null;
    private Context appContext = null;

    /**
     * Display form of one record: displayTime joins the DateUtils date with a 24-hour HH:mm:ss
     * time formatted in the default locale.
     */
    public static class LogEntry {
        public String displayTime;
        public String message;
        public long timestamp;

        public LogEntry(Context context, long timestamp, String bm) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            String time = sdf.format(new Date(timestamp));
            String date = DateUtils.formatDate(context, timestamp);

            this.displayTime = date + " " + time;
            this.message = bm;
            this.timestamp = timestamp;
        }
    }

    private static class LogDatabaseHelper extends SQLiteOpenHelper {

        public LogDatabaseHelper(Context context, String database) {
            // Schema version 3; raising it makes onUpgrade drop and recreate the table, discarding
            // stored logs.
            super(context, database, null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // TABLE log
            // id -> record id
            // datetime -> record timestamp
            // level -> record level
            // description -> int resource id
            // count -> number of fields in parameters
            // parameters -> serialized string parameters
            db.execSQL("CREATE TABLE IF NOT EXISTS log (id INTEGER PRIMARY KEY, datetime INTEGER, level INTEGER, description INTEGER, count INTEGER, parameters BLOB);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every upgrade rebuilds the table empty rather than migrating rows.
            if (newVersion > oldVersion) {
                db.execSQL("drop table if exists log");

                db.execSQL("CREATE TABLE IF NOT EXISTS log (id INTEGER PRIMARY KEY, datetime INTEGER, level INTEGER, description INTEGER, count INTEGER, parameters BLOB);");
            }
        }
    }

    public LogDatabase(Context context, String database) {
        helper = new LogDatabaseHelper(context, database);
        appContext = context.getApplicationContext();
    }

    @Override
    public void finalize() {
        // Closes the helper when this object is collected; LogRecorder builds a new LogDatabase on
        // each call, so each helper lives as long as its wrapper.
        helper.close();
    }

    /**
     * Level is always stored as 0, and parameters stays NULL when there are no arguments. Returns
     * -1 when insert yields no row id and 0 otherwise; write ignores the result.
     */
    private int insertRecord(SQLiteDatabase db, int description, int count, byte[] parameters) {
        ContentValues record = new ContentValues();
        Long now = System.currentTimeMillis();

        record.put("datetime", now);
        record.put("description", description);
        record.put("level", 0);
        record.put("count", count);
        if (parameters != null) {
            record.put("parameters", parameters);
        }

        long lreturn = db.insert("log", null, record);
        if (lreturn <= 0) {
            return -1;
        }

        return 0;
    }

    /**
     * Reads all rows oldest first and deletes by the datetime of each until the starting count
     * falls to maxRecords; e.g. 103 rows and a limit of 100 delete the rows at the three oldest
     * timestamps. All rows sharing one millisecond go in a single delete while recordCount drops
     * by one, so more rows than the excess can be removed.
     */
    private void trimRecords(SQLiteDatabase db, int maxRecords) {
        Cursor cursor = db.rawQuery("SELECT * FROM log ORDER BY datetime", null);

        if (cursor == null) {
            return;
        }

        try {
            int recordCount = cursor.getCount();
            cursor.moveToFirst();

            while (recordCount > maxRecords) {
                int dateColumn = cursor.getColumnIndex("datetime");

                db.delete("log", "datetime = " + Long.toString(cursor.getLong(dateColumn)), null);

                if (!cursor.moveToNext()) {
                    return;
                }

                recordCount--;
            }

        } catch (Exception e) {
            // Any database error ends trimming quietly, keeping deletions already made.
            return;
        } finally {
            cursor.close();
        }
    }

    /**
     * Forward-only reader over every row of the log table: each constructor opens a readable
     * database and a cursor on the first row, nextEntry walks it, and close releases both.
     */
    public class LogCursor {
        private SQLiteDatabase database = null;
        private Cursor cursor = null;
        private Context context = null;
        private Resources resources = null;

        protected LogCursor(Context context) {
            this.context = context.getApplicationContext();

            if (this.context != null) {
                this.resources = this.context.getResources();
            }

            database = helper.getReadableDatabase();
            cursor = database.rawQuery("SELECT * FROM log", null);
            cursor.moveToFirst();
        }

        /**
         * Keeps the given context as is; if building locale resources fails it falls back to that
         * context's own resources.
         */
        protected LogCursor(Context context, Locale locale) {
            this.context = context;

            if (this.context != null) { // Get localized resources
                try {
                    this.resources = getLocalizedResources(this.context, locale);

                } catch (Exception e) {
                    this.resources = this.context.getResources();
                }
            }

            database = helper.getReadableDatabase();
            cursor = database.rawQuery("SELECT * FROM log", null);
            cursor.moveToFirst();
        }

        /*
         * Expand parameters in logged string, parameter count is provided in record
         */
        private String expandParameters(String source, byte[] parameters, int count) {

            // Deserializes count values as Strings in write order and substitutes them into source
            // with String.format, e.g. "%1$s deleted" with "a.apk" gives "a.apk deleted". If
            // reading fails partway, the unread slots stay null and are still passed to format.
            String expandedString = source;
            if (count > 0) {

                String[] paramArray = new String[count];

                if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                    LogFacade.debug(TAG, "ExpandString: description: " + source);
                }

                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(parameters);
                    ObjectInputStream ois = new ObjectInputStream(bais);

                    for (int i = 0; i < count; i++) {
                        String input = (String) ois.readObject();
                        paramArray[i] = input;

                        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                            LogFacade.debug(TAG, "ExpandString: paramArray[" + i + "]: " + paramArray[i]);
                        }
                    }

                    ois.close();

                } catch (Exception e) {
                    LogFacade.info(TAG, "Read Error", e);
                }

                // Create output string with parameter expansion
                expandedString = String.format(source, (Object[]) paramArray);
            }

            return expandedString;
        }

        /**
         * Returns null when the description resource id no longer resolves, which nextEntry treats
         * like the end of the data.
         */
        private LogEntry readCurrentEntry() {
            int descColumn = cursor.getColumnIndex("description");
            int descId = cursor.getInt(descColumn);
            int dateColumn = cursor.getColumnIndex("datetime");
            Long timestamp = cursor.getLong(dateColumn);
            int countColumn = cursor.getColumnIndex("count");
            int count = cursor.getInt(countColumn);

            String descString = null;

            try {
                // The text is looked up with this cursor's Resources, so the same record reads in
                // whatever locale the cursor was built for.
                descString = resources.getString(descId);
            } catch (Exception e) {
                descString = null; // We don't have that resource anymore, skip
            }

            if (descString == null) {
                return null;
            }

            // Only rows written with arguments carry a parameters blob to expand.
            if (count > 0) {
                int paramColumn = cursor.getColumnIndex("parameters");
                byte[] parameters = cursor.getBlob(paramColumn);

                descString = expandParameters(descString, parameters, count);
            }

            return new LogEntry(context, timestamp, descString);
        }

        /**
         * Returns localized string resources
         * 
         * @param context Current context
         * @param targetLocale Locale to use
         * @return Resources for target locale
         */
        public Resources getLocalizedResources(Context context, Locale targetLocale) {

            // Copies the current configuration so the context's own one is left unchanged, then
            // replaces only the locale before passing it to PluginManager.
            Configuration conf = new Configuration(context.getResources().getConfiguration());
            conf.locale = targetLocale;

            return PluginManager.getInstance(context).getResources(conf);
        }

        /**
         * Nulling the cursor makes later nextEntry calls return null; the context reference is
         * dropped too.
         */
        public void close() {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }

            if (database != null) {
                database.close();
            }

            this.context = null;
        }

        /**
         * Returns the current row and advances. A null result, from the end of rows or from an
         * unresolved resource, closes the cursor, so iteration stops there even if more rows
         * remain.
         */
        public LogEntry nextEntry() {
            LogEntry entry = null;

            if (cursor != null) {
                if (!cursor.isAfterLast()) {
                    entry = readCurrentEntry();
                    cursor.moveToNext();
                }
            }

            if (entry == null) {
                close();
            }

            return entry;
        }

        @Override
        public void finalize() throws Throwable {
            close();
            super.finalize();
        }
    }

    public LogCursor readLogs() {
        // Entries from this cursor use the application context's default Resources.
        return new LogCursor(appContext);
    }

    public LogCursor readLogsLocalized(Locale targetLocale) {
        return new LogCursor(appContext, targetLocale);
    }

    public void trim(int maxRecords) {
        SQLiteDatabase db = helper.getWritableDatabase();

        // A null writable database skips trimming.
        if (db == null) {
            return;
        }

        trimRecords(db, maxRecords);

        db.close();
    }

    /**
     * Deletes every row; the context parameter is not used.
     */
    public void clear(Context context) {
        SQLiteDatabase db = helper.getWritableDatabase();

        db.execSQL("DELETE from log");

        db.close();
    }

    /**
     * Each argument goes through writeObject, so it must be serializable, and the reader casts
     * every value back to String. After the loop argcount equals args.length; if serialization
     * fails the method logs and returns without inserting a record.
     */
    public void write(Context context, int resourceId, Object... args) {
        int argcount = 0;
        byte[] data = null;

        SQLiteDatabase db = helper.getWritableDatabase();

        if (db == null) {
            return;
        }

        // Write parameters to byte array
        if (args.length > 0) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);

                for (int i = 0; i < args.length; i++, argcount++) {
                    oos.writeObject(args[i]);
                }

                oos.flush();
                oos.close();
                data = baos.toByteArray();
            } catch (Exception e) {
                LogFacade.verbose(TAG, "logWrite()", e);
                return;
            }
        }

        // Write log to database
        insertRecord(db, resourceId, argcount, data);

        db.close();
    }
}
