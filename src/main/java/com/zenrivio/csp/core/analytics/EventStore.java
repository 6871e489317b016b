/*
 * Persists analytics events in the tb_events table and reads them back by application and event
 * type. Each method opens its own CspDatabase and releases it in a finally block. Open failures
 * and exceptions are logged through LogRouter rather than thrown. storeEvent saves an event's
 * toJson output as the data column alongside its app id and type. getEvents parses that data back
 * into EventInfo objects tagged with their row ids, which deleteEventList uses to remove exactly
 * the rows that were read.
 */
package com.zenrivio.csp.core.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.log.LogRouter;

import java.util.ArrayList;

public class EventStore {
    /**
     * Android context passed to openDb by every method.
     */
    private Context context;
    public EventStore(Context context) {
        this.context = context;
    }

    /**
     * This method will return list of unique app ids for which events are stored
     */
    public ArrayList<String> getUniqueAppIds() {
        CspDatabase db = new CspDatabase();
        Cursor cursor = null;
        ArrayList<String> appIds = new ArrayList<>();
        try {
            // An open failure returns null, unlike an empty table or an exception, which both
            // return the (possibly partial) list.
            if (!db.openDb(context)) {
                LogRouter.error("CspEventStore", "Failed to open database while retrieving unique app ids");
                return null;
            }

            cursor = db.rawQuery("SELECT DISTINCT appid from tb_events",
                    null);
            if (cursor.moveToFirst()) {
                do {
                    String appId = cursor.getString(0);
                    appIds.add(appId);
                } while (cursor.moveToNext());
            }

            return appIds;

        } catch (Exception e) {

            LogRouter.error("CspEventStore", "Exception in Delete : " + e.getMessage());


            return appIds;

        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            db.releaseConnection();
        }
    }

    /**
     * This method stores an event in DB
     */
    public boolean storeEvent(EventInfo event) {
        boolean status = false;
        CspDatabase db = new CspDatabase();
        long result = -1;

        try {
            if (!db.openDb(context)) {
                LogRouter.error("CspEventStore", "Failed to open database while storing event");
                return false;
            }
            ContentValues values = new ContentValues();
            values.put("appId", event.getAppId());
            values.put("eventType", event.getEventType());
            // toJson returns null on a JSON error; calling toString on that null throws, which the
            // catch below absorbs, so the event is not stored and false is returned.
            values.put("data", event.toJson().toString());
            result = db.insertRow("tb_events", values);
            // Any positive value from insertRow is taken as a successful insert.
            if (result > 0) {
                status = true;
            }
            return status;

        } catch (Exception e) {

            LogRouter.error("CspEventStore", "Exception in Store : " + e.getMessage());

        } finally {
            db.releaseConnection();
        }
        return status;
    }

    /**
     * This method deletes the events for an application from db
     */
    public boolean deleteEventsByApp(String appId) {
        CspDatabase db = new CspDatabase();
        boolean status = false;
        long result = -1;
        try {
            if (!db.openDb(context)) {
                LogRouter.error("CspEventStore", "Failed to open database while deleting events");
                return false;
            }
            String whereClause = "appid=?";
            String[] whereArgs = new String[]{appId};

            result = db.deleteRows("tb_events", whereClause, whereArgs);
            // False covers a database error and also an app with no stored events, so callers
            // cannot tell the two apart.
            if (result > 0) {
                status = true;
            }
            return status;
        } catch (Exception e) {

            LogRouter.error("CspEventStore", "Exception in Delete : " + e.getMessage());

        } finally {
            db.releaseConnection();
        }
        return status;
    }

    /**
     * This method deletes the events for an application for specified event type from db
     */
    public boolean deleteEventsByAppAndType(String appId, String eventType) {
        CspDatabase db = new CspDatabase();
        boolean status = false;
        long result = -1;
        try {
            if (!db.openDb(context)) {
                LogRouter.error("CspEventStore", "Failed to open database while deleting event");
                return false;
            }
            String whereClause = "appid=? AND eventType=?";
            String[] whereArgs = new String[]{appId, eventType};
            result = db.deleteRows("tb_events", whereClause, whereArgs);
            // As above, false also results when no row exists for that app and type.
            if (result > 0) {
                status = true;
            }

            return status;
        } catch (Exception e) {

            LogRouter.error("CspEventStore", "Exception in Delete : " + e.getMessage());

        } finally {
            db.releaseConnection();
        }
        return status;
    }

    /**
     * This method deletes the given events from db by row id
     */
    public boolean deleteEventList(ArrayList<EventInfo> eventList) {
        CspDatabase db = new CspDatabase();
        int count = 0;
        boolean status = false;
        try {
            if (!db.openDb(context)) {
                LogRouter.error("CspEventStore", "Failed to open database while deleting event list");
                return false;
            }
            // Each event is deleted by its own statement, so one row that is already gone does not
            // stop the others.
            for (EventInfo info : eventList) {

                String whereClause = "rowid" + "=?";
                String[] whereArgs = new String[]{info.getRowId()};
                long result = db.deleteRows("tb_events", whereClause, whereArgs);
                if (result > 0) {
                    count++;
                }
            }
            // True only if every event removed a row. An empty list gives 0 == 0 and returns true,
            // while a null list throws and ends with false.
            if (count == eventList.size()) {
                status = true;
            }
            return status;
        } catch (Exception e) {
            LogRouter.error("CspEventStore", "Exception in Delete : " + e.getMessage());
        } finally {
            db.releaseConnection();
        }
        return status;
    }

    /**
     * This method retrieves the event types for an application
     */
    public ArrayList<String> getEventTypes(String appId) {
        CspDatabase db = new CspDatabase();
        // Stays null unless at least one row matches, so callers get null for no stored types, an
        // open failure or an exception, never an empty list.
        ArrayList<String> eventTypes = null;
        Cursor cursor = null;
        try {
            if (!db.openDb(context)) {
                LogRouter.error("CspEventStore", "Failed to open database while retrieving event types");
                return null;
            }

            cursor = db
                    .rawQuery("SELECT DISTINCT eventtype FROM tb_events WHERE appid = ?",
                            new String[]{appId});
            if (cursor.moveToFirst()) {
                eventTypes = new ArrayList<>();
                do {
                    eventTypes.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }

            return eventTypes;

        } catch (Exception e) {

            LogRouter.error("CspEventStore", "Exception in Delete : " + e.getMessage());

        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            db.releaseConnection();
        }
        return eventTypes;

    }

    /**
     * This method retrieves the events for an application and for a event type
     */

    public ArrayList<EventInfo> getEvents(String appId, String eventType) {
        CspDatabase db = new CspDatabase();
        Cursor cursor = null;
        ArrayList<EventInfo> list = new ArrayList<>();
        try {
            if (!db.openDb(context)) {
                LogRouter.error("CspEventStore", "Failed to open database while retrieving event list");
                return null;
            }

            // Bound arguments follow the placeholder order: eventType first, then appid.
            cursor = db
                    .rawQuery("SELECT rowid,data from tb_events where eventType=? AND appid=?",
                            new String[]{eventType, appId});
            if (cursor.moveToFirst()) {
                do {
                    String rowId = cursor.getString(0);
                    String data = cursor.getString(1);
                    EventInfo info = new EventInfo();
                    // Rows whose data fails EventInfo.parse are skipped, so the list can be
                    // shorter than the number of matching rows.
                    if (info.parse(data)) {
                        // The row id is attached only after a successful parse, which lets
                        // deleteEventList later target this exact row.
                        info.setRowId(rowId);
                        list.add(info);
                    }
                } while (cursor.moveToNext());
            }
            return list;

        } catch (Exception e) {

            LogRouter.error("CspEventStore", "Exception in Delete : " + e.getMessage());

        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            db.releaseConnection();
        }

        // After an exception the events parsed so far are still returned; only an open failure
        // yields null.
        return list;

    }


}
