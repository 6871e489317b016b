/*
 * Static wrappers over Android device and resource APIs: the screen-size class, display density,
 * wrapping a bitmap as a drawable, the build manufacturer, and the row id of the last entry in the
 * legacy Contacts.People provider. The methods keep no state and do not call each other; only
 * getLastContactId queries a ContentResolver, and it closes its cursor before returning.
 */
package com.ixsarix.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Contacts;
import android.util.DisplayMetrics;
import android.util.Log;

import com.intel.android.logging.LogFacade;

public class DeviceUtils 
{
	public static int getScreenSize(Context _context) 
	{
		// Masking keeps only the size bits of screenLayout, so the result can be compared directly
		// with the Configuration.SCREENLAYOUT_SIZE_* constants.
		return _context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public static int getDensityDpi(DisplayMetrics _displayMetrics) 
	{		
		return _displayMetrics.densityDpi;
	}

	public static Drawable createBitmapDrawable(Resources _resources, Bitmap _bitmap) 
	{
		return new BitmapDrawable(_resources, _bitmap);
	}

	public static String getManufacturer()
	{
		return Build.MANUFACTURER;
		
	}
	/**
	 * Log tag for getLastContactId; the null-cursor message is logged without the isLoggable guard
	 * that the other debug messages use.
	 */
	private static final String	CLASS_NAME = "SDK4Utils";
	
	public static int getLastContactId(Context context){
		ContentResolver cr = context.getContentResolver();
		// No projection, selection or sort order is given, so the last row follows the provider's
		// default order and need not hold the largest id.
		Cursor cursor = cr.query(Contacts.People.CONTENT_URI, null, null, null, null);
		try
		{
			boolean dataPresent = false;
		    int index = 0;
		    if(cursor != null){
		    	dataPresent = cursor.moveToLast();
		    	if( LogFacade.isLoggable( CLASS_NAME, Log.DEBUG))
		    		LogFacade.debug( CLASS_NAME, "Has Rows = "+dataPresent+ " Number of Rows = "+cursor.getCount());
		    	if( dataPresent ){
		    		// The id is read as a long and narrowed to int, so an id beyond the int range
		    		// wraps.
		    		index =  (int)cursor.getLong(cursor.getColumnIndex(Contacts.People._ID));		
		    		if( LogFacade.isLoggable( CLASS_NAME, Log.DEBUG))
		    			LogFacade.debug( CLASS_NAME, "index "+ index);
		    	}
		    	// An empty cursor returns 0 because index keeps its initial value, and a null
		    	// cursor also returns 0, so callers cannot tell these cases apart.
		    	return index;
		    }
		    else{
		    	LogFacade.debug( CLASS_NAME, "index null cursor");
		    }
		    return 0;
		}
		finally
		{
			// The finally block closes the cursor on both return paths and when getColumnIndex or
			// getLong throws.
			if (cursor != null)
				cursor.close();
		}
	}
}
