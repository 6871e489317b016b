package com.ixsarix.backup;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Contacts;
import android.provider.MediaStore;
import android.util.Log;

import com.intel.android.logging.LogFacade;

/**
 * Each constant carries a numeric type code (mnType) that is not its ordinal: CONTACTS2 is
 * declared third but has code 8. Look types up by mnType, never by ordinal() or declaration order.
 */
public enum DataTypes {
	SMS(0,com.zenrivio.resources.ResourceIds.string.ws_sms, 		Uri.parse("content://sms"),									new String[]{"_id", "date"}), //0
	CONTACTS(1,com.zenrivio.resources.ResourceIds.string.ws_contacts, 	Contacts.People.CONTENT_URI,											new String[]{"_id", "name", "notes"}), //1
	CONTACTS2(8,com.zenrivio.resources.ResourceIds.string.ws_contacts, 	Uri.parse(""),											new String[]{}), //8
	APPTS(2,com.zenrivio.resources.ResourceIds.string.ws_appts, 		null,														new String[]{}), //2
	CALL_LOGS(3,com.zenrivio.resources.ResourceIds.string.ws_call_logs,	CallLog.Calls.CONTENT_URI,											new String[]{"_id", "date"}), //3
	PHOTOS(4,com.zenrivio.resources.ResourceIds.string.ws_photos, 		MediaStore.Images.Media.INTERNAL_CONTENT_URI,							new String[]{"_id", "date_added", "date_modified"}), //4
	PHOTOS_MC(5,com.zenrivio.resources.ResourceIds.string.ws_photos, 	MediaStore.Images.Media.EXTERNAL_CONTENT_URI,							new String[]{"_id", "date_added", "date_modified"}), //5
	VIDEOS(6,com.zenrivio.resources.ResourceIds.string.ws_videos, 		MediaStore.Video.Media.INTERNAL_CONTENT_URI, 							new String[]{"_id", "date_added", "date_modified"}), //6
	VIDEOS_MC(7,com.zenrivio.resources.ResourceIds.string.ws_videos, 	MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 							new String[]{"_id", "date_added", "date_modified"}), //7
	;


	public int mnType;
	public Uri mUri;
	public String[] mstrColsForHash;
	private int mnLabelId;

	DataTypes(int code, int labelId,Uri uri,String[] pstrColsForHash) {
		mnType=code;
		mUri=uri;
		mstrColsForHash=pstrColsForHash;
		mnLabelId = labelId;
	}

	public String getLabel(Context context) {
		return context.getString(mnLabelId);
	}

	/**
	 * 
	 * @param context
	 * @param plural From Strings.xml, the Label is plural like "Call Logs".  A singular will be the 
	 * same except trailing "s" -> "Call Log". plural of 1 = singular.
	 * @return the label, made singular when plural is 1
	 */
	public String getItemName(Context context, int plural) {
		String completeName = getLabel(context);
		// Only a count of exactly 1 strips a trailing "s", so "Call Logs" becomes "Call Log".
		// Counts of 0 or more than 1 keep the plural, and a label without a trailing "s" is
		// returned unchanged.
		if(plural == 1 && completeName.endsWith("s")) {
			completeName = completeName.substring(0, completeName.length() - 1);
		}

		if(LogFacade.isLoggable("DataTypes", Log.DEBUG))
			LogFacade.debug("Datatypes ... ", "item name String returned : " + completeName);

		return completeName;
	}

	/**
	 * Gets a string of complete text for the row pointed to by the given
	 * cursor. The cursor does not get modified.
	 * If the data type is Contacts, it queries the phones ,orgs and methods as well.
	 * @param	cursor	A cursor that is indexed to the required row
	 * @return	String	of text for the given row (not the cursor).
	 */
	public String getRowText(Context context,Cursor cursor) {

		int nlen=cursor.getColumnCount();
		StringBuilder sbRet = new StringBuilder(30);

		// Every column is appended in cursor order with no separator, and the cursor position is
		// left where it was. Reordering the projection changes the resulting text.
		for(int count = 0; count < nlen; count++) {
			sbRet.append(cursor.getString(count));
		}
		// Only CONTACTS gets the extra phone, organization and method text; CONTACTS2 does not.
		if(this == DataTypes.CONTACTS)
			sbRet.append(getContactDetails(context, cursor));

		return sbRet.toString();
	}

	/**
	 * used to query a give uri for the columnList and columnsToList. These values are then stringbuffered together so as to make 
	 * this work for any type of uri eg. useful where uri need not be of DataLayer form.(eg. Contacts.People)
	 * @return the non-null values of all rows, concatenated
	 */
	public String queryColumnText(Context context,Uri uri,String whereClause,String[] columnsToList) {
		StringBuilder delim = new StringBuilder(30);
		int nLen; Cursor cursor =null;
		try {
			cursor = context.getContentResolver()
			.query(uri, columnsToList, whereClause, null, null);
			nLen = cursor.getColumnCount();

			// An empty result leaves the builder empty and returns "". Values from all rows are
			// run together with no delimiter, and null columns are skipped rather than appended.
			if(cursor.moveToFirst()) {
				// Get data from every row and add it to delimited string
				while(!cursor.isAfterLast()) {
					for(int count=0;count < nLen; count++) {
						if(!cursor.isNull(count)) 
							delim.append(cursor.getString(count));
					}
					cursor.moveToNext();
				}
			}
		} finally {
			// Closing in finally releases the cursor even when reading a row throws.
			if (cursor != null)
				cursor.close();
		}
		return delim.toString();
	}

	/**
	 * returns the phone, organization and contact method text of the contact
	 * at the cursor's row
	 * @param pcursor cursor whose first column is the person id
	 */
	protected String getContactDetails(Context context,Cursor pcursor) {
		String[] strColumnsPhone ={"_id","number","type","isprimary" };
		String whereClausePhone;
		String[] strColumnsOrgs ={"_id","company" , "title","isprimary" };
		String whereClauseOrgs;
		String[] strColumnsMethods ={"_id","type","data"  };
		String whereClauseMethods;
		// Column 0 of the caller's cursor must be the person id. The CONTACTS hash columns start
		// with "_id", which satisfies this.
		int mPersonId = pcursor.getInt(0); //note that id = person

		whereClausePhone =  "person="+mPersonId;
		whereClauseOrgs = "person="+mPersonId;
		whereClauseMethods = "person="+mPersonId;

		StringBuilder delim=new StringBuilder(50);

		// The fixed order (phones, then organizations, then contact methods) determines the
		// returned string; changing it changes the text for the same contact.
		delim.append(queryColumnText(context,Contacts.Phones.CONTENT_URI, whereClausePhone, strColumnsPhone));
		delim.append(queryColumnText(context,Contacts.Organizations.CONTENT_URI, whereClauseOrgs, strColumnsOrgs));
		delim.append(queryColumnText(context,Contacts.ContactMethods.CONTENT_URI, whereClauseMethods, strColumnsMethods));
		
		// strInfo only lists the queried column names for the debug log and does not affect the
		// return value.
		String strInfo = "";
		for(String str:strColumnsPhone) {
			strInfo += (str+" ");
		}
		
		for(String str:strColumnsOrgs) {
			strInfo += str+" ";
		}
		for(String str:strColumnsMethods) {
			strInfo += str+" ";
		}
		if(LogFacade.isLoggable("DataTypes",Log.DEBUG)) {
			LogFacade.debug("DataTypes","Info = "+strInfo);
		}
		return delim.toString();
	}
}
