/*
 * Manages a login menu item. Each options-menu prepare caches the item, clears the request guard
 * and updates the item's label and visibility from the registration flag and the
 * forced-registration config. A tap opens the payment info screen for registered users and phone
 * activation otherwise. loginRequested blocks repeated starts until the next menu prepare or
 * resume.
 */
package com.ixsarix.fragments;

import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.property.UserProperties;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.QuaveVexIntents;

public class LogInActionBarFragment extends MenuFragment {
    private MenuItem loginMenuItem = null;
    private boolean loginRequested = false;

    /**
     * Hidden when registration is forced. Registered users see the payment subscription label, but
     * below API 13 the item is hidden instead. Unregistered users see the login label.
     */
    private void updateLoginMenuItem(){
        final FragmentActivity activity = getActivity();
        if(activity == null || loginMenuItem == null){
            return;
        }
        final ConfigManager cm = ConfigManager.getInstance(activity);
        final boolean registrationForced = cm.getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION);

        loginMenuItem.setVisible(!registrationForced);
        boolean isRegistered = UserProperties.getBoolean(activity, "user_registered");
        if(isRegistered) {
            //if the registration process is already done, changing the menu label
            //to the payment subscription info
            if(Build.VERSION.SDK_INT < 13)
            {
                loginMenuItem.setVisible(false);
            }
            else
                loginMenuItem.setTitle(R.string.ws_payment_sub_info);
        } else {
            loginMenuItem.setTitle(R.string.main_menu_login);
        }
    }

    @Override
    public boolean onAction() {
        boolean ret = false;
        onActionStarted();
        // The guard is set before any start, so a second tap does nothing, even when the activity
        // was null and nothing started.
        if(!loginRequested){
            loginRequested = true;
            final FragmentActivity activity = getActivity();
            if(activity != null){
                boolean isRegistered = UserProperties.getBoolean(activity, "user_registered");
                if(isRegistered){
                    ret = startAction(QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.toString());
                } else {
                    ret = startAction(QuaveVexIntents.ACTIVATE_PHONE.toString());
                }
            }
        }
        return ret;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
        loginMenuItem = menu.findItem(menuItemId);
        // Clearing the guard here and in onResume re-arms the item after each menu prepare or
        // return to the screen.
        loginRequested = false;
        updateLoginMenuItem();
    }

    @Override
    public void onResume(){
        super.onResume();
        loginRequested = false;
    }
}
