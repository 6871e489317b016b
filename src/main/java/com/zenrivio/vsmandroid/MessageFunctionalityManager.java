/*
 * Keeps a persisted "has_message_functionality" flag that records whether the device can handle
 * text messages. initialize() sets the flag at once when the device reports telephony or already
 * stores SMS or MMS rows; otherwise it watches the message provider. MessageObserver reacts to
 * each change on the main looper, then re-checks the stores on a background thread. When the check
 * finds a message it sets the flag and removes the observer. Registration and removal are
 * synchronized because they run on different threads.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.concurrent.MainThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.vsm.storage.SettingsStorage;

public class MessageFunctionalityManager {
    private final Context appContext;

    /**
     * Non-null only while registered with the content resolver; registerObserver and
     * unregisterObserver use this to avoid registering twice or unregistering an observer that was
     * never added.
     */
    private MessageObserver observer = null;

    private static MessageFunctionalityManager instance;

    private MessageFunctionalityManager(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * Double-checked lazy singleton: the context passed on the first call fixes the application
     * context, and contexts passed later are ignored.
     */
    public static MessageFunctionalityManager getInstance(Context context) {
        if (instance == null) {
            synchronized(MessageFunctionalityManager.class) {
                if (instance == null)
                    instance = new MessageFunctionalityManager(context);
            }
        }

        return instance;
    }

    private synchronized void registerObserver() {
        if (observer == null) {
            observer = new MessageObserver(new MainThreadHandler(Looper.getMainLooper()));
            // The true argument also delivers changes for descendant URIs under the combined
            // SMS/MMS authority, so any message insert triggers onChange.
            appContext.getContentResolver().registerContentObserver(Uri.parse("content://mms-sms/"), true,
                    observer);
        }
    }

    private synchronized void unregisterObserver() {
        if (observer != null) {
            appContext.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    /**
     * True only when the SMS provider returns a cursor with at least one row. A null cursor, an
     * empty table or any exception thrown by the query gives false.
     */
    private boolean hasSmsMessage() {
        Cursor cursor = null;
        try {
            cursor = appContext.getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                LogFacade.debug("MessageFunctionalityManager", "has SMS Message");
                return true;
            }
        } catch (Exception e) {
            LogFacade.debug("MessageFunctionalityManager", "error happened when detecting the SMS message");
        } finally {
            // Runs on every path, including the early true return, so the cursor is never left
            // open.
            if (cursor != null)
                cursor.close();
        }

        return false;
    }

    /**
     * Same test as hasSmsMessage, against the MMS provider.
     */
    private boolean hasMmsMessage() {
        Cursor cursor = null;
        try {
            cursor = appContext.getContentResolver().query(Uri.parse("content://mms/"), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                LogFacade.debug("MessageFunctionalityManager", "has MMS Message");
                return true;
            }
        } catch (Exception e) {
            LogFacade.debug("MessageFunctionalityManager", "error happened when detecting the MMS message");
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return false;
    }

    /**
     * Stores that the device has message functionality if it has the telephony feature or already holds SMS or
     * MMS messages; otherwise watches the message store for changes.
     */
    public void initialize() {
        boolean hasMessageFunctionality = hasMessageFunctionality();
        boolean hasTelephonySdkFeature = false;
        try {
            // Any exception from the feature lookup is ignored, so the flag falls back to false.
            hasTelephonySdkFeature = appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        } catch (Exception e) {
        }

        if (LogFacade.isLoggable("MessageFunctionalityManager", Log.DEBUG)) {
            LogFacade.debug("MessageFunctionalityManager", "hasTelephony is " + hasTelephonySdkFeature);
            LogFacade.debug("MessageFunctionalityManager", "hasMessageFunctionality is " + hasMessageFunctionality);
        }

        if (hasMessageFunctionality) {
            registerObserver();
        } else {
            // The || chain short-circuits, so the telephony feature alone avoids both provider
            // queries.
            if (hasTelephonySdkFeature || hasSmsMessage() || hasMmsMessage()) {
                LogFacade.debug("MessageFunctionalityManager", "initialize as has message functionality");
                SettingsStorage.setString(appContext, "has_message_functionality", "true");
            } else {
                registerObserver();
            }
        }
    }

    public boolean hasMessageFunctionality() {
        // Reads the flag as a boolean although writers store the string "true"; it defaults to
        // false before anything is stored.
        return SettingsStorage.getBoolean(appContext, "has_message_functionality", false);
    }

    /**
     * Inner class, so it reads the enclosing manager's context and checks and can remove itself
     * through unregisterObserver.
     */
    private class MessageObserver extends ContentObserver {
        public MessageObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (LogFacade.isLoggable("MessageFunctionalityManager", Log.DEBUG)) {
                LogFacade.debug("MessageFunctionalityManager", "message inbox change notification received!");
            }

            // launch the checking in background thread.
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (hasSmsMessage() || hasMmsMessage()) {
                        SettingsStorage.setString(appContext, "has_message_functionality", "true");
                        unregisterObserver();
                    }
                }
            });
        }
    }
}
