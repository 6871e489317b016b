/*
 * A pass-through activity that asks for the permissions named in its launching intent. If all are
 * granted it fires the PendingIntent it was given, and it finishes either way. The request and its
 * results are both tracked under "Storage Cleanup". The work runs only on a fresh start, so a
 * recreated instance does not ask again.
 */
package com.zenrivio.assistant.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.intel.android.concurrent.UIThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtils;

public class GrantPermissionDelegateActivity extends BaseActivity {


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (LogFacade.isLoggable("GrantPermissionDelegateActivity", Log.DEBUG)) {
            LogFacade.debug("GrantPermissionDelegateActivity",
                    "onDestroy this is" + this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (LogFacade.isLoggable("GrantPermissionDelegateActivity", Log.DEBUG)) {
            LogFacade.debug("GrantPermissionDelegateActivity",
                    "onCreate this is" + this);

            LogFacade.debug("GrantPermissionDelegateActivity",
                    "onCreate savedInstanceState is" + savedInstanceState);
        }

        // A non-null saved state means the activity was recreated while the request was already
        // under way, so nothing is asked twice.
        if (savedInstanceState == null) {

            Intent intent = getIntent();
            PendingIntent grantPermissionPendingIntent = intent.getParcelableExtra(
                     "grant_permission_pending_intent");

            String[] permissionsToBeGranted = intent.getStringArrayExtra(
                     "permissions_to_be_granted");

            // Before asking, it tracks only the permissions that filterPermissionsToAsk still
            // returns; the results are tracked later in the callback.
            PermissionUtils.trackPermissionRequest(this, "Storage Cleanup", 
                    PermissionUtils.filterPermissionsToAsk(this, permissionsToBeGranted), null);

            askPermissions(permissionsToBeGranted, new BaseActivity.PermissionResultCallback() {
                @Override
                public void onPermissionResult(final String[] permissions, final boolean[] grantResults,
                        String[] asks, boolean[] results) {

                    PermissionUtils.trackPermissionRequest(GrantPermissionDelegateActivity.this, "Storage Cleanup", 
                            asks, results);
                    // On any denial, one toast is shown, at the first denied entry, and the
                    // PendingIntent is not sent.
                    if(!PermissionUtils.allGranted(grantResults)) { 
                        for (int i = 0; i < grantResults.length; i++) {
                            if (!grantResults[i]) { 
                                Toast.makeText(getApplicationContext(),
                                        R.string.assistant_permission_toast_error, Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                    } else {
                        try {
                            // The PendingIntent may be missing from the extras; one that was
                            // cancelled is ignored.
                            if (null != grantPermissionPendingIntent) {
                                grantPermissionPendingIntent.send();
                            }
                        } catch (PendingIntent.CanceledException canceled) {
                            // donothing
                        }
                    }

                    // Finish is posted to the UI thread, so it runs the same way whichever thread
                    // delivers the result.
                    UIThreadHandler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            });
        }
    }
}
