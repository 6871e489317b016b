/*
 * Reads a whole file into memory and posts it as one data record through a command taken from the
 * command manager, then reports the outcome to registered listeners. sendFile picks the command
 * kind from the stored "user_registered" flag, attaches the bytes and passes itself as the
 * callback, so the result arrives later through onResponded or onFailed. Those callbacks pass
 * status 1 and the server reply, or status 0 and an empty string, to every registered
 * UploadListener. The listener list is the only state shared between callers and callbacks, and it
 * is guarded by its own monitor.
 */
package com.ixsarix.utils;

import android.content.Context;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandListener;
import com.zenrivio.command.CommandManager;
import com.zenrivio.mss.registration.commands.Commands;
import com.zenrivio.property.UserProperties;
import com.ixsarix.commands.BaseDataPostCommand;
import com.ixsarix.commands.DataPostCommand;
import com.ixsarix.commands.ServerDataCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;

public class ContentUploader implements CommandListener {

    private Context appContext;
    private LinkedList<UploadListener> listeners = new LinkedList<UploadListener>();

    public ContentUploader(Context context) {
        // Keeps only the application context, so the uploader does not hold on to a shorter-lived
        // context such as an activity.
        appContext = context.getApplicationContext();
    }

    /**
     * Duplicates are ignored, so a listener added twice is still called once per result.
     */
    public void addListener(UploadListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    private void notifyListeners(int status, String reply) {
        UploadListener[] tmp;
        synchronized (listeners) {
            // Copies the list under the lock and calls listeners outside it, so a listener that
            // calls addListener from its callback neither blocks nor changes the list being
            // iterated.
            tmp = new UploadListener[listeners.size()];
            listeners.toArray(tmp);
        }
        for (UploadListener listener : tmp) {
            listener.onUploadCompleted(status, reply);
        }
    }

    @Override
    public void onFailed(Command[] commands, int error) {
        if(LogFacade.isLoggable(LOG_TAG, Log.DEBUG)){
            LogFacade.debug(LOG_TAG, "DL, onFailed, error = " + error);
        }
        // 0 reports a failed upload
        notifyListeners(0, "");

    }

    @Override
    public void onResponded(Command[] commands, String reply) {

        if(LogFacade.isLoggable(LOG_TAG, Log.DEBUG)){
            LogFacade.debug(LOG_TAG, "DL, onResponded, reply = " + reply);
        }

        // 1 reports a successful upload
        notifyListeners(1, reply);
    }

    public void uploadFile(File file, String paramGuid, int paramDataType){
        // Sends with sub type 0 and an empty value, correlation id and user message.
        sendFile(file, paramGuid, paramDataType, 0, "", "", "");
    }
    public void sendFile(File file, String paramGuid, int paramDataType, int paramSubType, String paramValue, String paramCorrelationId, String paramUserMessage){
        FileInputStream fis = null;
        try {
            BaseDataPostCommand dataPostCommand;
            // A true flag selects the IDATAPOST command, otherwise XDATAPOST; a command of another
            // class makes the cast throw, and the generic catch below logs it.
            if(UserProperties.getBoolean4(appContext, "user_registered")){
                dataPostCommand = (DataPostCommand)CommandManager.getInstance(appContext).createCommand(Commands.IDATAPOST.toString());
            }else{
                dataPostCommand = (ServerDataCommand)CommandManager.getInstance(appContext).createCommand(Commands.XDATAPOST.toString());
            }
            LogFacade.debug(LOG_TAG, "DL, Sending the actual file");
            fis = new FileInputStream(file);
            // The buffer is sized from file.length() and filled by one read, so countBytes is
            // whatever that single call returned; a zero-length file gives an empty buffer and a
            // count of 0.
            byte[] data = new byte[(int)file.length()];
            int countBytes = fis.read(data);
            if(LogFacade.isLoggable(LOG_TAG, Log.DEBUG)){
                LogFacade.debug(LOG_TAG, "DL, send new bytes , size: " + countBytes);
            }
            dataPostCommand.appendData(data);
            // Passing this as the listener is what routes the server's answer to onResponded or
            // onFailed.
            dataPostCommand.sendDataRecord(true, paramGuid, file.getName(), file.getAbsolutePath(), countBytes, paramDataType, paramSubType, paramValue,
                    paramCorrelationId, paramUserMessage, this);
        } catch (IOException e) {
            LogFacade.warn(LOG_TAG, "", e);
        } catch(Exception e) {
            LogFacade.warn(LOG_TAG, "", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignore) {
                    LogFacade.warn(LOG_TAG, "", ignore);
                }
            }
        }

    }
    private final static String LOG_TAG = "ContentUploader";
}
