/*
 * Floating details window for the risky apps reported by AppPrivacyManager, offering
 * uninstall-all, trust-all and a details action. It registers as a status listener on show and
 * unregisters on hide, so while it is shown, risky-count changes can open or close it. Button and
 * row actions are handed to NotableAppAdapter.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.floatingwindow.DetailsWindow;
import com.zenrivio.resources.ResourceIds;

import java.util.List;

public class NotableAppWindow extends DetailsWindow implements AppPrivacyManager.StatusListener {


    public NotableAppWindow(Context context) {
        this(context, null);
    }

    public NotableAppWindow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NotableAppWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initListAdapter() {
        Context context = getContext();
        if (context != null) {
            this.listAdapter = new NotableAppAdapter(context);
        }
    }

    @Override
    public void showView() {
        super.showView();
        // Buttons 0 and 1 get uninstall-all and trust-all labels; button 2 keeps the label set by
        // the base class.
        setButtonText(0, ResourceIds.string.assistant_uninstall_all);
        setButtonText(1, ResourceIds.string.assistant_trust_all);
        // Paired with the unregister call in hideView, so the manager only calls back while the
        // window is shown.
        AppPrivacyManager.getInstance(getContext()).registerStatusListener(this);
    }

    @Override
    public void hideView() {
        super.hideView();
        AppPrivacyManager.getInstance(getContext()).unregisterStatusListener(this);
    }

    @Override
    public void onAppsAdded(List<String> apps) {
    }

    @Override
    public void onAppsRemoved(List<String> apps) {
    }

    @Override
    public void onRiskyCountChanged(int count) {
        // Acts only when bit 0x20 of count is set. The window then opens if the manager still
        // reports any risky app and closes otherwise. Without that bit, the call does nothing.
        if ((count & 0x20) != 0)

            if (AppPrivacyManager.getInstance(getContext()).getRiskyAppCount() > 0)
                open();
            else
                close();
    }

    @Override
    public void onButtonClick(int btnId) {
        Context context = getContext();
        if (context == null)
            return;
        // The adapter is set only in initListAdapter when a context exists, hence the null check.
        NotableAppAdapter adapter = (NotableAppAdapter) listAdapter;
        if (adapter == null)
            return;
        switch (btnId) {
            case 0:
                adapter.uninstallAll();
                close();
                break;
            case 1:
                adapter.trustAll();
                close();
                break;
            case 2:
                // With exactly one app, button 2 shows that app's details directly. Otherwise it
                // opens the untrusted-app screen in a new task, clearing activities above it. The
                // window closes in both cases.
                if (adapter.getCount() == 1)
                    adapter.showAppDetails(0);
                else
                    context.startActivity(IntentFactory.createIntent(context, "mcafee.intent.action.aa.untrustedapp").
                            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                       | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
                                       | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                close();
                break;
        }
    }

    @Override
    public void onListChildClick(AdapterView<?> listView, View child, int position, long id, MotionEvent event) {
        View rmBtn = child.findViewById(ResourceIds.id.remove);
        NotableAppAdapter adapter = (NotableAppAdapter) listAdapter;

        // A touch on the remove icon uninstalls the tapped app; any other touch on the row opens
        // its details.
        if (isTouchInside(event, (ImageView) rmBtn))
            adapter.uninstallApp(position);
        else
            adapter.showAppDetails(position);
    }
}
