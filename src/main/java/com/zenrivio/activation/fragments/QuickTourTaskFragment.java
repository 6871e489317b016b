/*
 * Runs once as a startup task that decides whether to show the MLS quick tour, and finishes the
 * task when that decision or the tour is done. It first waits a bounded time for a pending MLS
 * upgrade flag in StateManager to clear. It then asks MlsTourHelper, reads the install ID and a
 * stored serial key, and launches the tour only when both are blank. finish is called right away
 * on the paths that skip the tour, and from onActivityResult after the tour returns.
 */
package com.zenrivio.activation.fragments;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.MlsTourHelper;
import com.ixsarix.utils.QuaveVexIntents;

public class QuickTourTaskFragment extends TaskFragment{

    private static final String TAG = "QuickTourTaskFragment";
    /**
     * Request code that ties onActivityResult back to the tour launched in execute.
     */
    private static final int MLS_QUICKTOUR_REQUEST_CODE = 5051;

    @Override
    public void execute() {
        StateManager stateMgr;

        stateMgr = StateManager.getInstance(getActivity());
        if(stateMgr.isMlsUpgradeSqPending()) {
            // Wait a limited time for the pending upgrade to finish
            int count = 0;
            // Polls at most 14 times: count is pre-incremented, so the sleep runs for count 1 to
            // 14 and stops at 15, which caps the wait at about 14 × 300 ms = 4.2 s. Interrupts are
            // swallowed, and the loop carries on after a timeout even if the upgrade is still
            // pending.
            while (stateMgr.isMlsUpgradeSqPending() && ++count < 15) {
                try {
                    Thread.sleep(300);
                } catch (Exception e) {
                }
            }
        }

        if (MlsTourHelper.shouldShowMlsTour(getActivity())) {
            String iid = stateMgr.getIid();
            StorageManagerDelegate storageMgr = new StorageManagerDelegate(getActivity());
            Storage storage = (Storage) storageMgr.getItem("branding.referrer");
            String skKey = storage.getString("sk", "");

            if(LogFacade.isLoggable(TAG, Log.DEBUG)) {
                // Logs only whether a serial key is present, not the key itself.
                LogFacade.debug(TAG, "MLS, activationInstallID = " + iid + ", serialKey present = " + !TextUtils.isEmpty(skKey));
            }

            // Both values are trimmed, so values of only whitespace count as blank. Any non-blank
            // install ID or serial key skips the tour.
            if(TextUtils.isEmpty(skKey.trim()) && TextUtils.isEmpty(iid.trim())) {
                LogFacade.debug(TAG, "MLS, showing MLS quick tour...");
                // Marked as started before the launch, so the state already says the tour began
                // while the activity is still opening.
                stateMgr.setMlsQuickTourStarted(true);
                Intent i = QuaveVexIntents.SHOW_MLS_QUICKTOUR.createIntent(getActivity());
                i.putExtra("INTENT_EXTRA_MLS_TOUR", 1);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(i, MLS_QUICKTOUR_REQUEST_CODE);
            }
            else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Other request codes are ignored, so the task stays open until the tour's own result
        // arrives.
        if(requestCode == MLS_QUICKTOUR_REQUEST_CODE) {
            finish();
        }
    }
}
