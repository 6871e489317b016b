/*
 * Handles a header menu entry that opens a quick tour and describes the analytics report for that
 * tap. When the config manager enables the MLS tour, performAction launches it only when a network
 * connection is present and shows a timeout error toast otherwise. When the MLS tour is disabled,
 * it launches the plain quick tour. buildReport fills the event fields that the menu base class
 * reports.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.report.Report;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class QuickTourMenuFragment extends MenuFragment {
    @Override
    public boolean performAction() {
        // Called before any branch, so the base class sees the action start even when only a toast
        // is shown.
        onActionStarted();

        Context ctx = this.getActivity().getApplicationContext();
        ConfigManager config = ConfigManager.getInstance(ctx);
        if(config.isShowMlsQuickTour()) {
            if(CommonPhoneUtils.isNetworkConnected(getActivity())) {
                Intent intent = QuaveVexIntents.SHOW_MLS_QUICKTOUR.createIntent(ctx);
                // The menu path passes 2 in this extra, while the startup task passes 1, so the
                // tour activity can tell which of the two launched it.
                intent.putExtra("INTENT_EXTRA_MLS_TOUR", 2);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
            else {
                Toast.makeText(getActivity(), getString(ResourceIds.string.ws_activation_error_timeout), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            startActivity(QuaveVexIntents.SHOW_QUICKTOUR.createIntent(ctx));
        }

        // Returns true on every branch, including the offline toast.
        return true;
    }

    @Override
    protected boolean buildReport(Report report) {
        report.putField("event", "application_header_context_menu");
        report.putField("feature", "General");
        report.putField("category", "Application");
        report.putField("action", "Header - Context Menu");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("label", "Quick Tour");

        // Returning true lets the base class send the report that was filled in.
        return true;
    }
}
