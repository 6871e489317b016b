package com.zenrivio.csp.common.instrumentation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.log.LogRouter;

import java.util.ArrayList;

/**
 * InstruStore Provides following functionalities: -- 1.Store Instrumentation
 * information for an API call (the time taken) into the Instrumentation
 * table. 2.List Names of all the APIs for which instrumentation data exists
 * in table 3.Load instrumentation information of a specific API from table.
 * 4.Delete records after they were uploaded.
 * 
 * @post Stores all instrumentation information into
 *       'tb_cspinstrumentation' table
 * 
 */
public class InstruStore 
{
	private Context context = null;

	public InstruStore(Context ctx) 
	{
		context = ctx;
	}

	/**
	 * Returns column 0 of the first row, or null when the query yields no row. An aggregate such
	 * as avg over no rows still yields one row, whose value is null.
	 */
	private String queryFirstString(CspDatabase db, String sql, String[] args) {
		String ret = null;
		
		Cursor c = db.rawQuery(sql, args);
		if(c.moveToFirst()) {
			ret = c.getString(0);
			c.close();
		}
		
		return ret;
	}
	
	/**
	 * Get the Instrumentation information about API identfied by 'apiName'.
	 * 
	 */
	public InstruStats loadStats(String apiName) 
	{
		
		// Each call opens its own connection and releases it in finally.
		CspDatabase db = new CspDatabase();
		
		InstruStats stats = null;
		try {
			if (!db.openDb(context)) {
				LogRouter.error("CspAPIInstrumentationStore",
						"Failed to open database for retrieving instru info");
				return stats;
			}
		
			String[] args = new String[1];
			
			args[0] = apiName;
			
			// From here on, an exception leaves this object partly filled, and it is still
			// returned rather than null.
			stats = new InstruStats();
			stats.setApiName(apiName);

			stats.setMinTime(
				queryFirstString(db, 
					"SELECT min(timetaken) from "
				  + "tb_cspinstrumentation" 
				  + " WHERE apiname=?", 
				  args)
			);
			
			stats.setMaxTime(
				queryFirstString(db, 
					"SELECT max(timetaken) from "
				  + "tb_cspinstrumentation" 
				  + " WHERE apiname=?", 
				  args)
			);
			
			stats.setAvgTime(
				queryFirstString(db, 
					"SELECT avg(timetaken) from "
				  + "tb_cspinstrumentation"
				  + " WHERE apiname=?", 
				  args)
			);
			
			String count = queryFirstString(db, 
							"SELECT count(*) from " 
						  + "tb_cspinstrumentation" 
						  + " WHERE apiname=?", 
						  args);
			
			stats.setCount(count);
			
			// If the count is 1, all p's will be the same value as max
			// and min.
			if (count.compareTo("1") == 0) {
				stats.setP50Time(stats.getMinTime());
				stats.setP80Time(stats.getMinTime());
				stats.setP95Time(stats.getMinTime());
			} else {
				// Throws if count is null or not a number. The catch below then returns the stats
				// built so far.
				int nCount = Integer.parseInt(count);
				
				// lets grab the average for each case...
				int p50Pos = (nCount * 50) / 100;
				stats.setP50Time(
					queryFirstString(db, 
						"SELECT avg(timetaken) from (" 
					  + "SELECT timetaken FROM "
					  + "tb_cspinstrumentation"
					  + " where apiname=? ORDER BY timetaken ASC LIMIT ?)", 
					  new String[] {apiName, String.valueOf(p50Pos)})
				);

				int p80Pos = (nCount * 80) / 100;
				stats.setP80Time(
					queryFirstString(db, 
						"SELECT avg(timetaken) from (" 
					  + "SELECT timetaken FROM "
					  + "tb_cspinstrumentation"
					  + " where apiname=? ORDER BY timetaken ASC LIMIT ?)", 
					  new String[] {apiName, String.valueOf(p80Pos)})
				);

				int p95Pos = (nCount * 95) / 100;
				stats.setP95Time(
					queryFirstString(db, 
						"SELECT avg(timetaken) from (" 
					  + "SELECT timetaken FROM "
					  + "tb_cspinstrumentation"
					  + " where apiname=? ORDER BY timetaken ASC LIMIT ?)", 
					  new String[] {apiName, String.valueOf(p95Pos)})
				);
			}
	
		} catch (Exception e) {
			LogRouter.error("CspAPIInstrumentationStore",
					"Exception in get : " + e.getMessage());
		} finally {
			db.releaseConnection();
		}

		return stats;
	} // End Of loadStats

	/**
	 * list all API names which has not uploaded list to NG yet.
	 * 
	 * @pre Instrumentation table should exists within database.
	 * @post Returns a List of APIs for which APIs call timings recorded in
	 *       instrumentation table but not sync'ed with NG yet.
	 * @return List<String> List of names of APIs, or null if the database
	 *         could not be opened
	 */
	public ArrayList<String> listApiNames() 
	{
		// Returns null when the database cannot be opened and an empty list when the table has no
		// rows. Null names are skipped, and DISTINCT lists each API once.
		Cursor cursor = null;
		CspDatabase db = new CspDatabase();
		
		ArrayList<String> apiNames = null;
		try {
			if (!db.openDb(context)) {
				LogRouter.error("CspAPIInstrumentationStore",
						"Failed to open database for retrieving api names");
				// Unable to open database
				return apiNames;
			}

			apiNames = new ArrayList<String>();

			// create a String that holds the SQL select query
			String select = "SELECT DISTINCT apiname FROM " + "tb_cspinstrumentation";

			cursor = db.rawQuery(select, null);
			if (cursor.moveToFirst()) {
				do {
					String apiName = cursor.getString(0);
					if (apiName != null)
						apiNames.add(apiName);
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			LogRouter.error("CspAPIInstrumentationStore",
					"Exception in get : " + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			db.releaseConnection();
		}
		return apiNames;
	}

	/**
	 * Store instrumentation information to local database.
	 * 
	 * @param apiName
	 *            : name of the API
	 * @param timeTaken
	 *            : time taken by the API call
	 * @post timing stored into database.
	 * @return True: The storing success False: Error in storing
	 */
	public boolean storeTiming(String apiName, String timeTaken) {
		
		// Only a positive row id from insertRow counts as success. An open failure or an exception
		// returns false.
		boolean retVal = false;

		CspDatabase db = new CspDatabase();
		
		try {
			if (!db.openDb(context)) {
				LogRouter.error("CspAPIInstrumentationStore",
						"Failed to open database while storing instru data");
				return retVal;
			}
			// Create a new map of values, where column names are the keys
			ContentValues cValues = new ContentValues();
			cValues.put("apiname", apiName);
			cValues.put("timetaken", timeTaken);

			long rowID = db.insertRow("tb_cspinstrumentation", cValues);
			if (rowID > 0) {
				retVal = true;
			}
		} catch (Exception e) {
			LogRouter.error("CspAPIInstrumentationStore",
					"Exception in Store : " + e.getMessage());
		} finally {
			db.releaseConnection();
		}
		return retVal;
	}

	/**
	 * Delete entries previously uploaded to NG from database.
	 * 
	 * @param apiName
	 *            name of the API for which instrumentation info is needed to be
	 *            deleted.
	 * @param apiCount
	 *            maximum number of records of the API to delete
	 * @return true if the delete query returned a row, otherwise false
	 */
	public boolean deleteTimings(String apiName, String apiCount) 
	{
		CspDatabase db = new CspDatabase();
		
		boolean retVal = false;
		try {
			if (!db.openDb(context)) {
				LogRouter.error("CspAPIInstrumentationStore",
						"Failed to open database while deleting record");
				return retVal;
			}

			// create a String that holds the SQL delete query
			String sql = "DELETE from " + "tb_cspinstrumentation" 
					   + " where timetaken in " 
					   + "(SELECT timetaken FROM " + "tb_cspinstrumentation" + " where apiname=? LIMIT ?)";

			// The subquery picks at most apiCount timetaken values of apiName, and rows are then
			// deleted by matching those values. The result is true only if the cursor reports a
			// row.
			Cursor c = db.rawQuery(sql, new String[] {apiName, apiCount});
			
			if (c.moveToFirst()) {
				retVal = true;
			}
		} catch (Exception e) {
			LogRouter.error("CspAPIInstrumentationStore",
					"Exception in Delete : " + e.getMessage());
		} finally {
			db.releaseConnection();
		}
		return retVal;
	}

}
