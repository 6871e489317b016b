/*
 * Command service that starts the get-app-info task through CSPUtility with the application
 * context for every request it handles; the request intent's contents are ignored and binding
 * returns null.
 */
package com.alvavo.csp.services;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.intel.android.logging.LogFacade;
import com.alvavo.csp.CSPUtility;
import com.zenrivio.commandService.CommandService;

public class CSPSchedulerService extends CommandService {

    private final static String TAG = "SchedulerService";

    public CSPSchedulerService() {
        super();
    }

    private static void initiateGetAppInfoTask(Context context) {
        LogFacade.info(TAG, "Starting getAppInfo");
        CSPUtility.invokeGetAppInfo(context);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    protected void handleRequest(Intent intent) {
        Context context = getApplicationContext();
        // Without an application context the request is dropped and no task starts.
        if (context == null) {
            return;
        }

        initiateGetAppInfoTask(context);
    }
}
