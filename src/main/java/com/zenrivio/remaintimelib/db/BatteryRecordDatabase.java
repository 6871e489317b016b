/*
 * Stores battery readings in a SQLite table and derives average per-record intervals from them for
 * discharging and for charging with one charger type. saveRecord and insertRecord append rows
 * through one cached writable database held by a process-wide instance. Both compute methods first
 * call trimOldRecords, then walk the matching rows newest first and average the time gaps between
 * rows whose ids are consecutive. Row columns are read by position: 0 is _id, 1 real_time and 2
 * battery_level, following the order in onCreate.
 */
package com.zenrivio.remaintimelib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.intel.android.logging.LogFacade;

public class BatteryRecordDatabase extends SQLiteOpenHelper {
	/**
	 * Lazily created by getInstance; it holds the application context, so no Activity is kept
	 * alive by it.
	 */
	private static BatteryRecordDatabase instance = null;
	/**
	 * Opened on first use by getDb and then reused for every later call.
	 */
	private SQLiteDatabase db = null;
	private final static String dbName = "BatteryRecord.db";
	private final static int dbVer = 1;
	private final static String TAG = "DBhelper";
	/**
	 * Row count at which trimming starts; keepCount is how many of the oldest rows a trim removes.
	 */
	private static int trimThreshold = 30000;
	private static int keepCount = 20000;
	/**
	 * Discharge gaps must be under this many ms (one hour) to count; charging gaps must exceed
	 * minChargingGapMs.
	 */
	private static int maxGapMs = 3600000;
	private static int minChargingGapMs = 15000;

	private BatteryRecordDatabase(Context context) {
		super(context, dbName, null, dbVer);
	}

	public static synchronized BatteryRecordDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new BatteryRecordDatabase(context.getApplicationContext());
		}
		return instance;
	}

	private SQLiteDatabase getDb() {
		if (db == null) {
			db = getWritableDatabase();
		}
		return db;
	}

	/**
	 * Any failure is logged and dropped, so a reading can be lost without the caller knowing.
	 */
	public void saveRecord(BatteryReading batteryInfo) {
		try {
			ContentValues cv = new ContentValues();
			cv.put("real_time", batteryInfo.getRealTime());
			cv.put("battery_level", batteryInfo.getLevel());
			cv.put("battery_status", batteryInfo.getStatus());
			cv.put("plugged", batteryInfo.getPlugged());
			cv.put("scale", batteryInfo.getScale());
			insertRecord("BatteryRecord", cv);
		} catch (Exception e) {
			LogFacade.verbose(TAG, "", e);
		}
	}

	/**
	 * Returns -1 without touching the database when values is empty; otherwise returns the row id
	 * from SQLiteDatabase.insert, which is also -1 on an insert error.
	 */
	public long insertRecord(String tableName, ContentValues values) {
		if (values.size() > 0) {
			SQLiteDatabase database = getDb();
			return database.insert(tableName, null, values);
		}
		return -1;
	}

	// Once the table holds trimThreshold rows, the oldest keepCount rows are removed.
	public void trimOldRecords() {
		Cursor cursor = null;
		int removeBelowId = 0;
		SQLiteDatabase database = getDb();
		try {
			String sql = "SELECT * FROM BatteryRecord ORDER BY _id ASC";
			cursor = database.rawQuery(sql, null);
			// Example: with 30000 rows with ids 1 to 30000, the loop stops at the 20000th row,
			// removeBelowId becomes 20000, and 10000 rows remain.
			if (trimThreshold <= cursor.getCount()) {
				int rowIndex = 0;
				while (cursor != null && cursor.moveToNext()) {
					rowIndex++;
					removeBelowId = cursor.getInt(0);
					if (rowIndex >= keepCount) break;
				}
				database.delete("BatteryRecord", "_id <= ?", new String[]{String.valueOf(removeBelowId)});
			}
		} catch (Exception e) {
			LogFacade.verbose(TAG, "", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	// Averages the time between records with consecutive ids, newest first.
	public long computeDischargeTime(int minSamples, int maxSamples) {
		trimOldRecords();
		SQLiteDatabase database = getDb();
		Cursor cursor = null;
		int sampleCount = 0;
		long totalDuration = 0;
		long previousTime = 0;
		int previousId = 0;
		try {
			// Only rows with status 3 or 4 are read, newest first, so a chain of consecutive ids
			// is a run of uninterrupted discharge records.
			String sql = "SELECT * FROM BatteryRecord WHERE battery_status = 3 OR battery_status = 4 ORDER BY _id DESC";
			cursor = database.rawQuery(sql, null);
			while (cursor != null && cursor.moveToNext()) {
				LogFacade.debug(TAG,
						"RemainingTime - id: " + cursor.getInt(0) + "   time: " + cursor.getLong(1)
								+ "ms - " + ((long) cursor.getLong(1) / 1000 / 60) + "min   level: "
								+ cursor.getInt(2));
				// previousId 0 means no row has been seen yet; SQLite autoincrement ids start at
				// 1, so a real id never collides with it.
				if (previousId == 0) {
					previousId = cursor.getInt(0);
					previousTime = cursor.getLong(1);
					cursor.getInt(2);
				} else {
					int currentId = cursor.getInt(0);
					long currentTime = cursor.getLong(1);
					cursor.getInt(2);
					// The pre-decrement turns previousId into the id expected next. Example: after
					// id 10 comes 9, which matches and adds its gap; if 7 follows, the expected 8
					// does not match and the chain restarts at 7 with no gap added.
					if (currentId != --previousId) {
						previousId = currentId;
						previousTime = currentTime;
					} else {
						long gap = previousTime - currentTime;
						// Gaps outside the range are skipped, but the chain still advances to this
						// row.
						if (gap > 0 && gap < maxGapMs) {
							totalDuration += gap;
							sampleCount++;
						}
						previousTime = currentTime;
						previousId = currentId;
						if (sampleCount >= maxSamples) break;
					}
				}
			}
		} catch (Exception e) {
			LogFacade.verbose(TAG, "", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Returns the mean gap in ms; 0 when fewer than minSamples gaps were counted or their
		// total is 0. Samples gathered before an exception are still used.
		if (sampleCount >= minSamples && totalDuration != 0) {
			return (long) totalDuration / sampleCount;
		} else {
			return 0;
		}
	}

	public long computeChargingTime(int minSamples, int maxSamples, int chargerType) {
		trimOldRecords();
		SQLiteDatabase database = getDb();
		Cursor cursor = null;
		long previousTime = 0;
		int sampleCount = 0;
		long totalDuration = 0;
		int previousId = 0;
		try {
			// chargerType is an int, so it is written into the SQL as a number; only charging rows
			// (status 2) for that plugged value are read.
			String sql = "SELECT * FROM BatteryRecord WHERE battery_status = 2 AND plugged = " + chargerType
					+ " ORDER BY _id DESC";
			cursor = database.rawQuery(sql, null);
			while (cursor != null && cursor.moveToNext()) {
				LogFacade.debug(TAG,
						"ChargingTime - id: " + cursor.getInt(0) + "   time: " + cursor.getLong(1)
								+ "ms - " + ((long) cursor.getLong(1) / 1000 / 60) + "min   level: "
								+ cursor.getInt(2));
				if (previousId == 0) {
					previousId = cursor.getInt(0);
					previousTime = cursor.getLong(1);
					cursor.getInt(2);
				} else {
					int currentId = cursor.getInt(0);
					long currentTime = cursor.getLong(1);
					cursor.getInt(2);
					if (currentId != --previousId) {
						previousId = currentId;
						previousTime = currentTime;
					} else {
						long gap = previousTime - currentTime;
						// Only gaps longer than 15 seconds count here, and there is no upper
						// bound, unlike the discharge path.
						if (gap > minChargingGapMs) {
							totalDuration += gap;
							sampleCount++;
						}
						previousTime = currentTime;
						previousId = currentId;
						if (sampleCount >= maxSamples) break;
					}
				}
			}
		} catch (Exception e) {
			LogFacade.verbose(TAG, "", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (sampleCount >= minSamples && totalDuration != 0) {
			return (long) totalDuration / sampleCount;
		} else {
			return 0;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Column order here fixes the positional indexes used by the cursor reads above.
		database.execSQL(
				"CREATE TABLE BatteryRecord (_id integer primary key autoincrement, real_time long, battery_level int, battery_status int, plugged int, scale int );");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
