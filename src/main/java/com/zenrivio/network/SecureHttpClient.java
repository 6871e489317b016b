package com.zenrivio.network;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HttpClient for the app's HTTPS requests: the default client, which verifies server
 * certificates and host names.
 */
@SuppressWarnings("deprecation")
public class SecureHttpClient extends DefaultHttpClient {

    public SecureHttpClient(Context context) {
        super();
    }
}
