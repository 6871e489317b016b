/*
 * Activity that hosts SCMainFragment in the subPane container and passes the launching intent's
 * extras to it as arguments.
 */
package com.zenrivio.assistant.ui;

import android.os.Bundle;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.fragment.FragmentTransaction;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.sc.fragments.SCMainFragment;

public class SCMainActivity extends BaseActivity {

    public static final boolean FEATURE_MENUBAR = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent() != null) {
            super.onCreate(savedInstanceState);
            setContentView(ResourceIds.layout.assistant_sc_screen);

            SCMainFragment fragment = null;

            // The fragment is added only when there is no saved state, so a recreated activity
            // does not add a second copy.
            if (savedInstanceState == null) {
                fragment = new SCMainFragment();
                fragment.setArguments(getIntent().getExtras());
                FragmentTransaction trans = getFragmentManagerCompat().beginTransaction();
                trans.add(ResourceIds.id.subPane,
                        fragment);
                trans.commit();
            }
        }
    }
}
