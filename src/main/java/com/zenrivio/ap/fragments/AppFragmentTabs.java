/*
 * Hosts two tabs, risky apps and all apps, and keeps the risky tab's title showing the risky app
 * count. On first display it picks the risky tab when any risky app exists and the all-apps tab
 * otherwise, and each later switch to a different tab sends a screen report. While resumed, and
 * only if the feature is enabled, it listens for privacy status changes; bit 2 of the flag
 * triggers a title refresh. It also links a newly bound tab fragment to the previously shown one
 * when their types allow.
 */
package com.zenrivio.ap.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.intel.android.logging.LogFacade;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.fragment.FragmentEvent;
import com.zenrivio.fragment.toolkit.TabFragment;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;

import java.util.List;

public class AppFragmentTabs extends TabFragment implements TabHost.OnTabChangeListener, AppPrivacyManager.StatusListener {

    /**
     * Screen report for the all-apps list, marked as user-initiated. It is built from the
     * activity's application context and sent only when the sink is available.
     */
    private void reportAllListScreen(final Context context){
        ReportSink manager = new ReportManagerDelegate(getActivity().getApplicationContext());
        if(manager.isAvailable3()){
            final Report report = ReportBuilder.createReport("screen");
            report.putField("screen", "Privacy - Data Exposure - All");
            report.putField("feature", "Privacy");
            report.putField("userInitiated", "true");
            manager.report2(report);
            LogFacade.debug("REPORT", "reportScreenPrivacyAllListReport");
        }
    }
    
    /**
     * Same as reportAllListScreen, but for the alerts list.
     */
    private void reportAlertListScreen(final Context context){
        ReportSink manager = new ReportManagerDelegate(getActivity().getApplicationContext());
        if(manager.isAvailable3()) {
            final Report report = ReportBuilder.createReport("screen");
            report.putField("screen", "Privacy - Data Exposure - Alerts");
            report.putField("feature", "Privacy");
            report.putField("userInitiated", "true");
            manager.report2(report);
            LogFacade.debug("REPORT", "reportScreenPrivacyAlertListReport");
        }
    }
    
    /**
     * Sets the title of the tab at position 0 to its label plus the risky count, so a count of 3
     * gives "label (3)". The indicator view is inflated on first use against the tabs container
     * without being attached to it.
     */
    private void refreshTabTitles() {
        Activity activity = getActivity();
        if (activity != null)
            for (TabInfo tabInfo : tabs) {
                if (tabInfo.position == 0) {
                    if (tabInfo.indicatorView == null) {
                        tabInfo.indicatorView = ((LayoutInflater) activity
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                ResourceIds.layout.tab_indicator, (ViewGroup) getView().findViewById(
                                        android.R.id.tabs),
                                false);
                    }
                    // Init first Tab to alert.
                    tabInfo.titleView = (TextView) tabInfo.indicatorView
                            .findViewById(ResourceIds.id.title);
                    int count = AppPrivacyManager.getInstance(activity).getRiskyAppCount2();
                    tabInfo.titleView.setText(activity
                            .getString(tabInfo.titleResId) + " (" + count + ")");
                }
            }
    }
    @Override
    protected void initTabs() {
        super.initTabs();
        // The tags are compared as literals in isCurrentTabLoading and onTabChanged, so all three
        // places must stay in step. Position 0 is the tab that refreshTabTitles updates.
        tabs = new TabInfo[] {
                new TabInfo(0, "RiskyAppTab", ResourceIds.string.ap_tab_risky_app,
                        ResourceIds.id.tab_risky_app),
                new TabInfo(1, "AllAppTab", ResourceIds.string.ap_tab_all_app,
                        ResourceIds.id.tab_all_app) };
    }
    @Override
    protected void setLayoutResource(Context context) {
        super.setLayoutResource(context);
        layoutResId = ResourceIds.layout.ap_app_fragment_tabs;
    }

    @Override
    public void onAppsAdded(List<String> pkgs) {
    }

    @Override
    protected void onNoCurrentTab(Context context) {
        super.onNoCurrentTab(context);
        // Defaults to index 1, the all-apps tab. A risky count above 0 switches to index 0 and
        // reports the alerts screen instead.
        int selected = 1;
        if (AppPrivacyManager.getInstance(context).getRiskyAppCount2() > 0) {
            selected = 0;
            reportAlertListScreen(context);
        } else {
            reportAllListScreen(context);
        }
        currentTag = tabs[selected].tag;
    }

    @Override
    public void onAppsRemoved(List<String> pkgs) {
    }

    public boolean isCurrentTabLoading() {
        // Reads the static loading flag of the list fragment that matches the current tag; any
        // other tag counts as not loading.
        return currentTag.equals("RiskyAppTab") ? RiskyAppListFragment
                .isLoading() : currentTag.equals("AllAppTab") ? AllAppListFragment
                        .isLoading() : false;
    }
    
    @Override
    protected void bindTabFragment(FragmentEvent tab) {
        super.bindTabFragment(tab);
        // Gives the newly bound tab a link back to the previously shown one. This happens only
        // when the previous fragment is a LinkedTab.Listener and the new one is a LinkedTab;
        // otherwise nothing is linked.
        FragmentEvent prev = getPreviousTab();
        if(null != prev && 
                prev.getFragment() instanceof LinkedTab.Listener &&
                null != tab && tab.getFragment() instanceof LinkedTab){
            ((LinkedTab)(tab.getFragment())).setLinkListener((LinkedTab.Listener)prev.getFragment());
        }
    }

    @Override
    public void onRiskyCountChanged(int flag) {
        // Only flags with bit 2 set refresh the titles. The refresh is posted to the UI thread
        // because it inflates and updates views.
        if ((flag & 2) != 0) {
            Activity activity = getActivity();
            if (activity != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshTabTitles();
                    }
                });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered even when onResume skipped registration because the feature was off.
        AppPrivacyManager.getInstance(getActivity()).unregisterStatusListener(
                this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppPrivacyManager.isFeatureEnabled(getActivity()))
            AppPrivacyManager.getInstance(getActivity())
                    .registerStatusListener(this);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Captures the tag before super updates this.currentTag, so a report is sent only when the
        // selection actually moved to another tab.
        String currentTag = this.currentTag;
        super.onTabChanged(tabId);
        if(!currentTag.equals(this.currentTag)){
            if("RiskyAppTab".equals(this.currentTag)){
                reportAlertListScreen(getContext());
            }else if("AllAppTab".equals(this.currentTag)){
                reportAllListScreen(getContext());
            }
        }
    }
}
