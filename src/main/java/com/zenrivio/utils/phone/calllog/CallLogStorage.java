/*
 * Reads the device call log through the content resolver into plain entry objects, and reports
 * whether the log holds any usable entry. Both methods ignore numbers of two characters or fewer:
 * getCallLogs checks each row's length in Java, while isEmpty puts the same rule into the query as
 * a SQL length condition. Exceptions while reading rows in getCallLogs are logged rather than
 * thrown, but neither method catches a failure of the query call itself.
 */
package com.zenrivio.utils.phone.calllog;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.intel.android.logging.LogFacade;

import java.util.LinkedList;
import java.util.List;

public class CallLogStorage {
    public static class CallLogEntry {
        public String number;
        public String name;
        public int type;
        public long date;
        public int numberType;
    }

    private final Context context;

    public CallLogStorage(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns call log entries ignoring numbers of two characters or fewer
     */
    public List<CallLogEntry> getCallLogs() {
        List<CallLogEntry> callLogs = new LinkedList<>();
        // A null projection returns every column; a null cursor leaves the result empty.
        final Cursor callLogCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);

        if (callLogCursor != null) {
            try {
                final int numberColumnPosition = callLogCursor.getColumnIndex(CallLog.Calls.NUMBER);
                final int nameColumnPosition = callLogCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
                final int typeNumberPosition = callLogCursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE);
                final int dateColumnPosition = callLogCursor.getColumnIndex(CallLog.Calls.DATE);
                final int typeColumnPosition = callLogCursor.getColumnIndex(CallLog.Calls.TYPE);
                while (callLogCursor.moveToNext()) {
                    CallLogEntry entry = new CallLogEntry();
                    entry.number = callLogCursor.getString(numberColumnPosition);
                    // A three-character number is kept and a two-character one dropped. A row with
                    // a null number throws here; the catch below then ends the loop, and the
                    // entries gathered so far are returned.
                    if (entry.number.length() > 2) {
                        entry.name = callLogCursor.getString(nameColumnPosition);
                        entry.number = callLogCursor.getString(numberColumnPosition);
                        entry.numberType = callLogCursor.getInt(typeNumberPosition);
                        entry.date = callLogCursor.getLong(dateColumnPosition);
                        entry.type = callLogCursor.getInt(typeColumnPosition);
                        callLogs.add(entry);
                    }
                }
            } catch (Exception e) {
                LogFacade.verbose("CallLogStorage", "getLogs()", e);
            }
            // Reached both after a full pass and after a caught exception, so the cursor is closed
            // in either case.
            callLogCursor.close();
        }
        return callLogs;
    }

    public boolean isEmpty() {
        final Cursor callLogCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER},
                "length(" + CallLog.Calls.NUMBER + ") > 2",
                null,
                null);

        if (callLogCursor != null) {
            try {
                // Counts only rows whose number is longer than two characters, matching the filter
                // in getCallLogs.
                return callLogCursor.getCount() <= 0;
            } finally {
                if (callLogCursor != null) {
                    callLogCursor.close();
                }
            }
        }
        // No cursor is treated as an empty log.
        return true;
    }
}
