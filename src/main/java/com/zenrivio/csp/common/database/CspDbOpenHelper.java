package com.zenrivio.csp.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivio.csp.common.log.LogRouter;

/**
 * The Class CspDbOpenHelper.
 */
public class CspDbOpenHelper extends SQLiteOpenHelper {

    /** The Constant LOG_TAG. */
    private final static String LOG_TAG = "CspDbOpenHelper";

    /** The instance. */
    private static CspDbOpenHelper instance = null;

    /**
     * Instantiates a new csp db open helper.
     *
     * @param context
     *            the context
     */
    private CspDbOpenHelper(Context context) {
        // Raising this version calls onUpgrade, which is empty, so existing databases keep their
        // current tables.
        super(context, "csp.db", null, 1);
    }

    /**
     * Gets the single instance of CspDbOpenHelper.
     *
     * @param context
     *            the context
     * @return single instance of CspDbOpenHelper
     */
    public static CspDbOpenHelper getInstance(Context context) {
        // The first caller's context is kept until clearInstance, and later contexts are ignored.
        if (instance == null) {
            instance = new CspDbOpenHelper(context);
        }
        return instance;
    }

    /**
     * Clear instance.
     */
    public void clearInstance() {
        instance = null;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite
     * .SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Statements run in array order, so the tables exist before the tb_keystore inserts.
            String sql[] = DbSchema.statements;
            if (sql == null || sql.length <= 0) {
                return;
            }
            int maxSql = sql.length;
            for (int x = 0; x < maxSql; x++) {
                db.execSQL(sql[x]);
            }
        } catch (Exception e) {
            LogRouter.error(LOG_TAG, "Exception in onCreate " + ":" + e.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite
     * .SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}// end class
