/*
 * Sends a byte array as an HTTP POST and returns the response body as one string, or null when
 * there is no network or any step throws. postData checks connectivity, lets configureConnection
 * set the method and headers, writes the body, and then reads the reply through readData. Its
 * streams are closed in a finally block whether or not the exchange succeeded.
 */
package com.zenrivio.oobe;

import android.content.Context;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.commandService.NetworkManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

final class NetworkHandler {
    private final static String TAG = "NetworkHandler";

    public static String postData(Context context, String url, byte[] data) {
        String result = null;
        HttpURLConnection connection = null;
        OutputStream output = null;
        BufferedReader input = null;
        // Without connectivity no connection is opened and null is returned.
        if (true == NetworkManager.isConnected(context)) {
            try {
                if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                    LogFacade.debug(TAG, "postData: sending message : url:" + url);
                }
                final URL urlObj = new URL(url);
                connection = (HttpURLConnection)urlObj.openConnection();

                // Method and headers must be set before getOutputStream connects, because
                // HttpURLConnection rejects request changes once connected.
                configureConnection(connection, data);
                output = connection.getOutputStream();
                output.write(data);
                LogFacade.debug(TAG, "postData :start reading data");
                // For an HTTP error status getInputStream throws an IOException, which is caught
                // below, so the caller gets null instead of the error body.
                input = new BufferedReader(new InputStreamReader(connection.getInputStream(),
                        "UTF-8"));
                // result is assigned only after the whole body has been read, so a failure partway
                // through still returns null.
                result = readData(input);
            } catch (Exception e) {
                LogFacade.warn(TAG, "Exception", e);
            } finally {
                try {
                    LogFacade.debug(TAG, "closing connection");

                    if (null != output) {
                        output.close();
                    }

                    if (null != input) {
                        input.close();
                    }
                } catch (IOException e) {
                    LogFacade.warn(TAG, "Exception", e);
                }
            }
        } else {
            LogFacade.debug(TAG, "postData no network so returning null ");
        }
        LogFacade.debug(TAG, "postData data :" + result);
        return result;
    }

    private static void configureConnection(HttpURLConnection connection, byte[] data) {

        connection.setDoInput(true);
        connection.setDoOutput(true);
        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            LogFacade.info(TAG, "setHttpSettings: ", e);
        }
        connection.setRequestProperty("Authorization",
                "McAfee-Mobile-Authorization");
        // Content-Length is the byte count of the payload; a null data array throws here, and
        // postData catches that and returns null.
        connection.setRequestProperty("Content-Length",
                String.valueOf(data.length));
    }

    /**
     * Line terminators are dropped when lines are joined, so a body "a\nb" comes back as "ab"; a
     * null reader or an empty body gives "".
     */
    private static String readData(BufferedReader reader) throws IOException {
        final StringBuilder totalResponseString = new StringBuilder();
        String responseLine;
        if (reader != null) {
            LogFacade.debug(TAG, "readData reader not null");
            while ((responseLine = reader.readLine()) != null) {
                totalResponseString.append(responseLine);
                LogFacade.debug(TAG, "readData data received " + responseLine);
            }
        }
        return totalResponseString.toString();
    }
}
