/*
 * Reads phone-number rows from the contacts provider to list contacts, find the contact for a
 * number, map caller numbers to display names and load contact photos. Name lookups go through a
 * static number-to-name cache shared by every instance: preloadCache can fill it up front, and
 * lookupNames reads it and adds to it, storing an empty name for numbers with no matching contact.
 * Photos are found in two steps: number to lookup key, then lookup key to photo stream.
 */
package com.zenrivio.utils.phone.contacts;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;

import com.intel.android.logging.LogFacade;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ContactsStorage {
    public static class ContactEntry {
        public String lookupKey;
        public String displayName;
        public String number;
        public int type;
        public ContactEntry(String lookupKey, String displayName, String number, int type){
        	this.lookupKey = lookupKey;
        	this.displayName = displayName;
        	this.number = number;
        	this.type = type;
        }
    }

    /**
     * Cursor values are read by position, so the column order here must match the indexes used
     * below; data1 and data2 are the phone number and its type in a Phone row.
     */
    private static final String[] PROJECTION_FULL = {"lookup", "display_name", "data1", "data2"};
    private static final String[] PROJECTION_TYPE = {"lookup", "display_name", "type" };
    private static final String[] PROJECTION_DATA = {"data1", "display_name" };
    private static final String[] PROJECTION_LOOKUP = { "lookup" };

    protected final Context context;

    protected ContactsStorage(Context context) {
        this.context = context.getApplicationContext();
    }

    public List<ContactEntry> getContacts2() {
        List<ContactEntry> entries = new LinkedList<ContactEntry>();

        Cursor cursor = null;
        try {
            // Sorted by display name; a failing query is logged and leaves the cursor null, which
            // gives an empty list.
            cursor = context.getContentResolver().query(Phone.CONTENT_URI, PROJECTION_FULL, null, null, Phone.DISPLAY_NAME);
        } catch (Exception e) {
            LogFacade.info("ContactsStorage", "getContacts exception: ", e);
        }

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String number = cursor.getString(2);
                    // Rows whose number has no ASCII digit, such as an empty or letters-only
                    // value, are skipped.
                    if (hasDigits(number)) {
                        entries.add(new ContactEntry(cursor.getString(0), cursor.getString(1), number, cursor.getInt(3)));
                    }
                }
                return entries;
            } catch (Exception e) {
                LogFacade.verbose("ContactsStorage", "getContacts()", e);
            } finally {
                cursor.close();
            }
        }
        return entries;
    }

    public ContactEntry lookup2(String number2) {
        // The number is URI-encoded and handed to the phone lookup filter, so the provider does
        // the matching; this query sits outside the try, so its exceptions reach the caller.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number2));
        Cursor cursor = context.getContentResolver().query(lookupUri, PROJECTION_TYPE, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    // Only the first match is used, and the entry carries the caller's number
                    // rather than the number stored in the contact.
                    return new ContactEntry(cursor.getString(0), cursor.getString(1), number2, cursor.getInt(2));
                }
            } catch (Exception e) {
                LogFacade.verbose("ContactsStorage", "lookup()", e);
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Keyed by number; an empty name marks a number already known to have no contact. It is shared
     * across instances and only emptied by the size check in lookupNames.
     */
    private static Map<String, String> numberCache = new HashMap<String, String>();

    public static void preloadCache(Context context) {
        // Does nothing when the cache already holds entries, so a filled cache is not refreshed
        // here.
        if (numberCache.isEmpty()) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(Phone.CONTENT_URI, PROJECTION_DATA, null, null, null);
                // A null cursor throws here and is caught by the generic handler below; rows are
                // keyed by the stored contact number.
                while (cursor.moveToNext()) {
                    numberCache.put(cursor.getString(0), cursor.getString(1));
                }
            } catch (SecurityException e) {
                LogFacade.debug("ContactsStorage", "Insufficient permission to pre-load CSF contacts cache so it will be loaded later on-the-fly.");
            } catch (Exception e) {
                LogFacade.verbose("ContactsStorage", "getContacts()", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * @return all numbers with names, the unknowns will have an empty name, all number in List will be on the map
     */
    public Map<String, String> lookupNames(List<String> numbers) {
        Map<String, String> nameMap = new HashMap<String, String>();
        // Every call reads all phone rows, even when every requested number is cached. This query
        // is outside the try; a null cursor leaves the contact map empty, so each uncached number
        // is then recorded as unknown.
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, PROJECTION_DATA, null, null, null);

        Map<String, String> contactsNameMap = new HashMap();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    contactsNameMap.put(cursor.getString(0), cursor.getString(1));
                }
            } catch (Exception e) {
                LogFacade.info("ContactsStorage", "lookup(List<String>)", e);
            } finally {
                cursor.close();
            }
        }

        // Once the cache passes 5000 entries, it is dropped whole before this batch is resolved.
        if (numberCache.size() > 5000) {
            numberCache.clear();
        }

        for (String number1 : numbers) {
            String name = numberCache.get(number1);
            if (name != null) {
                if (nameMap.get(number1) == null) {
                    nameMap.put(number1, name);
                }
            } else {

                name = null;
                boolean found = false;
                // Linear scan with PhoneNumberUtils.compare, so differently formatted numbers can
                // match. The first hit in hash-map iteration order wins, and the cost grows with
                // uncached numbers times contacts.
                for (String number2 : contactsNameMap.keySet()) {
                    if (PhoneNumberUtils.compare(number1, number2)) {
                        found = true;
                        name = contactsNameMap.get(number2);
                        // A contact with a null display name is stored as null, which the next
                        // call reads as a cache miss and scans again.
                        nameMap.put(number1, name);
                        numberCache.put(number1, name);
                        break;
                    }
                }
                // An unmatched number gets an empty name both in the result and in the cache, so
                // later calls skip the scan.
                if (!found) {
                    nameMap.put(number1, "");
                    numberCache.put(number1, "");
                }
            }
        }

        return nameMap;
    }


    boolean hasDigits(String value) {
        char ch;
        int i;
        int len;

        // Null returns false; only ASCII '0' to '9' count, so digits from other scripts do not.
        if (value != null) {
            for (i = 0, len = value.length(); i < len; i++) {
                ch = value.charAt(i);
                if (ch >= '0' && ch <= '9')
                    return true;
            }
        }
        return false;
    }

    public Bitmap loadPhoto2(String number) {
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(lookupUri, PROJECTION_LOOKUP, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    return loadPhotoByLookupKey(cursor.getString(0));
                }
            } catch (Exception e) {
                LogFacade.verbose("ContactsStorage", "loadPhoto()", e);
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    public Bitmap loadPhotoByLookupKey(String lookupKey) {
        try {
            Uri lookupUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey);
            // A contact without a photo gives a null stream and so a null result; decodeStream may
            // also return null for data it cannot decode.
            InputStream photoDataStream = Contacts.openContactPhotoInputStream(context.getContentResolver(), lookupUri);
            if (photoDataStream != null) {
                return BitmapFactory.decodeStream(photoDataStream);
            }
        } catch (Exception e) {
            LogFacade.verbose("ContactsStorage", "loadPhoto()", e);
        }
        return null;
    }

    public void registerObserver(ContentObserver observer) {
        // Passing true also reports changes to URIs below Contacts.CONTENT_URI.
        context.getContentResolver().registerContentObserver(Contacts.CONTENT_URI, true, observer);
    }

    public void unregisterObserver(ContentObserver observer) {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * @return true when there is no contact in contact book or no cursor is returned
     */
    public boolean isEmpty() {
        boolean isempty = true;
        // Counts phone-number rows, so a book whose contacts have no numbers is reported as empty.
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, PROJECTION_LOOKUP, null, null, null);
        if (cursor != null) {
            try {
                isempty = cursor.getCount() <= 0;
            } finally {
                cursor.close();
            }
        }
        return isempty;
    }
}
