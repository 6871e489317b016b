/*
 * Reads and writes the data_used table through DataUsageOpenHelper. queryByDate returns rows in a
 * date range, oldest first. upsertUsage merges one package's counters for one date into the table,
 * either inserting a new row or adding to the existing one. clearAll deletes every row.
 * queryByDate and clearAll open and close their own database handle, while upsertUsage uses a
 * handle from the caller, such as one from getWritableDb, and leaves it open.
 */
package com.zenrivio.data.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.intel.android.logging.LogFacade;

import java.util.ArrayList;

public class UsageDatabase {

    private SQLiteOpenHelper dbHelper;

    public UsageDatabase(Context context) {
        this.dbHelper = new DataUsageOpenHelper(context);
    }

    public SQLiteDatabase getWritableDb() {
        return dbHelper.getWritableDatabase();
    }

    public ArrayList<BeanDataUsed> queryByDate(String start, String end) {
        BeanDataUsed bean;
        Cursor cur = null;
        SQLiteDatabase db = null;
        ArrayList<BeanDataUsed> results = new ArrayList<BeanDataUsed>();
        Statement statement = new Statement();
        statement.table("data_used");
        // Dates are compared as strings, so the range is chronological only if every stored date
        // shares a fixed-width form such as yyyy-MM-dd.
        statement.where("use_date>=?", start);
        statement.where("use_date<=?", end);
        try {
            db = dbHelper.getReadableDatabase();
            cur = statement.query(db, null, "use_date ASC");
            while(cur.moveToNext()) {
                bean = DataUsedMapper.fromCursor(cur);
                results.add(bean);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return results;
    }

    /**
     * Counters are added, not replaced: with an existing row holding mobiTx 100, a call with
     * mobiTx 40 stores 140, while a first call for that package and date stores 40.
     */
    public boolean upsertUsage(SQLiteDatabase db,
                           String useDate, String pkg,
                           long mobiTx, long mobiRx,
                           long mobiFg, long mobiBg) {

        Cursor cursor = null;
        BeanDataUsed bean;
        Statement createStatement = new Statement();
        createStatement.table("data_used");
        createStatement.where("pkg_name=?",pkg);
        createStatement.where("use_date=?",useDate);
        boolean result = false;
        try {

            cursor = createStatement.query(db, null, null);
            // A null cursor is treated like an empty result, so a new row is inserted.
            if (cursor == null || cursor.getCount() <= 0) {
                try {
                    bean = new BeanDataUsed();
                    bean.setPkgName(pkg);
                    bean.setUseDate(useDate);
                    bean.setMobiTx(mobiTx);
                    bean.setMobiRx(mobiRx);
                    bean.setMobiFg(mobiFg);
                    bean.setMobiBg(mobiBg);
                    result = DataUsedMapper.insert(bean, db);
                } catch (Exception e) {
                    LogFacade.info("BizDao", "call BeanUtil.createBean failed", e);
                    result = false;
                }
            } else {
                try {
                    // When several rows match, only the first is updated.
                    cursor.moveToFirst();
                    bean = DataUsedMapper.fromCursor(cursor);
                    bean.setMobiTx(bean.getMobiTx() + mobiTx);
                    bean.setMobiRx(bean.getMobiRx() + mobiRx);
                    bean.setMobiFg(bean.getMobiFg() + mobiFg);
                    bean.setMobiBg(bean.getMobiBg() + mobiBg);
                    // Counts as success only if exactly one row, the one with this _id, changed.
                    result = DataUsedMapper.update(bean, db);
                } catch (Exception e) {
                    LogFacade.info("BizDao", "call BeanUtil.updateBean failed", e);
                    result = false;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public void clearAll() {
        SQLiteDatabase db = null;
        Statement statement = new Statement();
        statement.table("data_used");
        // The always-true condition makes the delete match every row.
        statement.where("1=1");
        try {
            db = dbHelper.getWritableDatabase();
            statement.delete(db);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
