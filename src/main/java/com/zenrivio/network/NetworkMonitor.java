package com.zenrivio.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

/**
 * Listens to connectivity changes at run time. From Android 7 (API 24) a manifest receiver no
 * longer gets CONNECTIVITY_ACTION, so there a NetworkChangedReceiver is registered here.
 */
final class NetworkMonitor {

    private final Context context;

    private NetworkChangedReceiver receiver;

    NetworkMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    synchronized void start() {
        if (null == receiver && Build.VERSION.SDK_INT >= 24) {
            receiver = new NetworkChangedReceiver();
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }
}
