/*
 * Reads and writes the scheduler's saved boot time and time-zone offset in the storage item
 * "schedule.settings"; both reads default to 0.
 */
package com.zenrivio.schedule;

import android.content.Context;

import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;

final class ScheduleSettings {

    public static final long getBootTime(Context context) {
    	StorageManagerDelegate storageManager = new StorageManagerDelegate(context);             	
    	Storage storage = (Storage) storageManager.getItem(
                "schedule.settings");
        return storage.getLong("boot_time", (long) 0);
    }

    /**
     * Writes both values in one commit, so they are stored together. applyClockChange calls it
     * with zeros before rescheduling and with the new values after.
     */
    public static final void saveClockState(Context context, long bootTime, int timezoneOffset) {    	    
    	StorageManagerDelegate storageManager = new StorageManagerDelegate(context);             	
    	Storage storage = (Storage) storageManager.getItem(
                "schedule.settings");
    	Storage.Editor editor = storage.edit();
        editor.putLong("boot_time", bootTime);
        editor.putInt("timezone_offset", timezoneOffset);
        editor.commit();
    }

    public static final int getTimezoneOffset(Context context) {
    	StorageManagerDelegate storageManager = new StorageManagerDelegate(context);             	
    	Storage storage = (Storage) storageManager.getItem(
                "schedule.settings");
        return storage.getInt("timezone_offset", 0);
    }

}
