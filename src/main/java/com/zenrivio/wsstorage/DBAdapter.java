package com.zenrivio.wsstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.encryption.AESEncryption;

/*
 * The database help and adapter classes are defined to manage local
 * SQLite databases. They maintain all the tables in the databaases for the
 * app for simplty data storage ond manipulation.
 */
/**
 * This class controls the lower levels of interaction with the database.
 */
public final class DBAdapter {
	private final Context context;

	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private String key = null;
	public static Object lock = new Object();
	int refCount = 0;

	/**
	 *
	 * @param ctx
	 *            the Context within which to work
	 */
	public DBAdapter(Context ctx) {
		// Keeps the application context so the adapter does not hold on to whatever component
		// created it.
		context = ctx.getApplicationContext();
		dbHelper = new DatabaseHelper(context);
		final StateManager sm = StateManager.getInstance(context);
		// The key may be null or empty here; open() fetches it again in that case, and every
		// method stores and looks up plaintext while it stays empty.
		key = sm.getDeviceKey();
	}

	/**
	 * saves safe sim to the db.
	 *
	 * @param _id
	 * @param imsi
	 * @param bootCount
	 * @param isSafe
	 * @return The number of rows updated, or the row id of the inserted row
	 *         if none was updated
	 */
	public long saveSafeSim(long _id, String imsi, int bootCount, boolean isSafe) {
		long nRow = 0;
		String encryptedImsi = imsi;
		// If AESEncryption.encrypt throws, the IMSI is written as given, so a row can hold
		// plaintext even when a key is set.
		if (key != null && key.length() > 0) {
			try {
				encryptedImsi = AESEncryption.encrypt(imsi, key);
			} catch (Exception e) {
				if (LogFacade.isLoggable("DBAdapter", Log.ERROR)) {
					LogFacade.warn("DBAdapter", "Error in encrypting imsi " + imsi, e);
				}
			}
		}
		final ContentValues insertValues = new ContentValues();
		insertValues.put("imsi", encryptedImsi);
		insertValues.put("isSafe", isSafe ? 1 : 0);
		insertValues.put("bootCount", bootCount);
		// Matches by _id only, so this also rewrites the stored IMSI of that row with the current
		// key's ciphertext.
		nRow = database.update("safe_sim", insertValues, "_id=" + _id, null);
		if (nRow == 0) {
			// Passes the plain IMSI because insertSafeSim encrypts it itself; passing
			// encryptedImsi would encrypt it twice. When an update matched, the result is the
			// count of updated rows (1 when the id is unique), not a row id.
			nRow = insertSafeSim(imsi, bootCount, isSafe);
		}
		return nRow;
	}
	
	/**
	 * Inserts a safe sim into the db.
	 *
	 * @param imsi
	 * @param bootCount
	 * @param isSafe
	 * @return The row id of the row inserted, -1 if an error occurred
	 */
	public long insertSafeSim(String imsi, int bootCount, boolean isSafe) {
		long nRow = 0;
		if (key != null && key.length() > 0) {
			try {
				imsi = AESEncryption.encrypt(imsi, key);
			} catch (Exception e) {
				if (LogFacade.isLoggable("DBAdapter", Log.ERROR)) {
					LogFacade.warn("DBAdapter", "Error in encrypting imsi " + imsi, e);
				}
			}
		}

		final ContentValues insertValues = new ContentValues();
		insertValues.put("imsi", imsi);
		insertValues.put("isSafe", isSafe ? 1 : 0);
		insertValues.put("bootCount", bootCount);
		nRow = database.insert("safe_sim", null, insertValues);

		return nRow;
	}

	
	/**
	 * Inserts EULA Data.
	 * @param eventCode
	 * @param startDate
	 * @param endDate
	 */
	public long insertEula(String eventCode,long startDate,long endDate){
		long nRow = 0;
		//delete previous entries
		database.delete("eula_data", null, null);
		
		final ContentValues insertValues = new ContentValues();
		insertValues.put("event_code",eventCode);
		insertValues.put("start_date",startDate);
		insertValues.put("end_date",endDate);
		// A new EULA always starts as not valid; updateEula sets isValid to 1 on every row.
		insertValues.put("isValid",0);
		nRow = database.insert("eula_data", null, insertValues);
		
		return nRow;
	}
	
	
	/**
	 * Inserts a value in the name_value table.
	 *
	 * @param name
	 * @param type
	 * @param value
	 * @return The row id of the row inserted, -1 if an error occurred
	 */
	public long insertConfigValue(String name, String type, String value) {
		long nRow = 0;
		String encryptedValue = value;
		// Null and empty values are never encrypted, so they are stored as they are and
		// getConfigValue skips decrypting them.
		if (key != null && key.length() > 0 && value != null) {
			try {
				if (value.length() > 0) {
					encryptedValue = AESEncryption.encrypt(value, key);
				}
			} catch (Exception e) {
				if (LogFacade.isLoggable("DBAdapter", Log.ERROR)) {
					LogFacade.warn("DBAdapter", "Error in encrypting config val", e);
				}
			}
		}
		final ContentValues insertValues = new ContentValues();
		insertValues.put("name", name);
		insertValues.put("type", type);
		insertValues.put("value", encryptedValue);
		// Passes the plain value because updateConfigValue encrypts it itself. On an update the
		// result is 1, not a row id.
		if (updateConfigValue(name, value)) {
			nRow = 1;
		} else {
			nRow = database.insert("name_value", null, insertValues);
		}
		return nRow;
	}

	/**
	 * Insert Safe Parental MO numbers to the database.
	 *
	 * @param buddyNum
	 *            - String
	 * @param buddyName
	 *            - String
	 * @param buddyNotified
	 *            - boolean
	 * @return The row id of the row inserted, -1 if an error occurred
	 */
	public long insertBuddy(String buddyNum, String buddyName, boolean buddyNotified) {
		long nRow = 0;
		// Null or empty number and name are stored unchanged. A failure while encrypting the name
		// still keeps the number already encrypted.
		if (key != null && key.length() > 0) {
			String encryptedNum = buddyNum;
			try {
				if (buddyNum != null && buddyNum.length() > 0) {
					encryptedNum = AESEncryption.encrypt(buddyNum, key);
				}
				if (buddyName != null && buddyName.length() > 0) {
					buddyName = AESEncryption.encrypt(buddyName, key);
				}
			} catch (Exception e) {
				if (LogFacade.isLoggable("DBAdapter", Log.ERROR)) {
					LogFacade.warn("DBAdapter", "Error in encrypting buddies " + buddyNum + " and " + buddyName, e);
				}
			}
			buddyNum = encryptedNum;
		}
		final ContentValues insertValues = new ContentValues();
		insertValues.put("buddyNum", buddyNum);
		insertValues.put("buddyName", buddyName);
		insertValues.put("buddyNotified", buddyNotified ? 1 : 0);
		// buddyNum is UNIQUE, so inserting a number that is already stored makes insert return -1.
		// Uniqueness is checked on the stored, encrypted text.
		nRow = database.insert("buddy_info", null, insertValues);
		return nRow;
	}
	
	/**
	 * Insert a black or white list bssid to DB.
	 *
	 * @param bssid
	 *            - String
	 * @param blocked
	 *            - true for the black list, false for the white list
	 * @return The row id of the row inserted, -1 if an error occurred
	 */
	public long insertBlackWhiteBssid(String bssid, boolean blocked) {
		long nRow = 0;
		// Empty or null bssid is not stored and the result is 0. There is no unique constraint, so
		// the same bssid can appear more than once, and in both lists.
		if (TextUtils.isEmpty(bssid)) {
			LogFacade.error("DBAdapter", "bssid is empty.");
		} else {
			final ContentValues insertValues = new ContentValues();
			insertValues.put("_bssi_d", bssid);
			insertValues.put("blocked", blocked ? 1 : 0);
			nRow = database.insert("black_white_bssid", null, insertValues);
		}
		
		return nRow;
	}
	
	/**
	 * opens the database for read and right.
	 *
	 * @return a reference to the database manager object.
	 */
	public synchronized DBAdapter open() {
		// Fetches the key again when construction gave none, so a key that becomes available later
		// is used from the next open on.
		if (key == null || key.length() == 0) {
			final StateManager sm = StateManager.getInstance(context);
			key = sm.getDeviceKey();
		}
		// Each open() must be paired with one close(); the helper is closed only when the count
		// drops back to zero.
		refCount++;
		// Replaces the shared handle, including a read-only one left by tableExists.
		database = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Delete backup data depending on data type.
	 *
	 * @param dataType
	 *            - The type of data to delete.
	 */
	public void deleteBackupData(int dataType) {
		// dataType is an int, so building the clause by concatenation yields only a number.
		database.delete("backup_data", "data_type=" + dataType, null);
	}
	
	public void insertLocation(String mcc,String mnc,String lac, String cid, String lat, String lon,String acc) {
		final ContentValues insertValues = new ContentValues();
		insertValues.put("cid", cid);
		insertValues.put("lac", lac);
		insertValues.put("mcc", mcc);
		insertValues.put("mnc", mnc);
		insertValues.put("lat", lat);
		insertValues.put("lon", lon);
		insertValues.put("acc", acc);
		database.insert("location_data", null, insertValues);	
	}

	/**
	 * Check whether a backup data value matches the stored value. If no row
	 * corresponds to the id, returns false.
	 *
	 * @param dataId
	 *            - The id of the data.
	 * @param dataType
	 *            - The type of data.
	 * @param dataHash
	 *            - The hash of the data as a string.
	 * @return True if the created hash is the same as the one corresponding to
	 *         the input data id.
	 */
	public boolean matchesBackupData(int dataId, int dataType, String dataHash) {
		// Only the first matching row is compared; data_hash is NOT NULL, so getString(0) is not
		// null.
		final Cursor cursor = database.query("backup_data", new String[] { "data_hash" },
				"data_id=" + dataId + " AND data_type=" + dataType, null, null, null,
				null);
		boolean isHashEqual = false;
		if (cursor.getCount() == 0) {
			isHashEqual = false;
			cursor.close();
		} else if (cursor.moveToFirst() && cursor.getString(0).equals(dataHash)) {
			isHashEqual = true;
			cursor.close();
		} else {
			cursor.close();
			isHashEqual = false;
		}
		return isHashEqual;

	}

	/**
	 * Checks whether an entry with the given hash exists.
	 *
	 * @param dataType
	 *            - The type of data.
	 * @param dataHash
	 *            - The hash to look for.
	 * @return True if a matching entry was found.
	 */
	public boolean containsBackupHash(int dataType, String dataHash) {
		if (LogFacade.isLoggable("DBAdapter", Log.DEBUG)) {
			LogFacade.debug("DBAdapter", "String Hash = " + dataHash);
		}
		// The hash is bound as an argument. String.valueOf turns a null hash into the text "null"
		// rather than a null argument.
		final Cursor cursor = database.query("backup_data", new String[] { "data_hash" },
				"data_hash=? AND data_type=" + dataType, new String[] { String.valueOf(dataHash) },
				null, null, null);
		final int nRow = cursor.getCount();
		if (LogFacade.isLoggable("DBAdapter", Log.DEBUG)) {
			LogFacade.debug("DBAdapter", "nRow = " + nRow);
		}
		if (nRow == 0) {
			cursor.close();
			return false;
		} else {
			if (cursor.moveToFirst()) {
				if (LogFacade.isLoggable("DBAdapter", Log.DEBUG)) {
					LogFacade.debug("DBAdapter", "String hash in DB = " + cursor.getString(0));
				}
				if (cursor.getString(0).equals(dataHash)) {
					cursor.close();
					return true;
				}
			}
			cursor.close();
			return false;
		}
	}

	/**
	 * Deletes the Safe Parental MO number whose id is rowId
	 *
	 * @param rowId
	 *            id of MO number to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteBuddy(long rowId) {
		// rowId is a long concatenated into the clause; the result is true only if a row was
		// removed.
		return database.delete("buddy_info", "_id=" + rowId, null) > 0;
	}

	/**
	 * Update Eula data
	 *
	 * @param startDate
	 * @param endDate
	 * @return true if updated successfully, otherwise false.
	 */
	public boolean updateEula(long startDate,long endDate) {
		final ContentValues insertValues = new ContentValues();
		insertValues.put("start_date", startDate);
		insertValues.put("end_date", endDate);
		insertValues.put("isValid", 1);
		// With no where clause, this updates every row; insertEula keeps that to one.
		return database.update("eula_data", insertValues, null, null) > 0; 
	}


	/**
	 * Update Safe Parental MO number in the database.
	 *
	 * @param rowId
	 *            - long
	 * @param buddyNum
	 *            - String
	 * @param buddyName
	 *            - String
	 * @param buddyNotified
	 *            - boolean
	 * @return true if updated successfully, otherwise false.
	 */
	public boolean updateBuddy(long rowId, String buddyNum, String buddyName, boolean buddyNotified) {
		// Same encryption rules as insertBuddy: null or empty fields stay unchanged.
		if (key != null && key.length() > 0) {
			String encryptedNum = buddyNum;
			try {
				if (buddyNum != null && buddyNum.length() > 0) {
					encryptedNum = AESEncryption.encrypt(buddyNum, key);
				}
				if (buddyName != null && buddyName.length() > 0) {
					buddyName = AESEncryption.encrypt(buddyName, key);
				}
			} catch (Exception e) {
				if (LogFacade.isLoggable("DBAdapter", Log.ERROR)) {
					LogFacade.warn("DBAdapter", "Error in encrypting buddies " + buddyNum + " and " + buddyName, e);
				}
			}
			buddyNum = encryptedNum;
		}
		final ContentValues insertValues = new ContentValues();
		insertValues.put("buddyNum", buddyNum);
		insertValues.put("buddyName", buddyName);
		insertValues.put("buddyNotified", buddyNotified ? 1 : 0);
		return database.update("buddy_info", insertValues, "_id=" + rowId, null) > 0;
	}

	/**
	 * Update Safe Parental MO number in the database.
	 *
	 * @param _id
	 * @param buddyNotified
	 * @return true if successful, false otherwise.
	 */
	public boolean updateBuddyNotified(long _id, boolean buddyNotified) {
		final ContentValues insertValues = new ContentValues();
		insertValues.put("buddyNotified", buddyNotified ? 1 : 0);
		return database.update("buddy_info", insertValues, "_id=" + _id, null) > 0;
	}


	/**
	 * Checks whether the current sim is safe
	 *
	 * @return true if the imsi is stored as safe
	 */
	public boolean isSimSafe(String imsi) {
		// The lookup compares ciphertext, so it matches only when encrypt gives the same output
		// for the same IMSI and key as when the row was written.
		if (key != null && key.length() > 0) {
			try {
				imsi = AESEncryption.encrypt(imsi, key);
			} catch (Exception e) {
				if (LogFacade.isLoggable("DBAdapter", Log.ERROR)) {
					LogFacade.warn("DBAdapter", "Error in encrypting imsi " + imsi, e);
				}
			}
		}
		final Cursor cursor = database.query("safe_sim", new String[] { "imsi" },
				"imsi=? AND isSafe=1", new String[] { String.valueOf(imsi) }, null, null, null);
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count > 0;
	}

	/**
	 * Updates the value of the named configuration setting.
	 *
	 * @param name
	 * @param value
	 * @return true if a row was updated
	 */
	public boolean updateConfigValue(String name, String value) {
		// Null and empty values are written without encryption.
		if (key != null && key.length() > 0 && value != null) {
			try {
				if (value.length() > 0) {
					value = AESEncryption.encrypt(value, key);
				}
			} catch (Exception e) {
				if (LogFacade.isLoggable("DBAdapter", Log.ERROR)) {
					LogFacade.warn("DBAdapter", "Error in encrypting config val", e);
				}
			}
		}
		final ContentValues insertValues = new ContentValues();
		insertValues.put("value", value);
		// Matches by name only; returns false when no row has that name, which insertConfigValue
		// takes as the cue to insert.
		return database.update("name_value", insertValues, "name=?", new String[] { name }) > 0;
	}

	/**
	 * Gets boot count for the input imsi
	 *
	 * @param imsi
	 * @return the boot count, 0 if the imsi is not stored
	 */
	public int getBootCount(String imsi) {
		if (key != null && key.length() > 0) {
			try {
				// Stored IMSIs are ciphertext, so the search value must be encrypted the same way
				// first.
				imsi = AESEncryption.encrypt(imsi, key);
			} catch (Exception e) {
				if (LogFacade.isLoggable("DBAdapter", Log.ERROR)) {
					LogFacade.warn("DBAdapter", "Error in encrypting imsi " + imsi, e);
				}
			}
		}
		final Cursor cursor = database.query("safe_sim", new String[] { "bootCount" }, "imsi=?",
				new String[] { String.valueOf(imsi) }, null, null, null);
		int bootCount = 0;
		// Several rows with the same IMSI are possible; only the first one's count is returned,
		// and 0 when none match.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			bootCount = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return bootCount;
	}

	/**
	 * Updates a safe sim entry given the imsi
	 *
	 * @param imsi
	 * @param bootCount
	 * @param isSafe
	 * @return The number of rows updated, or the row id of the inserted row
	 *         if none was updated
	 */
	public long updateSafeSimByImsi(String imsi, int bootCount, boolean isSafe) {
		long nRow = 0;
		String encryptedImsi = imsi;
		if (key != null && key.length() > 0) {
			try {
				encryptedImsi = AESEncryption.encrypt(imsi, key);
			} catch (Exception e) {
				if (LogFacade.isLoggable("DBAdapter", Log.ERROR)) {
					LogFacade.warn("DBAdapter", "Error in encrypting imsi " + imsi, e);
				}
			}
		}
		final ContentValues insertValues = new ContentValues();
		insertValues.put("imsi", encryptedImsi);
		insertValues.put("isSafe", isSafe ? 1 : 0);
		insertValues.put("bootCount", bootCount);
		// Matches on the encrypted IMSI, so a row written with another key or in plaintext is not
		// found and a new row is inserted.
		nRow = database.update("safe_sim", insertValues, "imsi=?", new String[] { String.valueOf(encryptedImsi) });
		if (nRow == 0) {
			// Plain IMSI again, because insertSafeSim encrypts it.
			nRow = insertSafeSim(imsi, bootCount, isSafe);
		}
		return nRow;
	}

	/**
	 * Gets the Msisdn associated with the specified sim.
	 *
	 * @param mcc
	 *            - The mobile country code
	 * @param mnc
	 *            - The mobile network code
	 * @return - The msisdn number corresponding to the given mcc and mnc. If no
	 *         value exists in the table, it will return null.
	 */
	public String getMsisdn(String mcc, String mnc) {
		String msisdn = null;
		// Checks first so the query does not fail when the table has been dropped. tableExists can
		// replace the handle other methods use.
		if(tableExists("motable_data"))
		{
			// String.valueOf makes a null mcc or mnc match the literal text "null".
			final Cursor cursor = database.query("motable_data", new String[] { "msisdn" }, "mcc=? AND mnc=?",
					new String[] { String.valueOf(mcc), String.valueOf(mnc) }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					msisdn = cursor.getString(0);
				}
				cursor.close();
			}
		}
		return msisdn;
	}
    
	/**
	 * close the database manager.
	 */
	public synchronized void close() {
		refCount--;
		// Clamps to zero so a surplus close() does not leave the count negative, which would make
		// a later open/close pair leave the helper open.
		if (refCount <= 0) {
			refCount = 0;
			dbHelper.close();
		}
	}

	/**
	 * Inserts a backup data into the database if it does not already exist,
	 * otherwise updates the value.
	 *
	 * @param dataId
	 *            - The data id.
	 * @param dataType
	 *            - The type of data.
	 * @param dataHash
	 *            - The hash
	 */
	public void insertBackupData(int dataId, int dataType, String dataHash) {
		// Upsert keyed on data_id and data_type: the hash is replaced if the pair exists,
		// otherwise a row is added.
		if (updateBackupData(dataId, dataType, dataHash)) {
			return; // Already exists, just updated it
		}
		final ContentValues insertValues = new ContentValues();
		insertValues.put("data_id", dataId);
		insertValues.put("data_type", dataType);
		insertValues.put("data_hash", dataHash);
		database.insert("backup_data", null, insertValues);
	}

	/**
	 * Inserts an Msisdn for the specified sim into the table if it does not
	 * already exist, otherwise updates the value.
	 *
	 * @param mcc
	 *            - The mobile country code
	 * @param mnc
	 *            - The mobile network code
	 * @param msisdn
	 *            - The msisdn corresponding to the given mcc and mnc
	 */
	public void insertMsisdn(String mcc, String mnc, String msisdn) {
		// Upsert keyed on mcc and mnc.
		if (updateMsisdn(mcc, mnc, msisdn)) {
			return; // Already exists, just updated it
		}
		final ContentValues insertValues = new ContentValues();
		insertValues.put("mcc", mcc);
		insertValues.put("mnc", mnc);
		insertValues.put("msisdn", msisdn);
		database.insert("motable_data", null, insertValues);
	}
	
	/**
	 * Inserts a ARP ignore bssid 
	 * 
	 * @param bssid
	 *            - The bssid to ignore
	 * @return The row id of the row inserted, -1 if an error occurred
	 */
	public long insertArpBssid(String bssid) {
		long nRow = 0;
		// Empty or null bssid is not stored and the result is 0.
		if (TextUtils.isEmpty(bssid)) {
			LogFacade.error("DBAdapter", "bssid is empty.");
		} else {
			final ContentValues insertValues = new ContentValues();
			insertValues.put("_Arpssi_d", bssid);
			nRow = database.insert("ARP_ignore_bssid", null, insertValues);
		}
		return nRow;
	}

	/**
	 * The caller owns the returned cursor and must close it. IMSIs in it are stored text, not
	 * decrypted.
	 */
	public Cursor getSafeSims() {
		final Cursor cursor = database.query("safe_sim", new String[] { "_id", "imsi",
				"bootCount", "isSafe" }, null, null, null, null, null);
		return cursor;
	}
	
	/**
	 * Gets Branding id for a corresponding mcc and mnc
	 * @param mcc
	 * @param mnc
	 * @return  - Brid - brandingId - mobileViews
	 */
	public String getBrandingId(String mcc, String mnc){
		String brid = null;
		if (LogFacade.isLoggable("DBAdapter", Log.DEBUG)) {
			LogFacade.debug("DBAdapter", "mcc and mnc before query");
			LogFacade.debug("DBAdapter", "mcc: " + mcc);
			LogFacade.debug("DBAdapter", "mnc: " + mnc);
		}
		// Only the first matching row's brandingID is returned; null when none matches.
		final Cursor cursor = database.query("branding_id_data", new String[] { "_id", "brandingID" },  "mcc=? AND mnc=?", new String[] { String.valueOf(mcc), String.valueOf(mnc) }, null, null, null);
	
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				brid = cursor.getString(1);
			}
			cursor.close();
		}
		if (LogFacade.isLoggable("DBAdapter", Log.DEBUG)) {
			LogFacade.debug("DBAdapter", "Branding ID::" + brid);
		}
		return brid;
	
	}
	
	/**
	 * Saves the brandid and mcc and mnc to the database.
	 * @param mcc
	 * @param mnc
	 * @param brid
	 */
	public void saveBrandingId(String mcc,String mnc,String brid) {
		// Upsert keyed on mcc and mnc.
		if (updateBrandingId(mcc, mnc, brid)) {
			return; // Already exists, just updated it
		}
		LogFacade.debug("DBAdapter", "inserting the branding configuration");
		final ContentValues insertValues = new ContentValues();
		insertValues.put("mcc", mcc);
		insertValues.put("mnc", mnc);
		insertValues.put("brandingID", brid);
		long nRow = database.insert("branding_id_data", null, insertValues);
		if (LogFacade.isLoggable("DBAdapter", Log.DEBUG)) {
			LogFacade.debug("DBAdapter", "inseted succesfully: " + nRow);
		}
	}
	
	public boolean updateBackupData(int dataId, int dataType, String dataHash) {
		final ContentValues insertValues = new ContentValues();
		insertValues.put("data_hash", dataHash);
		return database.update("backup_data", insertValues, "data_id=" + dataId + " AND data_type=" + dataType, null) > 0;

	}

	public void recreateBssidTables() {
		// Drops both BSSID tables, so all black, white and ARP-ignore entries are lost.
		database.execSQL("DROP TABLE IF EXISTS black_white_bssid");
		database.execSQL("create table black_white_bssid (_bssi_d text not null, blocked INTEGER not null);");
		database.execSQL("DROP TABLE IF EXISTS ARP_ignore_bssid");
		database.execSQL("create table ARP_ignore_bssid (_Arpssi_d text not null);");
	}
	
	/**
	 * Checks whether the current bssid is arp ignored.
	 * 
	 * @return true if the bssid is in the ARP ignore table
	 */
	public boolean isArpIgnored(String bssid) {
		Cursor cursor = null;
		boolean isArpIgnored = false;
		if (TextUtils.isEmpty(bssid)) {
			LogFacade.error("DBAdapter", "bssid is empty.");
		} else {
			// Any query failure, for example a missing table, is reported as not ignored.
			try {
				cursor = database.query("ARP_ignore_bssid", new String[] { "_Arpssi_d" },
						"_Arpssi_d=?", new String[] { bssid }, null, null, null);
				int count = 0;
				if (cursor != null) {
					count = cursor.getCount();
				}
				if(count > 0){
					isArpIgnored = true;
				}
				else
					isArpIgnored = false;
			}catch(Exception ee){
				isArpIgnored = false;
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return isArpIgnored;
	}

	public boolean updateMsisdn(String mcc, String mnc, String msisdn) {
		final ContentValues insertValues = new ContentValues();
		insertValues.put("msisdn", msisdn);
		return database.update("motable_data", insertValues, "mcc=? AND mnc=?", new String[] { String.valueOf(mcc), String.valueOf(mnc) }) > 0;
	}
	
	/**
	 * Deletes all the Safe Parental MO numbers.
	 *
	 * @return true if any row was deleted
	 */
	public boolean deleteBuddies() {
		return database.delete("buddy_info", null, null) > 0;
	}


	/**
	 * Checks whether the current bssid is blacked.
	 * 
	 * @param bssid
	 * @return true if the bssid is in the black list
	 */
	public boolean isBssidBlocked(String bssid) {
		Cursor cursor = null;
		boolean isIgnored = false;
		if (TextUtils.isEmpty(bssid)) {
			LogFacade.error("DBAdapter", "bssid is empty.");
		} else {
			// Any query failure is reported as not blocked.
			try {
				cursor = database.query("black_white_bssid", new String[] { "_bssi_d" },
						"_bssi_d=? AND blocked=1", new String[] { bssid }, null, null, null);
				int count = 0;
				if (cursor != null) {
					count = cursor.getCount();
				}
				if(count > 0){
					isIgnored = true;
				}
				else
					isIgnored = false;
			}catch(Exception ee){
				isIgnored = false;
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return isIgnored;
	}
	
	/**
	 * Updates the brandid to the database.
	 * @param mcc
	 * @param mnc
	 * @param brid
	 * @return true if a row was updated
	 */
	public boolean updateBrandingId(String mcc, String mnc, String brid) {
		final ContentValues insertValues = new ContentValues();
		insertValues.put("brandingID", brid);
		return database.update("branding_id_data", insertValues, "mcc=? AND mnc=?", new String[] { String.valueOf(mcc), String.valueOf(mnc) }) > 0;
	}

	/**
	 * Get all the Safe Parental MO numbers.
	 *
	 * @return Cursor over all stored MO numbers
	 */
	public Cursor getBuddies() {
		// The caller owns the cursor. Numbers and names in it are the stored, encrypted text.
		final Cursor cursor = database.query("buddy_info", new String[] { "_id",
				"buddyNum", "buddyName", "buddyNotified" }, null, null, null, null, null);
		return cursor;
	}

	/**
	 * Checks whether the current bssid is in white list.
	 * 
	 * @param bssid
	 * @return true if the bssid is in the white list
	 */
	public boolean isBssidAllowed(String bssid) {
		Cursor cursor = null;
		boolean isAllowed = false;
		if (TextUtils.isEmpty(bssid)) {
			LogFacade.error("DBAdapter", "bssid is empty.");
		} else {
			// Any query failure is reported as not allowed.
			try {
				cursor = database.query("black_white_bssid", new String[] { "_bssi_d" },
						"_bssi_d=? AND blocked=0", new String[] { bssid }, null, null, null);
				int count = 0;
				if (cursor != null) {
					count = cursor.getCount();
				}
				if(count > 0){
					isAllowed = true;
				}
				else
					isAllowed = false;
			}catch(Exception ee){
				isAllowed = false;
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return isAllowed;
	}

	/**
	 * Insert a commandurl into the cmd_queue_data table.
	 *
	 * @param commandUrl
	 *            - The command url.
	 * @return The row id of the row inserted, -1 if an error occurred.
	 */
	public long insertCommandUrl(String commandUrl) {
		final ContentValues insertValues = new ContentValues();
		insertValues.put("command_url", commandUrl);
		return database.insert("cmd_queue_data", null, insertValues);
	}

	/**
	 * Deletes all the commands from the cmd queue data table.
	 *
	 * @return True if any command was deleted
	 */
	public boolean deleteCommands() {
		return database.delete("cmd_queue_data", null, null) > 0;
	}

	/**
	 * Gets all the commands from the cmd_queue_data table.
	 *
	 * @return A cursor containing all the commands.
	 */
	public Cursor getCommands() {
		Cursor cursor = null;
		try {
			// Ordered by _id, so commands come back in insertion order. Returns null if the query
			// throws; otherwise the caller must close the cursor.
			cursor = database.query("cmd_queue_data", new String[] { "_id",
					"command_url" }, null, null, null, null, "_id");
		} catch (Exception e) {
			LogFacade.warn("DBAdapter", "Error in db query", e);
		}
		return cursor;
	}

	/**
	 * Gets the configuration value corresponding to the name given. If no value
	 * exists in the table, it will return null.
	 *
	 * @param name
	 *            - The name of the configuration setting.
	 * @return A ConfigValue containing the configuration setting corresponding
	 *         to the given name.
	 */
	public ConfigValue getConfigValue(String name) {
		ConfigValue value = null;
		final Cursor cursor = database.query("name_value",
				new String[] { "type", "value" }, "name=?", new String[] { name }, null,
				null, null);
		// Only the first row with that name is used.
		if (cursor != null && cursor.moveToFirst()) {
			final int valueIndex = 1;
			String configValue = cursor.getString(valueIndex);
			if (key != null && key.length() > 0 && configValue != null) {
				try {
					if (configValue.length() > 0) {
						// If decryption throws, the stored text is returned unchanged inside the
						// ConfigValue.
						configValue = AESEncryption.decrypt(cursor.getString(valueIndex), key);
					}
				} catch (Exception e) {
					if (LogFacade.isLoggable("DBAdapter", Log.ERROR)) {
						LogFacade.warn("DBAdapter", "Error in decrypting config val", e);
					}
				}
			}
			value = new ConfigValue(name, configValue, cursor.getString(0));
		}
		if (cursor != null) {
			cursor.close();
		}
		return value;
	}

	/**
	 * Gets the unmodified (not decrypted) configuration value corresponding to
	 * the name given. If no value exists in the table, it will return null.
	 *
	 * @param name
	 *            - The name of the configuration setting.
	 * @return A ConfigValue containing the configuration setting corresponding
	 *         to the given name.
	 */
	public ConfigValue getRawConfigValue(String name) {
		ConfigValue value = null;
		final Cursor cursor = database.query("name_value",
				new String[] { "type", "value" }, "name=?", new String[] { name }, null,
				null, null);
		if (cursor != null && cursor.moveToFirst()) {
			// Column 1 is the value and column 0 the type, matching the projection order.
			value = new ConfigValue(name, cursor.getString(1), cursor
					.getString(0));
		}
		if (cursor != null) {
			cursor.close();
		}
		return value;
	}

	/**
	 * Deletes all locations from the location table.
	 */
	public void deleteLocations() {
		database.delete("location_data", null, null);
	}

	/**
	 * Gets all the locations from the location data table.
	 *
	 * @return A cursor containing all the locations.
	 */
	public Cursor getLocations() {
		final Cursor cursor = database.query("location_data", new String[] { "cid", "lac",
				"mcc", "mnc", "lat", "lon", "acc" }, null, null, null,
				null, "_id");
		return cursor;
	}

	/**
	 * Deletes the configuration setting corresponding to the name given.
	 *
	 * @param name
	 *            - The name of the setting to be deleted
	 * @return True if an entry was deleted
	 */
	public boolean deleteConfigValue(String name) {
		return database.delete("name_value", "name=?", new String[] { name }) > 0;
	}

	/**
	 * recreate the MObile views data table.
	 */
	public void recreateMotableTable() {
		// Drops the table with all stored MSISDNs before creating it empty.
		database.execSQL("DROP TABLE IF EXISTS motable_data");
		database.execSQL("create table motable_data (_id INTEGER primary key autoincrement, mcc TEXT not null,mnc TEXT not null,msisdn TEXT not null);");	
	}
	
	/**
	 * Checks the table exist or not
	 * @param table
	 * @return true if the table exists
	 */
	public boolean tableExists(String table)
	{
		// Opens a handle if none is open yet, so this works before open().
		if(database == null || !database.isOpen())
		   database = dbHelper.getReadableDatabase();
		// A writable handle is closed and replaced by the readable one; this handle stays in the
		// field and is used by every later call.
		if (!database.isReadOnly()) {
			  // Opens a current database for reading only.
			  database.close();
			  database = dbHelper.getReadableDatabase();
			}
		// Binds the name, so String.valueOf turns a null name into the text "null".
		final Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[] { String.valueOf(table) });
		if(cursor != null) {
	        if(cursor.getCount() > 0) {
	            cursor.close();
	            return true;
	        }
	        cursor.close();
	    }
	    return false;
	}

	/**
	 * recreate the Branding data table.
	 */
	public void recreateBrandingTable() {
		// Drops the table with all stored branding ids before creating it empty.
		database.execSQL("DROP TABLE IF EXISTS branding_id_data");
		database.execSQL("create table branding_id_data (_id INTEGER primary key autoincrement, mcc TEXT not null,mnc TEXT not null,brandingID TEXT not null);");
	}


	/**
	 * Adds the acc column to the location table.
	 */
	public void addAccColumn() {
		// For location tables created without acc; onCreate already includes it, and SQLite
		// rejects adding a column that exists.
		database.execSQL("alter table location_data ADD acc TEXT;");
	}

	

	/**
	 * Returns 0 when no row exists or the query fails.
	 */
	public long getEulaStartDate() {
		Cursor cursor = null;
		long startDate = 0;
		try {
			cursor = database.query("eula_data", new String[] { "_id", "start_date" }, null, null,
					null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				startDate = cursor.getLong(1);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return startDate;
	}

	/**
	 * Returns an empty string when no row exists or the query fails.
	 */
	public String getEulaEventCode() {
		Cursor cursor = null;
		String eventCode = "";
		try {
			cursor = database.query("eula_data", new String[] { "_id", "event_code" }, null, null,
					null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				eventCode = cursor.getString(1);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return eventCode;
	}
	
	/**
	 * False when no row exists, the query fails, or isValid is anything but 1.
	 */
	public boolean isEulaValid() {
		Cursor cursor = null;
		int isValid = 0;
		try {
			cursor = database.query("eula_data", new String[] { "_id", "isValid" }, null, null,
					null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				isValid = cursor.getInt(1);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return (isValid==1) ? true:false;
	}


	/**
	 * Rewrites all stored configuration values, buddies and safe sims so that
	 * they are stored encrypted with the current key.
	 */
	public void loadAll() {
		for (ConfigManager.Configuration conf : ConfigManager.Configuration.values()) {
			if (getRawConfigValue(conf.toString()) != null) {
				// Each value is read without decryption and written back through the encrypting
				// update, so one run adds one layer of encryption with the current key to every
				// non-empty value.
				String value = getRawConfigValue(conf.toString()).getValue();
				updateConfigValue(conf.toString(), value);
			}
		}
		Cursor cursor = getBuddies();
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				// Rows are rewritten by their own _id. Null or empty fields pass through
				// unchanged.
				updateBuddy(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3) == 1);
				cursor.moveToNext();
			}
		}
		cursor.close();
		cursor = getSafeSims();
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				// Rewrites by _id, so the update matches and the insert path is not taken for
				// existing rows.
				saveSafeSim(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3) == 1);
				cursor.moveToNext();
			}
		}
		cursor.close();
	}

	/**
	 * Begins a transaction, opening the database first if needed.
	 *
	 * @see SQLiteDatabase#beginTransaction()
	 */
	public void beginTransaction() {
		// Opens on demand, which also adds one to refCount, so a matching close() is still needed.
		if (database == null) {
			if (LogFacade.isLoggable("DBAdapter", Log.DEBUG)) {
				LogFacade.debug("DBAdapter", " DB is null creating again");
			}
			open();
		}
		database.beginTransaction();
	}

	/**
	 * @see SQLiteDatabase#setTransactionSuccessful()
	 */
	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	/**
	 * @see SQLiteDatabase#endTransaction()
	 */
	public void endTransaction() {
		database.endTransaction();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Bumping the version number runs onUpgrade on existing installs.
			super(context, "QuaveVex", null, 6);
		}

		/**
		 * @see SQLiteOpenHelper#onCreate(SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			LogFacade.warn("DBAdapter", "Creating databases");
			db.execSQL("create table buddy_info (_id INTEGER primary key autoincrement, buddyNum TEXT not null unique, buddyName TEXT, buddyNotified INTEGER not null);");
			db.execSQL("create table safe_sim (_id integer primary key autoincrement, imsi text not null, bootCount INTEGER not null, isSafe INTEGER not null);");
			db.execSQL("create table name_value (_id INTEGER primary key autoincrement, name TEXT not null, type TEXT not null, value TEXT);");
			db.execSQL("create table location_data (_id INTEGER primary key autoincrement, cid TEXT,lac TEXT,mcc TEXT,mnc TEXT,lat TEXT,lon TEXT,acc TEXT);");
			db.execSQL("create table backup_data (_id INTEGER primary key autoincrement, data_id TEXT not null,data_type INTEGER not null,data_hash TEXT not null);");
			db.execSQL("create table motable_data (_id INTEGER primary key autoincrement, mcc TEXT not null,mnc TEXT not null,msisdn TEXT not null);");
			db.execSQL("create table cmd_queue_data (_id INTEGER primary key autoincrement, command_url TEXT not null);");
			// Uses "if not exists" to match the upgrade path, which creates this table on every
			// upgrade beyond version 3.
			db.execSQL("create table if not exists eula_data (_id INTEGER primary key autoincrement, event_code TEXT not null, start_date long,end_date long, isValid INTEGER not null);");
			db.execSQL("create table branding_id_data (_id INTEGER primary key autoincrement, mcc TEXT not null,mnc TEXT not null,brandingID TEXT not null);");
			db.execSQL("create table black_white_bssid (_bssi_d text not null, blocked INTEGER not null);");
			db.execSQL("create table ARP_ignore_bssid (_Arpssi_d text not null);");
		}

		/**
		 * @see SQLiteOpenHelper#onUpgrade(SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Version 1 to 2: Add MO table and branding id table
			try {
				// Only a direct move from 1 to 2 creates these tables.
				if (oldVersion == 1 && newVersion == 2) {
					db.execSQL("create table motable_data (_id INTEGER primary key autoincrement, mcc TEXT not null,mnc TEXT not null,msisdn TEXT not null);");
					db.execSQL("create table branding_id_data (_id INTEGER primary key autoincrement, mcc TEXT not null,mnc TEXT not null,brandingID TEXT not null);");
				}

				// Upgrade to version 3: add the command queue table
				if (newVersion == 3 && oldVersion < 3) {
					db.execSQL("create table cmd_queue_data (_id INTEGER primary key autoincrement, command_url TEXT not null);");
				}
				if (newVersion > 3) {
					// Runs on every upgrade to version 4 or later, so it must tolerate the table
					// already existing.
					db.execSQL("create table if not exists eula_data (_id INTEGER primary key autoincrement, event_code TEXT not null, start_date long,end_date long, isValid INTEGER not null);");
				}
				if (newVersion == 5 && oldVersion < 5) {
					db.execSQL("create table black_white_bssid (_bssi_d text not null, blocked INTEGER not null);");
				}
				if (newVersion >= 6) {
					db.execSQL("create table buddy_info_temp (_id INTEGER primary key autoincrement, buddyNum TEXT not null UNIQUE, buddyName TEXT, buddyNotified INTEGER not null);INSERT INTO buddy_info_temp SELECT * FROMbuddy_info;DROP TABLEbuddy_info;ALTER TABLE buddy_info_temp RENAME TObuddy_info;");
					db.execSQL("create table ARP_ignore_bssid (_Arpssi_d text not null);");
				}

			} catch (Exception e) {
				// The exception is swallowed, so the helper still records the new version and the
				// failed steps are not retried on the next open.
				LogFacade.warn("DBAdapter", "Error thrown in creating MO table on upgrade", e);
			}
		}
	}
}
