package com.zenrivio.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

/**
 * Settings screen: its entry fragments open sub-panes on the back stack and tell it when they
 * are hidden, so the header (the title) shows the breadcrumb title of the top back-stack entry, or
 * the screen's own title when there is none.
 */
public class SettingsActivity extends BaseActivity {
    private CharSequence screenTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenTitle = getTitle();
    }

    public void onSubPaneHidden() {
        refreshHeader();
    }

    public void refreshHeader() {
        CharSequence title = null;
        FragmentManager manager = getSupportFragmentManager();
        int count = manager.getBackStackEntryCount();
        if (count > 0) {
            title = manager.getBackStackEntryAt(count - 1).getBreadCrumbTitle();
        }
        setTitle(title != null ? title : screenTitle);
    }
}
