package com.zenrivio.csp.common.scheduler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.log.LogRouter;

import java.util.HashMap;

/**
 * This class is responsible to store the last execution times for the tasks so application will re-start scheduling
 * tasks same as before that means no urgency for tasks until the required time interval elapsed.
 */
public class TaskStore
{

    private Context context = null;

    public TaskStore(Context context)
    {
        this.context = context;
    }

    /**
     * loadLastExecutions()
     * 
     * Load the last execution times for all the tasks that stored in database table
     * 
     * @return HashMap<String, Long>, where Key is TaskName and value is last execution time for that task
     */
    public HashMap<String, Long> loadLastExecutions()
    {
        // Returns an empty map if the database cannot be opened. Times are stored as text and
        // parsed with Long.valueOf, so a non-numeric value throws and stops loading, keeping the
        // rows read before it.
        Cursor cursor = null;
        CspDatabase db = new CspDatabase();
        HashMap<String, Long> lastExecution = new HashMap<String, Long>();
        try {
            if (!db.openDb(context)) {
                LogRouter.error("CspTaskStore", "Failed to open database for retrieving task");
                return lastExecution;
            }

            String tbQuery = "SELECT name,lastExecution from tb_tasks";

            cursor = db.rawQuery(tbQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    lastExecution.put(cursor.getString(0),
                            Long.valueOf(cursor.getString(1)).longValue());
                } while (cursor.moveToNext());
            }
        } catch (Exception ignore) {
            LogRouter.error("CspTaskStore", "Exception in get : " + ignore.getMessage());
        } finally {
            // Runs on every path, including the early return, so the cursor is closed and the
            // connection released.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            db.releaseConnection();
        }

        return lastExecution;
    }

    /**
     * storeLastExecution
     * 
     * Stores last execution time for tasks
     * 
     * @param name
     *            - task name
     * @param time
     *            - time stamp
     * @return true if the time was stored
     */
    public boolean storeLastExecution(String name, long time)
    {
        boolean result = false;
        // Stored as decimal text, for example 1700 becomes "1700", which loadLastExecutions parses
        // back.
        String lastExecutionTime = String.valueOf(time);
        CspDatabase db = new CspDatabase();
        try {
            if (!db.openDb(context)) {
                LogRouter.error("CspTaskStore", "Failed to open database while storing tasks");
                return result;
            }
            // A null or empty name is rejected after the database is opened, and the finally block
            // still releases the connection.
            if (name == null || name.isEmpty()) {
                LogRouter.error("CspTaskStore", "taskname passed to task store is empty");
                return result;
            }

            ContentValues cv = new ContentValues();
            cv.put("name", name);
            cv.put("lastExecution", lastExecutionTime);
            long resultcode = -1;
            String queryWhere = "name=?";
            // Updates the row with this name first and inserts only if no row changed, so each
            // name keeps one row. Returns true only when a row was written.
            resultcode = db.updateRows("tb_tasks", cv, queryWhere, new String[] {name});

            if (resultcode > 0) {
                // successfully updated
            } else {
                resultcode = db.insertRow("tb_tasks", cv);
            }

            if (resultcode > 0) {
                result = true;
            }
        } catch (Exception ignore) {
            LogRouter.error("CspTaskStore", "Exception in Store : " + ignore.getMessage());
        } finally {
            db.releaseConnection();
        }

        return result;
    }

}
