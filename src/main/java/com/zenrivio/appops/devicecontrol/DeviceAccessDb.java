/*
 * Stores a permission state for each package in the SQLite table appops_access, one row per
 * package name with its SparseIntArray serialized as a HashMap blob. Writes go through
 * toContentValues and then update-or-insert, and reads go through AccessCursor, which turns each
 * row back into a PackageAccessEntry. getEntry reads a single package with a short-lived cursor.
 * Full iteration uses the shared accessCursor field in order: openCursor, then
 * hasOpenCursor/currentEntry in a loop, then closeCursor. Every write method opens the writable
 * database and closes it before returning.
 */
package com.zenrivio.appops.devicecontrol;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseIntArray;

import com.intel.android.logging.LogFacade;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class DeviceAccessDb {
    
    /**
     * Uses the application context, so the helper does not keep an Activity alive.
     */
    private final DeviceAccessDbHelper dbHelper;
    
    public DeviceAccessDb(Context context) {
        dbHelper = new DeviceAccessDbHelper(context.getApplicationContext());
    }
    
    /**
     * Plain holder for one row; permissions starts empty and is filled in place by readEntry.
     */
    public static class PackageAccessEntry {
        public final String pkgName;
        public final SparseIntArray permissions;
        
        public PackageAccessEntry(String pkgName) {
            permissions = new SparseIntArray();
            this.pkgName = pkgName;
        }
    }
    
    /**
     * A null or empty map yields an empty array, never null, so callers can always iterate the
     * result.
     */
    public static SparseIntArray toSparseArray(Map<Integer, Integer> map) {
        SparseIntArray array = new SparseIntArray();
        if ((map != null) && (map.size() > 0)) {
            for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                array.put(entry.getKey(), entry.getValue());
            }
        }
        return array;
    }
    
    /**
     * Converts to a HashMap because HashMap is Serializable, which lets toContentValues write it
     * with ObjectOutputStream; a null or empty array gives an empty map.
     */
    @SuppressLint("UseSparseArrays")
    public static Map<Integer, Integer> toIntMap(SparseIntArray array) {
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        if ((array != null) && (array.size() > 0)) {
            int size = array.size();
            for (int i = 0; i < size; ++i) {
                map.put(array.keyAt(i), array.valueAt(i));
            }
        }
        return map;
    }
    
    /**
     * If serialization throws, blob stays null and perm_state is stored as NULL; readEntry later
     * reads such a row as a package with no permissions.
     */
    private ContentValues toContentValues(PackageAccessEntry entry) {
        byte[] blob = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(toIntMap(entry.permissions));
            blob = bos.toByteArray();
            oos.close();
        } catch (Exception e) {
            LogFacade.verbose("DeviceAccessDB", "Exception", e);
        }
        ContentValues cv = new ContentValues();
        cv.put("pkg_name", entry.pkgName);
        cv.put("perm_state", blob);
        return cv;                 
    }
    
    /**
     * Returns the first row matching pkgName, or null when none exists; the cursor and its
     * database are released before returning.
     */
    public PackageAccessEntry getEntry(String pkgName) {
        AccessCursor cursor = new AccessCursor(pkgName);
        PackageAccessEntry entry = (cursor.hasMore()) ? cursor.readEntry() : null;
        cursor.release();
        return entry;
    }
    
    /**
     * Deletes every row but keeps the table.
     */
    public void clearAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("DELETE from appops_access");
        db.close();
    }
    
    /**
     * Tries an update first and inserts only when the update did not change exactly one row. For
     * example, a new package matches 0 rows, so it is inserted; an existing one matches 1 and is
     * replaced. Returns false only if that fallback insert fails.
     */
    public boolean saveEntry(PackageAccessEntry entry) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = toContentValues(entry);
        boolean success = (1 == db.update("appops_access", cv, "pkg_name=?", new String[] {entry.pkgName}));
        if (!success) {
            success = (-1L != db.insert("appops_access", null, cv));
        }
        db.close();  
        return success;
    }
    
    /**
     * Shared by openCursor, hasOpenCursor, currentEntry and closeCursor; null means no iteration
     * is in progress.
     */
    private AccessCursor accessCursor = null;
    
    /**
     * Replaces any existing cursor without releasing it, so closeCursor should be called before
     * opening again.
     */
    public void openCursor() {
        accessCursor = new AccessCursor();
    }
    
    /**
     * True only when exactly one row was deleted; a missing package returns false.
     */
    public boolean removeEntry(String pkgName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deleted = db.delete("appops_access", "pkg_name=?", new String[] {pkgName});
        db.close();
        return (deleted == 1);
    }
    
    public boolean hasOpenCursor() {
        return accessCursor == null ? false : accessCursor.hasMore();
    }
    
    /**
     * Returns the row under the cursor and advances it, so each call yields the next entry, and
     * null once past the end.
     */
    public PackageAccessEntry currentEntry() {
        return accessCursor == null ? null : accessCursor.readEntry();
    }
    
    public void closeCursor() {
        if (accessCursor != null) {
            accessCursor.release();
            accessCursor = null;
        }
    }
    
    /**
     * Wraps a query and its database so that release can close both together.
     */
    private class AccessCursor {
        private final SQLiteDatabase database;
        private final Cursor cursor;
        private final int pkgNameIndex;
        private final int permStateIndex;
        
        public AccessCursor() {
            this(null);
        }

        /**
         * A null pkgName selects every row; otherwise the name is bound as a parameter.
         */
        public AccessCursor(String pkgName) {
            database = dbHelper.getReadableDatabase();
            if (pkgName == null) {
                cursor = database.rawQuery("SELECT * FROM appops_access", null); 
            } else {
                cursor = database.rawQuery("SELECT * FROM appops_access WHERE pkg_name=?", new String[] {pkgName});
            }
            // Positions on the first row so hasMore and readEntry work right away; on an empty
            // result isAfterLast is already true.
            cursor.moveToFirst();
            pkgNameIndex = cursor.getColumnIndex("pkg_name");
            permStateIndex = cursor.getColumnIndex("perm_state");
        }
        
        public boolean hasMore() {
            return !cursor.isAfterLast();
        }
        
        /**
         * Builds the entry for the current row and then moves to the next row. A missing, empty or
         * unreadable blob leaves permissions empty, and deserialization errors are swallowed.
         */
        public PackageAccessEntry readEntry() {
            if (!cursor.isAfterLast()) {
                final String pkgName = cursor.getString(pkgNameIndex);
                PackageAccessEntry entry = new PackageAccessEntry(pkgName);
                byte blob[] = cursor.getBlob(permStateIndex);
                if ((blob != null) && (blob.length > 0)) {
                    try {
                        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(blob));
                        Map<Integer, Integer> readMap = (HashMap<Integer, Integer>) ois.readObject();
                        SparseIntArray permState = DeviceAccessDb.toSparseArray(readMap);
                        int size = permState.size();
                        for (int i = 0; i < size; ++i) {
                            entry.permissions.put(permState.keyAt(i), permState.valueAt(i));
                        }
                        ois.close();
                    } catch (Exception ignore) {
                    }                    
                }
                cursor.moveToNext();
                return entry;
            } else {
                return null;
            }
        }
        
        public void release() {
            if (!cursor.isClosed()) {
                cursor.close();
            }
            if (database.isOpen()) {
                database.close();
            }
        }
        
        /**
         * Releases the cursor and database if release was never called.
         */
        @Override
        protected void finalize() {
            release();
        }
    }
    
    private static class DeviceAccessDbHelper extends SQLiteOpenHelper {

        public DeviceAccessDbHelper(Context context) {
            super(context, "APPOPS_DEVICE_ACCESS_DB", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Drops any leftover table so that creation starts from a known schema.
            db.execSQL("DROP TABLE IF EXISTS appops_access;");
            db.execSQL("CREATE TABLE appops_access (rowid INTEGER PRIMARY KEY, pkg_name TEXT NOT NULL, perm_state BLOB);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }        
    } 
}
