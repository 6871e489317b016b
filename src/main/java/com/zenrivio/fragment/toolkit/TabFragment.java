/*
 * Hosts a TabHost inside a nested fragment and tracks the selected tab by its tag. onCreateView
 * finds the host view. onActivityCreated restores the saved tag and calls setupTabs, which has the
 * subclass fill mTabs through initTabs, inflates indicator views, adds every tab and selects the
 * current one. onTabChanged records each switch, and onSaveInstanceState writes the tag under the
 * same key that onActivityCreated reads back, so the selection survives recreation.
 */
package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zenrivio.resources.ResourceIds;

public class TabFragment extends NestedFragment implements TabHost.OnTabChangeListener {
    /**
     * Filled by initTabs; setupTabs throws if it is still null or empty afterwards.
     */
    protected TabInfo[] mTabs;
    /**
     * Tag of the selected tab: null until it is restored, chosen by onNoCurrentTab, or set by
     * onTabChanged.
     */
    protected String mCurrentTab;
    protected TabHost mTabHost;
    protected int mTabLayoutRes = ResourceIds.layout.tab_indicator;

    /**
     * Initialize attributes of mTabs
     */
    protected void initTabs() {
    }

    /**
     * Inflates an indicator view with a title for each tab that has none yet
     * 
     * @param context
     *            Context
     */
    protected void inflateIndicators(Context context) {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (TabInfo info : mTabs) {
            // A tab whose subclass already supplied an indicator view keeps that view and gets no
            // title set here.
            if (info.indicatorView == null) {
                // Inflated with the tabs widget as layout parent but not attached (false), so the
                // TabHost attaches it when the tab is added.
                info.indicatorView = inflater.inflate(
                        ResourceIds.layout.tab_indicator,
                        (ViewGroup) getView().findViewById(android.R.id.tabs),
                        false);
                info.titleView = (TextView) info.indicatorView
                        .findViewById(ResourceIds.id.title);

                // titleResId is used as a string resource id for the title text.
                info.titleView.setText(info.titleResId);
            }
        }
    }

    /**
     * Setup mTabs widget, and initialize tab properties
     */
    protected void setupTabs() {
        FragmentActivity activity = getActivity();

        // Subclasses populate mTabs here, and this must happen before the check below.
        initTabs();

        if ((mTabs == null) || (mTabs.length == 0)) {
            throw new IllegalStateException(
                    "The attributes of tabs aren't initialized. mTabs = " + mTabs);
        }

        // Indicators must exist before addTab, which hands each one to its TabSpec.
        inflateIndicators(activity);

        mTabHost.setup();

        for (TabInfo tab : mTabs) {
            addTab(tab);
        }

        mTabHost.setOnTabChangedListener(this);

        // With no restored tag, the subclass may pick a default through onNoCurrentTab; if it
        // leaves mCurrentTab null, the host keeps its own initial selection.
        if (mCurrentTab == null) {
            onNoCurrentTab(activity);
        }
        if(mCurrentTab!=null)
        	mTabHost.setCurrentTabByTag(mCurrentTab);
    }

    /**
     * Builds a TabSpec keyed by the tab's tag, shown with its indicator view and switching to the
     * view whose id is contentId.
     */
    private void addTab(TabInfo info) {
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(info.tag)
                .setIndicator(info.indicatorView).setContent(info.contentId);
        mTabHost.addTab(tabSpec);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the tag stored by onSaveInstanceState; on a first start the field keeps its
        // current value.
        if (savedInstanceState != null)
            mCurrentTab = savedInstanceState
                    .getString("mfe:TabFragment:currentTab");

        // Tabs are set up here rather than in onCreateView because inflateIndicators needs
        // getView() and the activity.
        setupTabs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The view returned by the superclass must contain a view with id android.R.id.tabhost.
        mTabHost = (TabHost) v.findViewById(android.R.id.tabhost);
        if (mTabHost != null)
            mTabHost.setup();

        // On API level 11 and above, the divider between tabs becomes the tab_empty_divider
        // drawable.
        if (Build.VERSION.SDK_INT >= 11) {
            TabWidget tabWidget = mTabHost.getTabWidget();
            if (tabWidget != null) {
                tabWidget
                        .setDividerDrawable(ResourceIds.drawable.tab_empty_divider);
            }
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null tag is stored as null, and onActivityCreated then reads back null.
        if (outState != null)
            outState.putString("mfe:TabFragment:currentTab", mCurrentTab);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Keeps the tag in step, so the next save records the tab the user last selected.
        mCurrentTab = tabId;
    }

    /**
     * Hook that setupTabs calls when no tag was restored; a subclass can set mCurrentTab here to
     * choose the first tab. By default it does nothing.
     */
    protected void onNoCurrentTab(Context context) {
    }

    /**
     * Describes one tab: tag is its TabHost key, contentId the id of its content view and
     * titleResId its title; indicatorView and titleView are filled by inflateIndicators when left
     * null.
     */
    public static class TabInfo {
        public String tag;
        public int position;
        public int titleResId;
        public int contentId;
        public View indicatorView;
        public TextView titleView;

        public TabInfo(int position, String tag, int titleResId, int contentId) {
            this.position = position;
            this.tag = tag;
            this.titleResId = titleResId;
            this.contentId = contentId;
        }
    }
}
