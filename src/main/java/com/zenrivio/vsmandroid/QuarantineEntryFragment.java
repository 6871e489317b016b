/*
 * An entry tile for the quarantine feature that opens QuarantineListFragment in the subPane
 * container and hides itself when nothing is quarantined. onCreate looks up the quarantine manager
 * service, and onResume refreshes it on a background executor. Between onStart and onStop the
 * fragment listens for manager changes, and each onChange recomputes visibility from the manager's
 * count.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.os.Bundle;

import com.intel.android.concurrent.BackgroundExecutor;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.ChangeListener;
import com.zenrivio.vsm.sdk.QuarantineManager;
import com.zenrivio.vsm.sdk.SdkRegistry;

/**
 * A page fragment to show quarantined entry.
 *
 * With this fragment, user can access the content of quarantined.
 */
public class QuarantineEntryFragment extends FeatureFragment implements ChangeListener {
    private QuarantineManager quarantineManager = null;

    @Override
    protected void initializeAttrs(Context appCxt) {
        super.initializeAttrs(appCxt);

        feature = appCxt.getString(ResourceIds.string.feature_vsm);
        iconResId = ResourceIds.drawable.vsm_quarantine;
        disabledIconResId = ResourceIds.drawable.vsm_quarantine_disabled;
        title = appCxt.getText(ResourceIds.string.vsm_str_quarantined_entry_title);
        summary = appCxt.getText(ResourceIds.string.vsm_str_quarantined_entry_desc);
        // Selecting the entry shows the list fragment in the subPane container and pushes it onto
        // the "VSMStack" back stack.
        targetFragment = QuarantineListFragment.class.getName();
        targetContainerId = ResourceIds.id.subPane;
        backStackName = "VSMStack";
    }

    @Override
    public void onChange() {
        // Visibility is recomputed on every change, so the entry appears as soon as the count
        // rises above zero and hides when it drops back to zero.
        setHidden(!isFeatureVisible());
    }

    @Override
    protected boolean isFeatureVisible() {
        // All four conditions must hold; for example, with the feature enabled and an attached
        // activity but a count of 0, the entry stays hidden.
        return super.isFeatureVisible() && quarantineManager != null
            && getActivity() != null && (quarantineManager.getCount() > 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SdkRegistry sdkRegistry = SdkRegistry.getInstance(getActivity());
        // The lookup may return null; every later use checks for that, so a missing service leaves
        // the entry hidden and no listener registered.
        quarantineManager = (QuarantineManager) sdkRegistry.getService("sdk:QuarantineMgr");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // refresh runs off the UI thread, and the null check is repeated inside run because the
        // service lookup in onCreate may have failed.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (quarantineManager != null) {
                    quarantineManager.refresh();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (quarantineManager != null) {
            // Registering in onStart and removing in onStop limits change callbacks to the time
            // the fragment is started.
            quarantineManager.addChangeListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (quarantineManager != null) {
            quarantineManager.removeChangeListener(this);
        }
    }
}
