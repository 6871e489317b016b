package com.zenrivio.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Maps BeanDataUsed to and from rows of the "data_used" table.
 */
public class DataUsedMapper {
    /**
     * To convert ContentValues object from the given BeanDataUsed object
     * @param bean
     *          A BeanDataUsed object used to generate a ContentValues object
     * @return
     *          A ContentValues object
     */
    private static ContentValues toValues(BeanDataUsed bean) {
        // _id is left out, so insert lets SQLite assign it and update never changes a row's id.
        ContentValues values = new ContentValues();
        values.put("pkg_name", bean.getPkgName());
        values.put("use_date", bean.getUseDate());
        values.put("mobi_bg", bean.getMobiBg());
        values.put("mobi_fg", bean.getMobiFg());
        values.put("mobi_rx", bean.getMobiRx());
        values.put("mobi_tx", bean.getMobiTx());
        return values;
    }
    /**
     * To get a BeanDataUsed object from the given cursor object
     * @param cur
     *          A cursor object returned from query
     * @return
     *          A new BeanDataUsed object
     */
    public static BeanDataUsed fromCursor(Cursor cur) {
        BeanDataUsed bean = new BeanDataUsed();
        // getColumnIndex returns -1 for an absent column, so the cursor must carry every column
        // read here; a query with a null projection does.
        bean.setId(cur.getInt(cur.getColumnIndex("_id")));
        bean.setPkgName(cur.getString(cur.getColumnIndex("pkg_name")));
        bean.setUseDate(cur.getString(cur.getColumnIndex("use_date")));
        bean.setMobiBg(cur.getLong(cur.getColumnIndex("mobi_bg")));
        bean.setMobiFg(cur.getLong(cur.getColumnIndex("mobi_fg")));
        bean.setMobiRx(cur.getLong(cur.getColumnIndex("mobi_rx")));
        bean.setMobiTx(cur.getLong(cur.getColumnIndex("mobi_tx")));
        return bean;
    }
    /**
     * To insert a new BeanDataUsed object to database
     * @param bean
     *          A BeanDataUsed object
     * @return
     *          whether the data is inserted successfully
     */
    public static boolean insert(BeanDataUsed bean, SQLiteDatabase db) {
        // insertOrThrow throws SQLException on failure, so callers must catch it; upsertUsage
        // does.
        return db.insertOrThrow("data_used", null, toValues(bean)) != -1;
    }
    /**
     * To update a BeanDataUsed object to database
     * @param bean
     *          A BeanDataUsed object
     * @return
     *          whether the data is updated successfully
     */
    public static boolean update(BeanDataUsed bean, SQLiteDatabase db) {
        ContentValues values = toValues(bean);
        Statement statement = new Statement();
        statement.table("data_used");
        statement.where("_id=?", String.valueOf(bean.getId()));
        // True only when exactly one row with this _id was changed.
        return statement.update(db, values) == 1;
    }
}
