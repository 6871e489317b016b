package com.zenrivio.sustention;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.intel.android.logging.LogFacade;

/**
 * Keep-alive service: started while sustention locks are held, so the process counts as running a
 * service; stopped when the last lock is released.
 */
public class SustentionService extends Service {

    private static final String TAG = "SustentionService";

    public static void start(Context context) {
        context.startService(new Intent(context, SustentionService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, SustentionService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogFacade.debug(TAG, "onStartCommand()");
        // The locks live in memory only, so a restarted process has none to keep.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
