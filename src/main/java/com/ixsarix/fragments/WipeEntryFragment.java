/*
 * Serves as the menu tile for the wipe feature; it names WipeFragment as the fragment to open and
 * declares the permissions that wipe needs. The permission strings are looked up in
 * WipeFragment.permissionsByKey under WipeCommand keys c and mc, plus cl and d on devices with
 * telephony hardware.
 */
package com.ixsarix.fragments;

import android.content.Context;
import android.os.Bundle;

import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.ResourceIds;
import com.ixsarix.commands.WipeCommand;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.HashSet;
import java.util.Set;

public class WipeEntryFragment extends FeatureFragment {
    @Override
    protected void initialize(final Context context) {
        super.initialize(context);

        // Main Feature Page Definition
        featureLabel = context.getString(ResourceIds.string.feature_wipe);
        iconId = ResourceIds.drawable.ws_wipe_now;
        disabledIconId = ResourceIds.drawable.ws_wipe_disabled;
        title = context.getText(ResourceIds.string.ws_wipe_fragment_title);
        // The target fragment is named by a fully qualified class name string, so renaming
        // WipeFragment requires updating it.
        targetFragmentName = "com.ixsarix.fragments.WipeFragment";
        clickable = true;
    }

    @Override
    public String[] getRequiredPermissions() {
        String[] permNeeded = null;
        // Without an attached activity this returns null, not an empty array.
        if (getActivity() == null)
            return null;
        // A HashSet merges keys that map to the same permission, and the resulting array order is
        // unspecified.
        Set<String> permsList = new HashSet<String>();
        permsList.add(WipeFragment.permissionsByKey.get(WipeCommand.Keys.c));
        permsList.add(WipeFragment.permissionsByKey.get(WipeCommand.Keys.mc));
        if (CommonPhoneUtils.hasTelephonyHardware(getActivity())) {
            permsList.add(WipeFragment.permissionsByKey.get(WipeCommand.Keys.cl));
            permsList.add(WipeFragment.permissionsByKey.get(WipeCommand.Keys.d));
        }
        permNeeded = permsList.toArray(new String[]{});
        return permNeeded;
    }

    @Override
    public String getFeatureName() {
        return "Wipe";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Set the common background image.
        setBackgroundImage(ResourceIds.drawable.bg_entry_last);
    }
}
