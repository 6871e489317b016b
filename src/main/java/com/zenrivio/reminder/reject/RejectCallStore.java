/*
 * Keeps two SQLite tables for call handling: NoRemind, one row per number, and calllog, which
 * records number, time and duration. A single process-wide instance owns one CallDbHelper, and
 * every public method synchronizes on it, opens a database, does its work and closes the database
 * before returning. Inserts into either table are followed by trimToLimit, which keeps each table
 * at no more than 3000 rows by deleting the lowest rowids. reset drops and recreates both tables
 * in one transaction.
 */
package com.zenrivio.reminder.reject;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;

import java.util.ArrayList;
import java.util.List;

public class RejectCallStore {
	private CallDbHelper dbHelper;
	private static RejectCallStore instance;
	private Context context;

	private RejectCallStore(Context context) {
		this.context = context.getApplicationContext();
		this.dbHelper = new CallDbHelper(this.context, "CSFRejectCallDB");
	}

	/**
	 * Double-checked creation: the lock is taken only while the instance is still null.
	 */
	public static RejectCallStore getInstance(Context context) {
		if (instance == null) {
			synchronized (RejectCallStore.class) {
				if (instance == null) {
					instance = new RejectCallStore(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Returns -1 when the query fails or yields no row; trimToLimit then sees a negative excess
	 * and deletes nothing.
	 */
	private long countRows(SQLiteDatabase database, String tableName) {
		String sql = "SELECT COUNT(*) count  FROM " + tableName;

		Cursor cursor = null;
		long rowCount = -1;

		try {
			cursor = database.rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				rowCount = cursor.getInt(cursor.getColumnIndex("count"));
			}
		} catch (Exception e) {
			LogFacade.verbose("RejectCallDB", "get record count failed", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return rowCount;
	}

	// Deletes the oldest rows so that at most maxRows remain.
	private void trimToLimit(SQLiteDatabase database, String tableName, long maxRows) {
		// Example: 3005 rows with maxRows 3000 gives 5, and the subquery deletes the 5 rows with
		// the smallest rowid.
		long rowsToDelete = this.countRows(database, tableName) - maxRows;
		if (rowsToDelete > 0) {
			try {
				String sql = " DELETE FROM " + tableName + " WHERE rowid IN (SELECT rowid FROM " + tableName
						+ " ORDER BY rowid ASC LIMIT ?)";
				database.execSQL(sql, new String[]{Long.toString(rowsToDelete)});
			} catch (Exception e) {
				LogFacade.warn("RejectCallDB", "checkRecordCountLimitation ERROR", e);
			}
		}

		if (LogFacade.isLoggable("RejectCallDB", Log.DEBUG)) {
			LogFacade.debug("RejectCallDB", "checkRecordCountLimitation(): " + "overLimitationCount = " + rowsToDelete);
		}
	}

	/**
	 * A null or empty number returns -1 without opening the database.
	 */
	public long setNoRemind(String phoneNumber, boolean isNoRemind) {
		SQLiteDatabase database = null;
		long rowId = -1;

		if (!TextUtils.isEmpty(phoneNumber)) {
			synchronized (this.dbHelper) {
				try {
					database = dbHelper.getWritableDatabase();
					// With true the number's row is deleted and rowId holds the count of deleted
					// rows, not a row id.
					if (isNoRemind) {
						rowId = database.delete("NoRemind", "num = ?", new String[]{phoneNumber});
					} else {
						ContentValues cv = new ContentValues();
						cv.put("num", phoneNumber);
						// num is the primary key, so CONFLICT_REPLACE turns a repeat of the same
						// number into a replace rather than a failure.
						rowId = database
								.insertWithOnConflict("NoRemind", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
						if (rowId >= 0) {
							this.trimToLimit(database, "NoRemind", 3000);
						}
					}
				} catch (Exception e) {
					LogFacade.warn("RejectCallDB", "setNoRemind failed", e);
				} finally {
					if (database != null) {
						database.close();
					}
				}
			}
		}

		return rowId;
	}

	/**
	 * Defaults to true, so an empty number or a failed query also reports that a reminder is
	 * needed; false means the number has a row in NoRemind.
	 */
	public boolean needRemind(String phoneNumber) {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		boolean needRemind = true;
		if (!TextUtils.isEmpty(phoneNumber)) {
			synchronized (this.dbHelper) {
				try {
					database = dbHelper.getReadableDatabase();
					cursor = database.query("NoRemind", null, "num = ?", new String[]{phoneNumber}, null, null,
							null);
					needRemind = !cursor.moveToFirst();
				} catch (Exception e) {
					LogFacade.warn("RejectCallDB", "needRemind failed", e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					if (database != null) {
						database.close();
					}
				}
			}
		}

		return needRemind;
	}

	public long addCallLog(CallLogEntry info) {
		SQLiteDatabase database = null;
		long rowId = -1;
		// A null entry or an entry without a number returns -1 and writes nothing.
		if (info != null && !TextUtils.isEmpty(info.number)) {
			synchronized (this.dbHelper) {
				try {
					database = dbHelper.getWritableDatabase();
					ContentValues cv = new ContentValues();
					cv.put("num", info.number);
					cv.put("rtime", info.time);
					cv.put("duration", info.duration);
					rowId = database.insert("calllog", null, cv);
					if (rowId >= 0) {
						this.trimToLimit(database, "calllog", 3000);
					}
				} catch (Exception e) {
					LogFacade.warn("RejectCallDB", "addCallLog failed", e);
				} finally {
					if (database != null) {
						database.close();
					}
				}
			}
		}

		return rowId;
	}

	/**
	 * Returns up to limit entries for the number, newest first by rowid. On an empty number it
	 * returns an empty list; if an error stops the read, entries already read are kept.
	 */
	public List<CallLogEntry> getCallLog(String phoneNumber, int limit) {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		ArrayList<CallLogEntry> callLogs = new ArrayList();
		if (!TextUtils.isEmpty(phoneNumber)) {
			synchronized (this.dbHelper) {
				try {
					database = dbHelper.getReadableDatabase();
					cursor = database.query("calllog", new String[]{" * "}, "num = ?", new String[]{phoneNumber},
							null, null, " rowid DESC LIMIT " + limit);
					while (cursor.moveToNext()) {
						callLogs.add(new CallLogEntry(cursor.getString(cursor.getColumnIndex("num")),
								cursor.getLong(cursor.getColumnIndex("rtime")),
								cursor.getLong(cursor.getColumnIndex("duration"))));
					}
				} catch (Exception e) {
					LogFacade.warn("RejectCallDB", "getCallLog failed", e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					if (database != null) {
						database.close();
					}
				}
			}
		}
		return callLogs;
	}

	/**
	 * If drop or create throws, setTransactionSuccessful is skipped and endTransaction rolls both
	 * steps back, leaving the old tables in place.
	 */
	public void reset() {
		synchronized (this.dbHelper) {
			SQLiteDatabase database = null;
			try {
				database = dbHelper.getWritableDatabase();
				database.beginTransaction();
				dbHelper.dropTables(database);
				dbHelper.createTables(database);
				database.setTransactionSuccessful();
			} catch (Exception e) {
				LogFacade.warn("RejectCallDB", "reset db failed", e);
			} finally {
				if (database != null) {
					database.endTransaction();
					database.close();
				}
			}

		}
	}

	/**
	 * Inner class tied to its store; schema version 1, with the table SQL kept in createTables so
	 * reset can reuse it.
	 */
	protected class CallDbHelper extends SQLiteOpenHelper {
		public CallDbHelper(Context context, String name) {
			super(context.getApplicationContext(), name, null, 1);
		}

		public void createTables(SQLiteDatabase database) {
			String noRemindTableSql = "CREATE TABLE IF NOT EXISTS NoRemind (num TEXT PRIMARY KEY); ";
			database.execSQL(noRemindTableSql);

			String callLogTableSql = "CREATE TABLE IF NOT EXISTS calllog (num TEXT DEFAULT NULL, rtime INTEGER DEFAULT 0, duration INTEGER DEFAULT 0 ); "
					+ "CREATE INDEX IF NOT EXISTS " + "num_index ON " + "calllog(num); ";

			database.execSQL(callLogTableSql);
		}

		public void dropTables(SQLiteDatabase database) {
			database.execSQL("DROP TABLE IF EXISTS NoRemind");
			database.execSQL("DROP TABLE IF EXISTS calllog");
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			this.createTables(database);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		}
	}
}
