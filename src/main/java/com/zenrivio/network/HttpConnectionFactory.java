/*
 * Opens the connection straight from the URL and ignores the context; the cast fails for a URL
 * whose scheme is not HTTP or HTTPS.
 */
package com.zenrivio.network;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens HTTP(S) connections for the app's requests.
 */
public final class HttpConnectionFactory {

    private HttpConnectionFactory() {
    }

    public static HttpURLConnection createConnection(Context context, URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
}
