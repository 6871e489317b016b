/*
 * Shows the first-run quick tour: a ViewPager of welcome pages chosen from the enabled features,
 * with a tab indicator, arrows to move between pages and a button that leaves the tour. onCreate
 * records that the tour was shown, builds the page list, then wires the pager, the FixedTabsView
 * indicator and the button. In right-to-left layouts the indicator is rotated and started at the
 * last index. For flex preinstalled devices the button appears only on the page that reads as
 * last. goToNextScreen sends a preinstalled but unregistered user to activation and everyone else
 * to the main menu. Back on a preinstalled build closes every activity and kills the process.
 */
package com.zenrivio.activation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvavo.csp.CSPUtility;
import com.intel.android.logging.LogFacade;
import com.zenrivio.activityplugins.PluginExempt;
import com.zenrivio.activitystack.ActivityStackManager;
import com.zenrivio.activitystack.ActivityStackTarget;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.junkfilou.FeatureGroup;
import com.zenrivio.junkfilou.JunkFilouApi;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.property.UserProperties;
import com.zenrivio.quicktour.extensions.FixedTabsView;
import com.zenrivio.quicktour.extensions.TabsAdapter;
import com.zenrivio.quicktour.pager.IndicatorTabFactory;
import com.zenrivio.quicktour.pager.QuickTourPagerAdapter;
import com.zenrivio.registration.storage.RegistrationStorage;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.ArrayList;
import java.util.Collections;

public class QuickTourActivity extends BaseActivity
    implements View.OnClickListener, PluginExempt {
    private static final String TAG = "QuickTourActivity";
    /**
     * Set once in onCreate from pageIds.size(). For example, if only the general, privacy and
     * security pages are enabled, this is 3.
     */
    private int pageCount = 0;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private TabsAdapter indicatorAdapter;
    private FixedTabsView tabsView;
    private Button goToMenuButton;
    /**
     * Layout ids of the tour pages in display order, with the general page first. setupPager
     * reverses this list in place for right-to-left layouts.
     */
    private ArrayList<Integer> pageIds = new ArrayList<Integer>();
    RegistrationStorage registrationStorage;
    ConfigManager configManager;
    Context appContext;
    /**
     * Both are read once in onCreate. Together they add the more-devices page and switch on the
     * last-page-only visibility of goToMenuButton.
     */
    private boolean isFlexDevice, isPreInstalled;

    public QuickTourActivity() {
        super(2147483631);
    }

    /**
     * Registered on tabsView, not directly on the pager. Only onPageSelected does any work.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageScrolled(int position, float offset, int offSetInPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (LogFacade.isLoggable(TAG, 3))
                LogFacade.debug(TAG, "Selected Page = " + position);
            if (isFlexDevice && isPreInstalled && goToMenuButton != null)
                updateArrowVisibility(position);
        }
    };

    /**
     * Builds the QuickTourPagerAdapter from the page list and selects the starting page. Any
     * exception during setup is logged and swallowed, so onCreate carries on.
     */
    private void setupPager(int pageCount, int indicatorColor, int dividerColor,
        ArrayList<Integer> pageIds) {
        try {
            viewPager = (ViewPager) findViewById(ResourceIds.id.pager);
            pagerAdapter = new QuickTourPagerAdapter(this, pageCount, indicatorColor, dividerColor,
                pageIds);
            viewPager.setAdapter(pagerAdapter);
            // In right-to-left layouts the list is reversed after the adapter is built, and the
            // pager is asked for index pageCount. Otherwise it starts at page 0.
            if (CommonPhoneUtils.isRightToLeft(this)) {
                Collections.reverse(pageIds);
                viewPager.setCurrentItem(pageCount);
            } else {
                viewPager.setCurrentItem(0);
            }
            viewPager.setPageMargin(1);
            // Keeps one page on each side of the current page alive.
            viewPager.setOffscreenPageLimit(1);

        } catch (Exception e) {
            LogFacade.info(TAG, "", e);
        }
    }

    /**
     * The button shows only on the page that reads as last: index 0 in right-to-left layouts,
     * getCount()-1 otherwise. With 4 pages left to right, only position 3 shows it. INVISIBLE
     * keeps the button's space in the layout.
     */
    private void updateArrowVisibility(int position) {
        if (CommonPhoneUtils.isRightToLeft(this)) {
            if (position == 0)
                goToMenuButton.setVisibility(View.VISIBLE);
            else
                goToMenuButton.setVisibility(View.INVISIBLE);
        } else {
            if (position == (pagerAdapter.getCount() - 1))
                goToMenuButton.setVisibility(View.VISIBLE);
            else
                goToMenuButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Closes every tracked activity, then kills this process, so nothing after this call runs.
     */
    private void exitApp() {
        ActivityStackManager actStackMgr = new ActivityStackManager(this);
        actStackMgr.finishActivities(ActivityStackTarget.ALL);
        Process.killProcess(Process.myPid());
    }

    public void goToNextScreen() {

        // The registered flag is read once and used both for the CDC step and for choosing the
        // next screen.
        boolean isAlreadyRegistered = UserProperties.getBoolean(this,
            "user_registered");
        if (isAlreadyRegistered) {
            boolean isCdcDrawerEnabled = ConfigManager.getInstance(this)
                .getBooleanConfig(ConfigManager.Configuration.IS_CDC_DRAWER_ENABLED);
            LogFacade.info(TAG,
                "For CDCInitialize: Is the drawer enabled? " + isCdcDrawerEnabled);
            // CDC initialization runs only for registered users with the drawer config flag on. It
            // happens before the next screen is started.
            if (isCdcDrawerEnabled) {
                LogFacade.info(TAG, "Calling CDCInitialize.");
                CSPUtility.invokeCDCInitialize(this);
            }
        }

        // A preinstalled, not yet registered user goes to activation. The activation-launched flag
        // is set, and the permission-guide screen is started with the web-activation intent as its
        // "intent" extra.
        if (RegistrationStorage.getInstance(this).isPreInstalled() && !isAlreadyRegistered) {

            registrationStorage.setActivationLaunched(true);

            Intent regIntent = new Intent(QuaveVexIntents.ACTIVATE_ON_WEB.toString());
            regIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Intent activationIntent = IntentFactory
                .create(this, "mcafee.intent.action.reg_permission_guide");
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target if one is in the
            // back stack. FORWARD_RESULT makes the started screen reply to whoever started this
            // activity.
            activationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            activationIntent.putExtra("intent", regIntent);
            startActivity(activationIntent);
        } else {
            Intent i = QuaveVexIntents.SHOW_MAIN_MENU.createIntent(getApplicationContext());
            startActivity(i);
        }

        // The tour finishes after handing off, in either branch.
        finish();
    }

    @Override
    public void onClick(View v) {
        // The arrows move one page with smooth scrolling. ViewPager clamps an index past either
        // end, so clicking on the first or last page stays in range.
        int currentItem = viewPager.getCurrentItem();
        if (v.getId() == ResourceIds.id.ButtonGoToMainMenu) {
            goToNextScreen();
        } else if (v.getId() == ResourceIds.id.RtArrowImg) {
            viewPager.setCurrentItem((currentItem + 1), true);
        } else if (v.getId() == ResourceIds.id.LtArrowImg) {
            viewPager.setCurrentItem((currentItem - 1), true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marked as shown before anything else in setup.
        RegistrationStorage.getInstance(this).setQuickTourShown(true);
        isFlexDevice = ConfigManager.getInstance(this).isFlex();
        isPreInstalled = RegistrationStorage.getInstance(this).isPreInstalled();
        if (LogFacade.isLoggable(TAG, 3))
            LogFacade.debug(TAG, "IsFlex = " + isFlexDevice + " isPreInstalled = "
                + isPreInstalled);
        JunkFilouApi junkFilouApi = new JunkFilouDelegate(getApplicationContext());
        registrationStorage = RegistrationStorage.getInstance(this);
        appContext = getApplicationContext();
        configManager = ConfigManager.getInstance(appContext);

        // Page order is fixed here: general, more devices (flex and preinstalled only), privacy,
        // performance, missing device, safe browsing, security. Each optional page depends on its
        // own feature check.
        pageIds.add(ResourceIds.layout.welcome_quicktour_general);

        if (isFlexDevice && isPreInstalled) {
            pageIds.add(ResourceIds.layout.welcome_quicktour_more_devices);
        }

        if (junkFilouApi.isFeatureEnabled(getResources().getString(ResourceIds.string.feature_aa)))
            pageIds.add(ResourceIds.layout.welcome_quicktour_privacy);

        // The performance page depends on a whole feature group being enabled, not on a single
        // feature.
        FeatureGroup featureGroup = new FeatureGroup(this, getString(ResourceIds.string.feature_so));
        if (featureGroup.isEnabled())
            pageIds.add(ResourceIds.layout.welcome_quicktour_performance);

        // One missing-device page is added if any of the three features is enabled, never more
        // than one.
        if (junkFilouApi.isFeatureEnabled(getResources().getString(ResourceIds.string.feature_lock))
            || junkFilouApi.isFeatureEnabled(getResources().getString(ResourceIds.string.feature_track))
            || junkFilouApi.isFeatureEnabled(getResources().getString(ResourceIds.string.feature_wipe))) {
            pageIds.add(ResourceIds.layout.welcome_quicktour_missing_device);
        }

        if (junkFilouApi.isFeatureEnabled(getResources().getString(ResourceIds.string.feature_sa)))
            pageIds.add(ResourceIds.layout.welcome_quicktour_safe_browsing);

        if (junkFilouApi.isFeatureEnabled(getResources().getString(ResourceIds.string.feature_vsm)))
            pageIds.add(ResourceIds.layout.welcome_quicktour_security);

        // Read after all pages are added. The pager, the indicator and the arrow logic all use
        // this count.
        pageCount = pageIds.size();

        // The layout is inflated only now. The pager setup and the view lookups below need it.
        setContentView(ResourceIds.layout.quicktour_welcome_screen);

        RelativeLayout rLayout = (RelativeLayout) findViewById(ResourceIds.id.RltveLayout);
        ImageView RtarrowImage, LtarrowImage;

        // Without the arrow container, both arrows stay null and are passed to IndicatorTabFactory
        // as null.
        if (rLayout != null) {
            RtarrowImage = (ImageView) rLayout.findViewById(ResourceIds.id.RtArrowImg);
            LtarrowImage = (ImageView) rLayout.findViewById(ResourceIds.id.LtArrowImg);
            RtarrowImage.setOnClickListener(this);
            LtarrowImage.setOnClickListener(this);

        } else {
            RtarrowImage = null;
            LtarrowImage = null;
        }

        setupPager(pageCount, Color.WHITE, Color.BLACK, pageIds);
        tabsView = (FixedTabsView) findViewById(ResourceIds.id.fixed_icon_tabs);
        indicatorAdapter = new IndicatorTabFactory(this, pageCount, LtarrowImage,
            RtarrowImage);

        // In right-to-left layouts the indicator starts at the last index and is rotated 180
        // degrees, so its tabs run right to left. With 5 pages it starts at index 4.
        if (CommonPhoneUtils.isRightToLeft(this)) {
            tabsView.setAdapter(indicatorAdapter, pageCount - 1);
            tabsView.setViewPager(viewPager, pageCount - 1);
            tabsView.setRotation(180);
        } else {
            tabsView.setAdapter(indicatorAdapter, 0);
            tabsView.setViewPager(viewPager, 0);
        }

        // The page listener goes on tabsView, which was bound to the pager just above.
        tabsView.setOnPageChangeListener(pageChangeListener);
        goToMenuButton = (Button) findViewById(ResourceIds.id.ButtonGoToMainMenu);
        boolean isAlreadyRegistered = UserProperties.getBoolean(this,
            "user_registered");
        if (goToMenuButton != null) {
            // Only preinstalled, unregistered users see the activate-now label. This matches the
            // activation branch in goToNextScreen.
            if (isPreInstalled && !isAlreadyRegistered) {
                goToMenuButton.setText(ResourceIds.string.ws_oem_activation_activate_now);
            }
            goToMenuButton.setOnClickListener(this);
        }
        // Sets the button's visibility for the starting index: pageCount-1 in right-to-left
        // layouts, 0 otherwise.
        if (isFlexDevice && isPreInstalled) {
            if (CommonPhoneUtils.isRightToLeft(this)) {
                updateArrowVisibility(pageCount - 1);
            } else {
                updateArrowVisibility(0);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // On preinstalled builds, Back ends the app completely instead of returning. Other keys,
        // and Back on other builds, go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK
            && RegistrationStorage.getInstance(this).isPreInstalled()) {
            finish();
            exitApp();
            handled = true;
        } else
            handled = super.onKeyDown(keyCode, event);

        return handled;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int subType = new JunkFilouDelegate(this).getSubscriptionType2();
        // Only subscription type 0 swaps the image, and only when that view exists and is an
        // ImageButton.
        if (subType == 0) {
            // Use the white app icon on the action bar home button
            View batteryActionBar = findViewById(ResourceIds.id.actionbar_home);
            if (null != batteryActionBar && batteryActionBar instanceof ImageButton) {
                ((ImageButton) batteryActionBar)
                    .setImageResource(ResourceIds.drawable.action_bar_app_icon_white);
            }
        }
    }

}
