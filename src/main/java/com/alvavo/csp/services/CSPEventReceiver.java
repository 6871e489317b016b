/*
 * Reacts to two system broadcasts, device boot and connectivity change, and acts on them only when
 * AppSettings reports the EULA as accepted. On boot it starts CSPClientService unless
 * CSPClientService.getInstance() already returns an instance. On a connectivity change it first
 * queues work on BackgroundExecutor that initializes the SDK and calls the service's
 * onNetworkChange. Then, on the receiver's own thread, it may start the get-app-info request
 * through CSPUtility, if no app info key is stored and retries remain. Any other action is only
 * logged.
 */
package com.alvavo.csp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.intel.android.concurrent.BackgroundExecutor;
import com.alvavo.core.settings.AppSettings;
import com.alvavo.csp.CSPUtility;
import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.sdk.CspInitTimeoutException;
import com.zenrivio.csp.sdk.CspSdkInitializer;
import com.zenrivio.csp.service.CSPClientService;

public class CSPEventReceiver extends BroadcastReceiver {
    private static final String TAG = "CSPEventReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is logged before any filtering, so broadcasts that match neither branch still
        // leave a trace.
        if (intent == null) {
            LogRouter.verbose(TAG, "Intent null");
        } else {
            LogRouter.verbose(TAG, "Intent: " + intent.getAction());
        }

        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            LogRouter.verbose(TAG, "Device rebooted or service stopped");
            if (AppSettings.getInstance(context).isEulaAccepted()) {
                // A non-null instance skips the start, so a second startService is not issued for
                // a service object that already exists.
                if (CSPClientService.getInstance() == null) {
                    context.startService(new Intent(context, CSPClientService.class));
                    LogRouter.verbose(TAG, "csp service started");
                }
            } else {
                LogRouter.verbose(TAG, "Eula not accepted, csp service will not be started");
            }
        } else if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
                        .getAction())) {
            LogRouter.verbose(TAG, "Connectivity change: "
                    + intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
            if (AppSettings.getInstance(context).isEulaAccepted()) {
                ConnectivityManager cm = (ConnectivityManager)context.
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    // Initialization can end in CspInitTimeoutException, so it runs on
                    // BackgroundExecutor instead of the receiver thread; the app-info check below
                    // does not wait for this task to finish.
                    BackgroundExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Initialize csp
                                CspSdkInitializer.initialize(context, "csp");
                                // now fetch instance CSPClientService
                                CSPClientService mService = CSPClientService.getInstance();
                                // When no service instance exists, the network change is dropped;
                                // this path never starts the service.
                                if (mService != null) {
                                    mService.onNetworkChange();
                                }
                            } catch (CspInitTimeoutException ctoe) {
                                LogRouter.verbose(TAG, "CspInitTimeoutException " + ctoe.toString());
                            } catch (Exception e) {
                                LogRouter.verbose(TAG, "Csp exception: " + e.toString());
                            }
                        }
                    });

                    // The extra is true when the change leaves the device with no network; the
                    // false default treats a missing extra as connected.
                    boolean isNoConnectivity =
                            intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                                    false);

                    // If the intent with noconnectivity is in progress, dont make
                    // the call.
                    if (!isNoConnectivity) {
                        AppSettings appSettings = null;

                        appSettings = AppSettings.getInstance(context);
                        // The request runs only while no app info key is stored and the stored
                        // retry count is positive; for example, an empty key with retry count 0
                        // skips it.
                        if (TextUtils.isEmpty(appSettings.getAppInfoKey())) {
                            if (appSettings.getRetryCount() > 0) {
                                // initiate get app info task
                                CSPUtility.invokeGetAppInfo(context);
                            }
                        }
                    }
                }
            } else {
                LogRouter.verbose(TAG, "Eula not accepted, csp service will not be started");
            }
        }
    }
}
