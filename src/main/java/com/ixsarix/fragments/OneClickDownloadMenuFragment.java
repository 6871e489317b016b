/*
 * Adds a one-click download item to the options menu, placed 300 after the settings order, with
 * that order also used as its item id. Each time the menu is prepared, the item is looked up and
 * its visibility is recomputed from registration, config flags and subscription data. Tapping it
 * either launches the uptrade flow and sends the header-menu report, or falls back to the base
 * menu action.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.intel.android.logging.LogFacade;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.report.Report;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.property.UserProperties;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.PhoneUtils;

public class OneClickDownloadMenuFragment extends MenuFragment {

    private MenuItem oneClickMenuItem = null;

    @Override
    protected void initialize(Context context) {
        super.initialize(context);
        menuTitle = context.getText(ResourceIds.string.one_click_menu_text);
        // Example: a settings order of 100 gives order and id 400, which onPrepareOptionsMenu then
        // uses to find the item.
        menuOrder = context.getResources().getInteger(ResourceIds.integer.menu_settings) + 300;
        menuItemId = menuOrder;
        menuIcon = ResourceIds.drawable.ws_one_click;
        Bundle bundle = new Bundle();
        // Stored as menuExtras for the base class.
        bundle.putInt("mcafee.intent.action.ixsarix.oneclickdownload_extra_trigger", 2);
        menuExtras = bundle;
    }

    @Override
    protected boolean fillReport(Report report) {
        // Analytics fields describing a tap on this header context-menu item.
        report.put("event", "application_header_context_menu");
        report.put("feature", "General");
        report.put("category", "Application");
        report.put("action", "Header - Context Menu");
        report.put("interactive", "true");
        report.put("userInitiated", "true");
        report.put("label", "One click download");
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Null if the item is not in this menu, in which case updateMenuVisibility does nothing.
        oneClickMenuItem = menu.findItem(menuItemId);
        updateMenuVisibility();
    }

    private void updateMenuVisibility() {
        if (oneClickMenuItem != null) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JunkFilouDelegate junkFilouDelegate = new JunkFilouDelegate(getActivity());
                        // Milliseconds until subscription expiry; positive while the expiry time
                        // is still ahead.
                        long expiredGap = junkFilouDelegate.getSubscriptionExpiryTime2()
                                - System.currentTimeMillis();
                        boolean isRegistered =  UserProperties.getBoolean4(activity, "user_registered");
                        boolean isOneClickDowNloadEnabled = ConfigManager.getInstance(activity).getBooleanConfig(ConfigManager.Configuration.ONECLICK_DOWNLOAD_ENABLED);
                        boolean isUpTradeEnabled = ConfigManager.getInstance(activity).getBooleanConfig(ConfigManager.Configuration.UPTRADE_SUPPORTED);
                        boolean isUpTradeDuringActiveSubscription = ConfigManager.getInstance(activity).getBooleanConfig(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION);
                        if (LogFacade.isLoggable("OneClickDownloadMenuFragment", 3)) {
                            LogFacade.debug("OneClickDownloadMenuFragment", "the config is + "+ isOneClickDowNloadEnabled);
                            LogFacade.debug("OneClickDownloadMenuFragment", "the expired time from now is + "+expiredGap);
                        }
                        // Visible only for registered users, and then only when one-click is
                        // enabled with expiry still ahead, or uptrade is supported with
                        // subscription type 2, or uptrade during an active subscription is
                        // enabled. Example: registered, one-click on, expiry a day ahead is
                        // visible; unregistered is always hidden.
                        oneClickMenuItem.setVisible(isRegistered && ((isOneClickDowNloadEnabled && expiredGap > 0)||(isUpTradeEnabled && junkFilouDelegate.getSubscriptionType2() == 2) || isUpTradeDuringActiveSubscription));
                    }
                });
            }
        }
    }
    
    @Override
    public boolean performAction() {
        JunkFilouDelegate junkFilouDelegate = new JunkFilouDelegate(getActivity());
        boolean returnValue = false;
        // Same uptrade test as the visibility rule but without the registration check; when it
        // holds, the uptrade screen opens and the report is sent here.
        if ( (ConfigManager.getInstance(getActivity()).getBooleanConfig(ConfigManager.Configuration.UPTRADE_SUPPORTED) 
                && junkFilouDelegate.getSubscriptionType2() == 2)
                || ConfigManager.getInstance(getActivity()).getBooleanConfig(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION)) {
            
            PhoneUtils.launchUptrade(getActivity());
            
            sendReport();
            
            returnValue = true;
        } else {
            returnValue = super.performAction();
        }
        
        return returnValue;
    }
    
    
}
