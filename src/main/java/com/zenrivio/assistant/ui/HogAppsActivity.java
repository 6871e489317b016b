/*
 * Hosts the battery hog apps page in the assistant screen layout and passes "Widget" as the page's
 * trigger source.
 */
package com.zenrivio.assistant.ui;

import android.os.Bundle;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.batteryadvisor.fragment.BOHogAppsPage;
import com.zenrivio.fragment.FragmentTransactionCompat;
import com.zenrivio.resources.R;

public class HogAppsActivity extends BaseActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent() != null) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.assistant_csf_screen);

            // The page is added only on first creation; after recreation the fragment manager
            // restores the page it already had.
            if (savedInstanceState == null) {
                BOHogAppsPage page = new BOHogAppsPage();
                Bundle args = new Bundle();
                args.putString(BOHogAppsPage.ARG_TRIGGER_SOURCE, "Widget");
                page.setArguments(args);

                FragmentTransactionCompat ft = getFragmentManagerCompat().beginTransaction();
                ft.add(R.id.subPane, page);
                ft.commit();
            }
        }
    }
}
