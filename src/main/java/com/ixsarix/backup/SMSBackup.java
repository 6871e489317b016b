/*
 * Prepares text messages for backup by turning each stored SMS row into a small XML record and by
 * counting which rows still need backing up. countNewData and countItems walk every message and
 * skip rows the shared filter rejects. They keep the id and row text of the rest in newItems,
 * checking each row through getItemXml. getItemXml reads one row, fills a missing address from the
 * message's thread, looks up a contact name, maps the message type to a folder code and drops rows
 * dated after simInsertTime. The query form depends on the OS version.
 */
package com.ixsarix.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.Contacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.ixsarix.activities.BackupCallback;
import com.ixsarix.utils.CommonPhoneUtils;

import com.intel.android.logging.LogFacade;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public final class SMSBackup extends BaseBackup
{
    private static final String TAG = "SMSBackup";

    public enum Columns
    {
        // order must match the column indexes read from the query result
        _id(0), body(1), date(2), address(3), type(4), thread_id(5);

        int mnColIndex;

        private Columns(int colIndex)
        {
            this.mnColIndex = colIndex;
        }

        /**
         * Returns the names in declaration order, _id, body, date, address, type, thread_id, and
         * each mnColIndex relies on that order; for example body is the second name and is read at
         * index 1.
         */
        static String[] getColumnNames()
        {
            String[] colNames = new String[values().length];
            int nIndex = 0;
            for (Columns col : Columns.values())
            {
                colNames[nIndex++] = col.toString();
            }
            return colNames;

        }
    }

    /**
     * Sets the data type after the base constructor runs, so BackupManager can key this engine by
     * SMS.
     */
    public SMSBackup(Context appContext, BackupCallback callback)
    {
        super(appContext, callback);
        this.dataType = DataTypes.SMS;
    }

    private String buildSmsXml(int id, String text, String date, String number,
            String contactName, int nFolderId)
    {
        // Text, time, number and name are escaped. A null value passes through escapeXml
        // unchanged, and StringBuilder writes it as the four letters null. Id and folder are
        // numbers and are appended as they are.
        StringBuilder xmlOutput = new StringBuilder(100);
        xmlOutput.append("<SMS>\n");
        xmlOutput.append("<Id>").append(id).append("</Id>\n");
        xmlOutput.append("<Text>").append(escapeXml(text)).append("</Text>\n");
        xmlOutput.append("<Time>").append(escapeXml(date)).append("</Time>\n");
        xmlOutput.append("<Number>").append(escapeXml(number)).append("</Number>\n");
        xmlOutput.append("<Name>").append(escapeXml(contactName)).append("</Name>\n");
        xmlOutput.append("<Folder>").append(nFolderId).append("</Folder>\n");
        xmlOutput.append("</SMS>\n");

        return xmlOutput.toString();
    }

    private static String escapeXml(String value)
    {
        // htmlEncode replaces <, >, &, ' and " with entities, and null passes through as null.
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    @SuppressWarnings("deprecation")
    private String lookupContactName(String number)
    {
        // find corresponding contact in contacts database
        String contactName = "";
        // The number is formatted before the query and compared for equality with the stored phone
        // number; only the first matching row's name is used.
        Cursor phoneCursor = contentResolver.query(
                Contacts.Phones.CONTENT_URI, new String[]
                { Contacts.Phones.NAME }, Contacts.Phones.NUMBER + "=?",
                new String[]
                { String.valueOf(PhoneNumberUtils.formatNumber(number)) },
                null);

        if (phoneCursor != null)
        {
            if (phoneCursor.moveToFirst())
            {
                if (!phoneCursor.isNull(0))
                {
                    contactName = phoneCursor.getString(0);
                }
            }
            phoneCursor.close();
        }

        // Stays empty when there is no cursor, no matching row or a null name.
        return contactName;
    }

    // convert the various message types to constants used in the backup server
    private int mapMessageType(int type)
    {
        int statusCode;

        // Incoming and unknown types map to 1, sent and outbox to 2, failed, queued and draft to
        // 3, and the all type to 0; for example type 4 gives 2.
        switch (type)
        {
            case 2:     // MESSAGE_TYPE_SENT
                statusCode = 2;
                break;

            case 5: // MESSAGE_TYPE_FAILED
                statusCode = 3;
                break;

            case 6: // MESSAGE_TYPE_QUEUED
            case 3: // MESSAGE_TYPE_DRAFT
                statusCode = 3;
                break;

            case 4: // MESSAGE_TYPE_OUTBOX
                statusCode = 2;
                break;
            case 0:// MESSAGE_TYPE_ALL
                statusCode = 0;
                break;

            case 1: // MESSAGE_TYPE_INBOX
            default:
                statusCode = 1;
                break;
        }
        return statusCode;
    }

    /**
     * Looks up the address of an SMS through the recipients of its thread.
     * @return address associated with thread_id, if not existing will return null.
     */
    private String getAddressByThreadId(int threadId)
    {
        String mAddress = null;
        StringBuffer sb = new StringBuffer();
        StringBuffer mStringBuffer = new StringBuffer(64);
        mStringBuffer.append("recipient_ids");
        mStringBuffer.append(" from threads where _id = ");
        mStringBuffer.append(threadId);
        mStringBuffer.append(" --");
        Cursor c = null;

        try 
        {
            c = contentResolver.query(dataType.mUri, new String[] {mStringBuffer.toString()}, null, null, null);
            if(c != null)
            {
                // Only the first thread row is read; its recipient field is split on whitespace by
                // the tokenizer below.
                if(c.moveToNext())
                {
                    String s = c.getString(0);
                    if(s != null)
                    {
                        // Each token is a recipient id whose address is looked up in turn.
                        // Addresses are joined with semicolons, so a thread with two recipients
                        // gives a result of the form first;second.
                        StringTokenizer st = new StringTokenizer(s);
                        
                        Cursor c2;
                        while (st.hasMoreTokens())
                        { 
                            
                            mStringBuffer.setLength(0);
                            mStringBuffer.append("address");
                            mStringBuffer.append(" from canonical_addresses where _id = ");
                            mStringBuffer.append(st.nextToken());
                            mStringBuffer.append(" --");
                            
                            c2 = contentResolver.query(dataType.mUri, new String[] {mStringBuffer.toString()}, null, null, null);
                            // Each inner cursor is closed right after use, so a thread with many
                            // recipients doesn't hold many cursors open at once.
                            try
                            {
                                if(c2 != null)
                                {
                                    if(c2.moveToNext())
                                    {
                                        
                                        if (sb.length() > 0)
                                        {
                                            sb.append(";");
                                        }
                                        sb.append(c2.getString(0));
                                    }
                                }
                            }
                            finally
                            {
                                if(c2 != null)
                                {
                                    c2.close();
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            // An exception stops the walk but keeps the addresses found so far, and those are
            // still returned.
            LogFacade.warn(TAG, "Exception thrown in geting SMS address by thread_id ", e);
        }
        finally
        {
            if (null != c)
            {
                c.close();
            }
        }
        
        // Returns null when no address was found.
        if(sb.length() > 0)
        {
            mAddress = sb.toString();
        }
        
        return mAddress;
    }
    /**
     * True whenever getItemXml builds XML for the row, so a row whose reading fails or whose date
     * is after simInsertTime also counts as having no address. Each call runs the full row query
     * and contact lookup.
     */
    private boolean hasAddress(int nRowId)
    {
        return getItemXml(nRowId) != null;        
    }
    

    @Override
    public String getItemXml(int nRowId)
    {
        String xml = null;
        Cursor c = null;
        // Froyo and older select the row with an ordinary _id selection; newer releases pass a
        // single projection entry that names the columns and the row.
        if(CommonPhoneUtils.getOsVersion(context) <= Build.VERSION_CODES.FROYO)
        {
            c = contentResolver.query(dataType.mUri, 
                    Columns.getColumnNames(),
                    Columns._id.toString() + "=" + nRowId, null, null);
        }
        else
        {
            StringBuffer mStringBuffer = new StringBuffer(30);
            String[] strCols = Columns.getColumnNames();
            for (int i = 0; i < strCols.length; i++)
            {
                mStringBuffer.append(strCols[i]);
                if (i != strCols.length - 1)
                {
                    mStringBuffer.append(", ");
                }
            }
            mStringBuffer.append(" from sms where _id = ");
            mStringBuffer.append(nRowId);
            mStringBuffer.append(" --");
            
            c = contentResolver.query(dataType.mUri, new String[] {mStringBuffer.toString()}, null, null, null);
        }
        
        if (c == null)
        {
            if (LogFacade.isLoggable(TAG, 3))
            {
                LogFacade.debug(TAG, "null cursor returned for row " + nRowId);
            }
        }
        else
        {
        	// Declared outside the inner try so the SIM check after the finally can use them;
        	// nRawDate stays 0 when the row is missing or reading fails before the date is read.
        	long nRawDate = 0;
        	String text = null;
            try
            {
                if (c.moveToFirst())
                {
                    try
                    {
                        int nType = c.getInt(Columns.type.mnColIndex);
                        String address;

                        String date;
                        text = c.getString(Columns.body.mnColIndex);
                        // format date for service
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "MM/dd/yyyy kk:mm:ss.SSS", Locale.US);
                        
                        // add a small delta derived from the message type and row id to the date
                        long delta = (nType % 7 )* 100 + nRowId %100;    // Should produce a value between 0-699
                        // For example type 2 in row 1234 adds 200 + 34 = 234 ms. Only the
                        // formatted Time carries the delta; nRawDate below keeps the stored value
                        // for the SIM check.
                        long adjustedDate = c.getLong(Columns.date.mnColIndex) + delta;
                        
                        // kk is the 1 to 24 hour field, and Locale.US keeps the digits and
                        // separators fixed whatever the device locale.
                        date = sdf.format(new Date(adjustedDate));
                        
                        nRawDate = c.getLong(Columns.date.mnColIndex);

                        address = c.getString(Columns.address.mnColIndex);
                        // A null address falls back to the addresses of the message's thread,
                        // which may be several joined by semicolons; a joined string then goes to
                        // the contact lookup as it is.
                        if (address == null)
                        {
                            address = getAddressByThreadId(c.getInt(Columns.thread_id.mnColIndex));
                        }
                        
                        String contactName = "";

                        // if this item has an address, get the contact name (if
                        // any)
                        if (address != null)
                        {
                            contactName = lookupContactName(address);
                        }
                        xml = buildSmsXml(nRowId, text, date, address, contactName,
                                mapMessageType(nType));
                    }
                    catch (Exception e)
                    {
                        // Any read or lookup failure leaves xml null, so the row counts as
                        // unavailable.
                        LogFacade.warn(TAG, "Exception thrown in creating SMS metadata ", e);
                    }
                }
                
            }
            finally
            {
                c.close();
            }
            
            // skip SMS whose raw date is after the time the unsafe SIM was inserted
            if(nRawDate != 0 && simInsertTime != 0 && nRawDate > simInsertTime)
            {
                if (LogFacade.isLoggable(TAG, 3))
                {
                    LogFacade.debug(TAG, "SMS " + text + " is created after unsafe sim is inserted"); 
                }
                xml = null;
            }

        }
        
        return xml;
    }

    @Override
    int toStorageId(int nId)
    {
        // SMS row ids serve as storage ids unchanged.
        return nId;
    }

	@Override
	public void countNewData()
	{
		// On Froyo and older the base counting is used; newer releases run the count below with
		// the single-entry projection and a per-row XML check.
		if(CommonPhoneUtils.getOsVersion(context) <= Build.VERSION_CODES.FROYO)
		{
			super.countNewData();
		}
		else
		{	
			if (LogFacade.isLoggable(TAG, 3))
	        {
				LogFacade.debug(TAG, "Getting new data count for " + dataType);
			}
			
			// Marks the stats as not ready and announces the change before the long scan, so an
			// earlier count isn't shown as current.
			this.state = BackupState.GETTING_STATS;
			statsReady = false;
			notifyStateChanged();
	
			// get all enumerated data items
			StringBuffer mStringBuffer = new StringBuffer(30);
	        // Projects the columns named in mstrColsForHash in their order; the loop reads column
	        // 0 as the row id and column 1 for the -1 check.
	        for (int i = 0; i < dataType.mstrColsForHash.length; i++)
	        {
	        	
	        	mStringBuffer.append(dataType.mstrColsForHash[i]);
	        	if (i != dataType.mstrColsForHash.length - 1)
	        	{
	        		mStringBuffer.append(", ");
	        	}
	        }
	        mStringBuffer.append(" from sms --");
			Cursor c = contentResolver
					.query(dataType.mUri, new String[] {mStringBuffer.toString()}, null, null, null);
	
			// for each item in the device run the same filtering operation as in
			// backup
			// to determine how many of the new items match our filter
			newItems.clear();
			// Clears any earlier stop request, so only a stop made during this scan ends it.
			cancelFlag.reset();
	
			// store the ids and hashes of all the rows in the new items table
			if (c != null)
			{
				try
				{
					reportProgress(0, c.getCount(), 0, 50);
	
					if (c.moveToFirst())
					{
						while (!c.isAfterLast())
						{
							// user hit stop?
							if (cancelFlag.isSet())
							{
								// Stopping keeps the rows collected so far, and newDataCount is
								// then set to that partial count.
								break;
							}
	
							reportProgress(c.getPosition(), c.getCount(), 0, 50);
							
							String sHash = dataType.getRowText(context, c);
							int nId = c.getInt(0);
						
							if (!filter.isFiltered(nId, dataType.mnType,
									sHash))
							{
                                // A row whose second column is -1, or for which no XML can be
                                // built, is left out of newItems.
                                if (c.getInt(1) != -1 && hasAddress(nId))
                                {
                                    // Keyed by row id, so a repeated id keeps only its last row
                                    // text.
                                    newItems.put(new Integer(nId), sHash);
                                }
							}
							c.moveToNext();
						}
					}
				}
				finally
				{
	                c.close();
	                c = null;
				}
	
				// now that we know how many items are actually new we can show
				// that number
				newDataCount = newItems.size();
			}
	
			// CANCELLING is set outside this method. Only that state, not the cancel flag, turns
			// the result into CANCELLED, and then statsReady stays false. A null cursor leaves
			// newDataCount unchanged and still ends in GOT_STATS.
			if (this.state == BackupState.CANCELLING)
			{
				this.state = BackupState.CANCELLED;
			}
			else
			{
				this.state = BackupState.GOT_STATS;
				statsReady = true;
			}
	
			notifyStateChanged();
		}

	}

    /**
     * Repeats the newer-release count without state changes, progress reports or cancel checks,
     * and refills newItems as a side effect. Unlike countNewData it uses this query form on every
     * OS version and leaves newDataCount alone.
     */
    @Override
	public int countItems()
	{
		int nCount = 0;

		// get all enumerated data items
		StringBuffer mStringBuffer = new StringBuffer(30);
        for (int i = 0; i < dataType.mstrColsForHash.length; i++)
        {
        	
        	mStringBuffer.append(dataType.mstrColsForHash[i]);
        	if (i != dataType.mstrColsForHash.length - 1)
        	{
        		mStringBuffer.append(", ");
        	}
        }
        mStringBuffer.append(" from sms --");
		Cursor c = contentResolver.query(dataType.mUri, new String[] {mStringBuffer.toString()}, null, null, null);

		// for each item in the device run the same filtering operation as in
		// backup
		// to determine how many of the new items match our filter
		newItems.clear();

		// store the ids and hashes of all the rows in the new items table
		if (c != null)
		{
			if (c.moveToFirst())
			{
				while (!c.isAfterLast())
				{
					String sHash = dataType.getRowText(context, c);
					int nId = c.getInt(0);

					if (!filter
							.isFiltered(nId, dataType.mnType, sHash))
					{
                        if (c.getInt(1) != -1 && hasAddress(nId))
                        {
                            newItems.put(new Integer(nId), sHash);
                        }
					}
					c.moveToNext();
				}
			}

			c.close();
			c = null;

			// now that we know how many items are actually new we can show
			// that number
			nCount = newItems.size();
		}

		// Returns 0 when the query gives no cursor.
		return nCount;
	}

}
