/*
 * Shows the privacy details of one installed app: a risk caption, sorted reputation descriptions,
 * risky libraries and up to three action buttons. Each onResume first checks that the package
 * still exists. If it does, loadDetails fetches risky libraries and any cached reputation on a
 * low-priority thread and posts the results back to the UI thread, where ReputationUpdater
 * rebuilds appData and bindDetails redraws the screen. Between onAttach and onDetach the fragment
 * listens to AppPrivacyCallback: new reputations for the same package redraw the screen, and a
 * change to that package closes the pane, or defers the close through pendingRefresh until the
 * fragment is resumed. Button taps send report events and then either launch the system
 * uninstaller or keep the app.
 */
package com.zenrivio.ap.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.intel.android.logging.LogFacade;
import com.zenrivio.AppPrivacy.listener.ScanResultListener;
import com.zenrivio.AppPrivacy.manager.AppPrivacyCallback;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.data.AppUIhelper;
import com.zenrivio.ap.data.AppUIhelper.AppStatus;
import com.zenrivio.ap.data.AppUIhelper.OutParams;
import com.zenrivio.ap.data.AppUiUtils;
import com.zenrivio.ap.data.DeletedAppReporter;
import com.zenrivio.ap.data.NotableAppSharePrompt;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.ap.managers.AppPrivacyPrefs;
import com.zenrivio.cloudscan.scan.ReputationDesc;
import com.zenrivio.cloudscan.scan.PrivacyReputation;
import com.zenrivio.cloudscan.scan.RiskyLibrary;
import com.zenrivio.fragment.PaneHost;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportManagerIf;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.riskrating.RiskLevel;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppDetailsFragment extends SubPaneFragment implements
        View.OnClickListener, ScanResultListener {

    /**
     * Created on the first onCreateDialog call and reused afterwards; onPrepareDialog passes its
     * computed flags to this same instance.
     */
    private AppDetailsDialogHelper dialogHelper;
    /**
     * Rebuilt by every bindData call from the current appData, so onPrepareDialog and the binders
     * always read the latest values; it is also written to and read from the saved-instance
     * bundle.
     */
    private OutParams outParams;
    /**
     * Created once in onViewCreated. It records the package before uninstall and handles the
     * result for request code 3; its state goes through the saved-instance bundle.
     */
    private DeletedAppReporter clickTracker;
    /**
     * True from the start of loadDetails until the risky-library fetch has been posted back;
     * bindCaption shows the progress spinner only while it is set.
     */
    private boolean loading = false;
    private Button keepButton = null;
    private Button removeButton = null;
    private Button okButton = null;
    /**
     * Package every lookup, listener filter and intent is keyed on. It comes from the argument
     * AppData on a fresh start, or from the bundle, where a missing value becomes an empty string.
     */
    private String pkgName = null;
    /**
     * Starts as the AppData passed in the arguments; ReputationUpdater replaces it with an object
     * built from the reputation result.
     */
    private AppData appData = null;
    /**
     * Stays null until the background fetch returns; bindAdLibs hides the library panel while it
     * is null or empty.
     */
    private List<RiskyLibrary> adLibs = null;
    /**
     * Set when the package is found gone while the fragment cannot navigate; the next onResume
     * closes the pane and clears the flag.
     */
    private boolean pendingRefresh = false;

    private DescriptionBuilder descBuilder = new DescriptionBuilder();
    /**
     * Leaves the screen through goBack; the callers run it only while the fragment is resumed and
     * otherwise set pendingRefresh.
     */
    private final Runnable refreshRunnable2 = new Runnable() {
        @Override
        public void run() {
            goBack();
        }
    };

    /**
     * Keys are upper-case group names and values are icon drawables; a group without an entry gets
     * no icon.
     */
    private static Map<String, Integer> groupLabels = new HashMap<String, Integer>();

    static {
        groupLabels.put("ACCOUNTS", ResourceIds.drawable.ap_group_account);
        groupLabels.put("BOOKMARKS", ResourceIds.drawable.ap_group_bookmarks);
        groupLabels.put("CALENDAR", ResourceIds.drawable.ap_group_calendar);
        groupLabels.put("CONTACTS", ResourceIds.drawable.ap_group_contacts);
        groupLabels.put("DEVICE", ResourceIds.drawable.ap_group_device);
        groupLabels.put("APPS", ResourceIds.drawable.ap_group_apps);
        groupLabels.put("LOCATION", ResourceIds.drawable.ap_group_location);
        groupLabels.put("MESSAGING", ResourceIds.drawable.ap_group_messaging);
        groupLabels.put("STORAGE", ResourceIds.drawable.ap_group_storage);
        groupLabels.put("AUDIO", ResourceIds.drawable.ap_group_audio);
    }

    /**
     * Applies a reputation result on the UI thread. The creator fills reputation and trusted
     * before posting it. A null reputation only triggers the installed check, while a reputation
     * for the shown package replaces appData and adLibs and redraws the screen.
     */
    private class ReputationUpdater implements Runnable {

        @Override
        public void run() {
            // A detached fragment has no activity, so the whole update is skipped.
            Activity context = getActivity();
            if (context != null) {
                if (reputation == null) {
                    if (!isAppInstalled(pkgName)) {
                        // If the app was removed before the UI was updated, let us exit.
                        if (isResumed()) {
                            refreshRunnable2.run();
                        } else {
                            pendingRefresh = true;
                        }
                    }
                } else {
                    // Results for a package other than the one on screen are ignored, so a late
                    // answer for an earlier package cannot overwrite the view.
                    if (TextUtils.equals(reputation.pkgName, pkgName)
                            && pkgName != null) {
                        AppData data = new AppData();
                        data.pkgName = reputation.pkgName;
                        // The name stays null here because bindDetails reads the label from
                        // PackageManager instead.
                        data.appName = null;
                        data.appCategoryRating = reputation.categoryRating;
                        data.appRating = reputation.rating;
                        data.notableDesc = reputation.summary;
                        // The server fields are compared with 1: notable == 1 flags the app,
                        // status == 1 marks it as a system app and reputation == 1 whitelists it.
                        data.isNotable = (reputation.notable == 1);
                        data.isTrusted = (data.isNotable ? trusted : false);
                        data.hasCategory = reputation.hasCategory();
                        data.isSystemApp = (reputation.status == 1);
                        data.isWhiteListApp = (reputation.reputation == 1);
                        data.descList = reputation.descriptions;

                        // System and whitelisted apps are never shown as notable, whatever the
                        // server flag says.
                        if (data.isSystemApp || data.isWhiteListApp) {
                            data.isNotable = false;
                        }
                        data.appCategory = reputation.category;
                        // Without a category a localized placeholder is stored, although
                        // bindCaption hides the category row whenever hasCategory is false.
                        if (!data.hasCategory) {
                            data.appCategory = context
                                    .getString(ResourceIds.string.ap_category_unknown);
                        }

                        data.isTrusted = trusted;
                        appData = data;
                        // The reputation's library list replaces the one from the background
                        // fetch, and the full redraw below shows it.
                        adLibs = reputation.riskyLibs;
                        bindDetails(getView());
                    }
                }
            }
        }

        /**
         * Filled in by the creator before the updater is run or posted.
         */
        public PrivacyReputation reputation;
        public boolean trusted;
    }

    /**
     * Turns reputation descriptions into display items with text, an optional group icon and a
     * text colour.
     */
    private class DescriptionBuilder {

        public List<DescriptionItem> buildDescriptions(
                List<ReputationDesc> descList) {
            List<DescriptionItem> list = new ArrayList<AppDetailsFragment.DescriptionItem>();
            if (descList != null) {
                // Sorts the passed list in place, highest rating first; ratings 1, 3, 2 come out
                // as 3, 2, 1. That reorders the caller's list, which is appData.descList.
                Collections.sort(descList, new Comparator<ReputationDesc>() {

                    @Override
                    public int compare(ReputationDesc lhs,
                            ReputationDesc rhs) {
                        return rhs.rating - lhs.rating;
                    }

                });

                for (ReputationDesc descObject : descList) {
                    DescriptionItem desc = new DescriptionItem();
                    // Null entries produce no item, so the returned list can be shorter than the
                    // input.
                    if (descObject != null) {
                        desc.text = descObject.desc;
                        // -1 marks "no icon"; addDescriptionItem checks for it before setting a
                        // drawable.
                        desc.iconRes = -1;
                        if (descObject.group != null) {
                            Integer iconRes = groupLabels
                                    .get(descObject.group
                                            .toUpperCase(Locale.US));
                            if (iconRes != null) {
                                desc.iconRes = iconRes;
                            }
                        }
                        // Every item gets drawable level 0; addDescriptionItem applies it to the
                        // icon.
                        desc.level = 0;
                        int resId = ResourceIds.color.text_black;
                        // Without an activity the colour stays 0, which is fully transparent.
                        Activity context = getActivity();
                        if (context != null) {
                            desc.textColor = context.getResources().getColor(
                                    resId);
                        }
                        list.add(desc);
                    }
                }
            }
            return list;
        }
    }

    /**
     * Called from onResume. It marks the screen as loading, shows the content area with the
     * spinner, and then fetches data on a worker thread named "AppDetails-UpdateUI".
     */
    protected void loadDetails() {
        final Activity activity = getActivity();
        loading = true;
        showContent();
        bindDetails(getView()); // Show progress spinner
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The activity was captured before the thread started; if it was already null, no
                // fetch or post happens.
                if (activity != null) {
                    // A blocking lookup, which is why it runs off the UI thread.
                    final List<RiskyLibrary> adLibs = AppPrivacyCallback.getInstance(activity)
                            .getRiskyLibraries(pkgName);
                    // The two posts are queued in order, so the library result is bound first and
                    // the reputation update runs after it and may replace adLibs.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            loading = false;
                            AppDetailsFragment.this.adLibs = adLibs;
                            bindDetails(getView());
                        }
                    });

                    ReputationUpdater updater = new ReputationUpdater();
                    updater.trusted = AppPrivacyManager.getInstance(activity)
                            .isAppTrusted(pkgName);
                    updater.reputation = AppPrivacyCallback.getInstance(activity)
                            .getReputation(pkgName);
                    activity.runOnUiThread(updater);
                }
                // Asks for a fresh reputation; its answer arrives later through onResultsChanged
                // rather than through this thread.
                AppPrivacyCallback.getInstance(activity).requestReputation(pkgName);
            }
        }, "AppDetails-UpdateUI");
        // Minimum priority keeps this fetch from competing with UI work.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Redraws the whole screen from appData and adLibs, then sets the label, icon and version from
     * PackageManager. A null view, before the view exists or after it is gone, does nothing.
     */
    protected void bindDetails(View view) {
        if (view != null) {
            bindData(view, appData);
            Context context = getActivity();
            PackageManager pm = context.getPackageManager();
            TextView appNameView = (TextView) view.findViewById(ResourceIds.id.app_name);
            // The label, icon and version are set only when the layout has an app name view.
            if (appNameView != null) {
                String appName = AppUiUtils.getAppLabel(pm, pkgName).toString();
                appNameView.setText(appName);
                ImageView icon = (ImageView) view.findViewById(ResourceIds.id.app_icon);
                icon.setImageDrawable(AppUiUtils.loadAppIcon(context, pm, pkgName));
                TextView version = (TextView) view.findViewById(ResourceIds.id.app_version);
                String ver = null;
                try {
                    // A package that has disappeared throws NameNotFoundException; ver stays null
                    // and the version line is hidden.
                    PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
                    ver = pkgInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    LogFacade.verbose("AppDetailsFragment", "onViewCreated()", e);
                }
                if (ver != null) {
                    version.setVisibility(View.VISIBLE);
                    version.setText(context.getString(ResourceIds.string.ap_details_version)
                            + " " + ver);
                } else {
                    version.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Copies appData into an AppStatus and lets AppUIhelper.buildParams decide caption text,
     * colours, flags and the button bitmask. The caption, descriptions, libraries and buttons are
     * then bound from that result in this order. A null appData leaves the view untouched.
     */
    private void bindData(View view, AppData appData) {
        if (view != null && appData != null) {
            Context context = getActivity();
            PackageManager pm = context.getPackageManager();
            AppStatus appStatus = new AppStatus();
            appStatus.hasCategory = appData.hasCategory;
            appStatus.systemApp = appData.isSystemApp;
            appStatus.whitelisted = appData.isWhiteListApp;
            appStatus.flagged = appData.isNotable;
            appStatus.kept = appData.isTrusted;
            appStatus.category = appData.appCategory;
            appStatus.riskRating = appData.appRating;
            appStatus.customDesc = appData.notableDesc;
            outParams = AppUIhelper.buildParams(context, appStatus);
            bindCaption(context, view, outParams);
            bindDescriptions(context, view, outParams);
            bindAdLibs(context, view, adLibs);
            bindButtons(context, view, outParams, pm);
        }
    }

    /**
     * Only dialog 3 gets flags: a base value picked from outParams.kind, with a bit added for
     * notableType 3 (0x20) or notableType 1 (0x10). For example, kind 3 with notableType 1 gives
     * 65 | 0x10 = 81, and a kind not listed, such as 2, gives 192. Other dialogs receive 0.
     * outParams must already be set by bindData or by restored state.
     */
    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog) {
        super.onPrepareDialog(dialogID, dialog);

        int flags = 0;
        if (dialogID == 3) {
            if (outParams.kind == 4) {
                flags = 72;
            } else if (outParams.kind == 3) {
                flags = 65;
            } else if (outParams.kind == 1) {
                flags = 2;
            } else if (outParams.kind == 5) {
                flags = 68;
            } else {
                flags = 192;
            }
            if (outParams.notableType == 3) {
                flags = flags | 0x20;
            } else if (outParams.notableType == 1) {
                flags = flags | 0x10;
            }
        }

        dialogHelper.prepareDialog(dialogID, dialog, flags);
    }

    /**
     * Id 1 builds the keep confirmation, ids 3 and 4 are built by the helper, and any other id
     * returns null. Without an activity nothing is built.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        super.onCreateDialog(id);
        final Activity activity = getActivity();
        if (activity != null) {
            if (dialogHelper == null) {
                dialogHelper = AppDetailsDialogHelper.getInstance(getActivity());
            }
            if (id == 1) {
                dialog = dialogHelper.createKeepDialog(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Turning the prompt off first means the next keep tap skips this dialog
                        // and keeps the app at once.
                        AppPrivacyPrefs.getInstance(activity).setKeepPromptEnabled(false);
                        keepApp();
                        dialog.dismiss();
                        goBack();
                    }
                });
            } else if (id == 3 || id == 4) {
                dialog = dialogHelper.createDialog(id);
            }
        }

        return dialog;
    }
    
    /**
     * Supplies the layout and title that SubPaneFragment uses to build the pane, and starts with
     * no deferred close.
     */
    @Override
    protected void initializeAttributes(Context context) {
        super.initializeAttributes(context);
        layoutId = ResourceIds.layout.ap_app_detatils;
        title = context.getString(ResourceIds.string.feature_aa);
        pendingRefresh = false;
    }

    /**
     * Rebuilds the description panel on every bind. With items it shows at most five. With none, a
     * clean app shows a default text and any other app hides the panel.
     */
    private void bindDescriptions(Context context, View view, OutParams outParams) {
        List<DescriptionItem> items = descBuilder
                .buildDescriptions(appData.descList);
        LinearLayout panelView = (LinearLayout) view
                .findViewById(ResourceIds.id.reputation_descrpiton_layout);
        LinearLayout descLayouts = (LinearLayout) panelView.findViewById(
                ResourceIds.id.reputation_desc_details);
        if (descLayouts != null) {
            // clear up
            if (descLayouts.getChildCount() > 0) {
                // Rows from an earlier bind are removed so repeated redraws do not stack
                // duplicates.
                descLayouts.removeAllViews();
            }

            if (items != null && items.size() > 0) {
                int count = 0;
                for (DescriptionItem item : items) {
                    addDescriptionItem(item, descLayouts);
                    count++;
                    // The check runs after the increment, so the loop stops once the fifth item is
                    // added; seven items show five.
                    if (count > 4) {
                        break;
                    }
                }
                panelView.setVisibility(View.VISIBLE);
            } else {
                if (outParams.clean) {
                    panelView.setVisibility(View.VISIBLE);
                    addDefaultDescription(descLayouts, outParams);
                } else {
                    panelView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Picks one of two default texts depending on whether outParams.description is empty. It then
     * swaps every URLSpan in that text for a MyURLSpan over the same range, so a tapped link opens
     * the system app settings.
     */
    void addDefaultDescription(ViewGroup parent, OutParams outParams) {
        if (parent != null) {
            View defaultDesc = getLayoutInflater(null).inflate(
                    ResourceIds.layout.ap_app_details_desc_default, parent, false);
            TextView tv = (TextView) defaultDesc
                    .findViewById(ResourceIds.id.reputation_desc_default);
            if (TextUtils.isEmpty(outParams.description)) {
                tv.setText(ResourceIds.string.ap_details_desc_default_need_not_rate);
            } else {
                tv.setText(ResourceIds.string.ap_details_desc_default);
            }

            // LinkMovementMethod makes the spans in the text respond to taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            CharSequence text = tv.getText();
            // Only a Spannable text carries link spans to rewrite; plain text is left as set.
            if (text instanceof Spannable) {
                int end = text.length();
                Spannable sp = (Spannable) tv.getText();
                URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
                SpannableStringBuilder style = new SpannableStringBuilder(text);
                // All copied spans are dropped, so the text keeps only the MyURLSpan ranges added
                // below.
                style.clearSpans();
                for (URLSpan url : urls) {
                    MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
                    style.setSpan(myURLSpan, sp.getSpanStart(url),
                            sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                tv.setText(style);
            }
            parent.addView(defaultDesc);
        }
    }

    /**
     * Creates the tracker only once, so later calls keep the existing instance and any state
     * restored into it.
     */
    private void ensureClickTracker(Context context) {
        if (clickTracker == null) {
            clickTracker = new DeletedAppReporter();
        }
    }

    /**
     * Shows one row per risky library, each with its name and up to four descriptions. A null,
     * empty or missing list hides the library panel instead. Tapping the title opens dialog 4
     * through onClick.
     */
    private void bindAdLibs(Context context, View view,
            List<RiskyLibrary> riskyLibs) {
        if (riskyLibs != null && view != null && riskyLibs.size() > 0) {
            LinearLayout paneView = (LinearLayout) view
                    .findViewById(ResourceIds.id.reputation_ad_layout);
            paneView.setVisibility(View.VISIBLE);

            LinearLayout layout = (LinearLayout) view
                    .findViewById(ResourceIds.id.reputation_ad_layout_content);
            // Old rows are cleared so each redraw shows the current list only.
            layout.removeAllViews();
            TextView titleView = (TextView) view
                    .findViewById(ResourceIds.id.adlib_title);
            titleView.setText(context
                    .getString(ResourceIds.string.ap_details_adlib_title));
            titleView.setVisibility(View.VISIBLE);
            titleView.setOnClickListener(this);

            LayoutInflater layoutIn = LayoutInflater.from(context);
            String point = context.getString(ResourceIds.string.ap_details_desc_point);
            for (RiskyLibrary riskyLib : riskyLibs) {
                View libView = layoutIn.inflate(ResourceIds.layout.ap_app_details_adlib,
                        null);
                TextView titleText = (TextView) libView
                        .findViewById(ResourceIds.id.adlib_name);
                titleText.setText(point + "  " + riskyLib.name);
                // With a null description list, the row's description views keep the visibility
                // set in the layout.
                if (riskyLib.descriptions != null) {
                    Iterator<String> it = riskyLib.descriptions.iterator();
                    TextView desc1 = (TextView) libView
                            .findViewById(ResourceIds.id.adlib_desc1);
                    // Each of the four slots takes the next description if one is left; with two
                    // descriptions, desc1 and desc2 are shown and desc3 and desc4 are hidden. Any
                    // description after the fourth is not shown.
                    if (it.hasNext()) {
                        desc1.setText(point + "  " + it.next());
                        desc1.setVisibility(View.VISIBLE);
                    } else {
                        desc1.setVisibility(View.GONE);
                    }

                    TextView desc2 = (TextView) libView
                            .findViewById(ResourceIds.id.adlib_desc2);
                    if (it.hasNext()) {
                        desc2.setText(point + "  " + it.next());
                        desc2.setVisibility(View.VISIBLE);
                    } else {
                        desc2.setVisibility(View.GONE);
                    }

                    TextView desc3 = (TextView) libView
                            .findViewById(ResourceIds.id.adlib_desc3);
                    if (it.hasNext()) {
                        desc3.setText(point + "  " + it.next());
                        desc3.setVisibility(View.VISIBLE);
                    } else {
                        desc3.setVisibility(View.GONE);
                    }

                    TextView desc4 = (TextView) libView
                            .findViewById(ResourceIds.id.adlib_desc4);
                    if (it.hasNext()) {
                        desc4.setText(point + "  " + it.next());
                        desc4.setVisibility(View.VISIBLE);
                    } else {
                        desc4.setVisibility(View.GONE);
                    }
                }
                layout.addView(libView);
            }
        } else if (view != null) {
            LinearLayout paneView = (LinearLayout) view
                    .findViewById(ResourceIds.id.reputation_ad_layout);
            if (paneView != null) {
                paneView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Replaces the caption contents with the notable or non-notable layout according to
     * outParams.dangerous. It then sets the spinner, risk text, background levels, extra notable
     * info and the category row. It needs appData, a context and a view.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void bindCaption(Context context, View view, OutParams outParams) {
        if (appData != null && context != null && view != null) {
            ViewGroup captionView = (ViewGroup) view.findViewById(ResourceIds.id.app_caption_container);
            captionView.removeAllViews();
            if (!outParams.dangerous) {
                LayoutInflater.from(context).inflate(
                        ResourceIds.layout.ap_app_detatils_capttion_not_notable,
                        captionView, true);
            } else {
                LayoutInflater.from(context).inflate(
                        ResourceIds.layout.ap_app_detatils_capttion_notable,
                        captionView, true);
            }
            // INVISIBLE keeps the spinner's space, so the caption does not shift when loading
            // ends.
            if (loading) {
                View spinner = captionView.findViewById(ResourceIds.id.app_progress_bar);
                spinner.setVisibility(View.VISIBLE);
            } else {
                View spinner = captionView.findViewById(ResourceIds.id.app_progress_bar);
                spinner.setVisibility(View.INVISIBLE);
            }
            // A clean result hides the risk row and shows the not-rated row only when there is
            // description text; tapping that text opens dialog 3.
            if (outParams.clean) {
                captionView.findViewById(ResourceIds.id.app_risk).setVisibility(View.GONE);
                if (TextUtils.isEmpty(outParams.description)) {
                    captionView.findViewById(ResourceIds.id.app_risk_not_rated).setVisibility(View.GONE);
                } else {
                    captionView.findViewById(ResourceIds.id.app_risk_not_rated).setVisibility(View.VISIBLE);
                    View v = captionView.findViewById(ResourceIds.id.app_risk_not_rated_level_desc);
                    if (v != null && v instanceof TextView) {
                        TextView desc = (TextView) v;
                        desc.setVisibility(View.VISIBLE);
                        desc.setText(outParams.description);
                        desc.setOnClickListener(this);
                    }
                }
            } else {
                captionView.findViewById(ResourceIds.id.app_risk).setVisibility(View.VISIBLE);
                captionView.findViewById(ResourceIds.id.app_risk_not_rated).setVisibility(View.GONE);
                View v = captionView.findViewById(ResourceIds.id.app_risk_level_desc);
                if (v != null && v instanceof TextView) {
                    TextView desc = (TextView) v;
                    desc.setVisibility(View.VISIBLE);
                    desc.setTextColor(outParams.textColor);
                    desc.setText(outParams.description);
                    desc.setOnClickListener(this);
                }
            }

            // The background drawable is switched by level, using the RiskLevel ordinal: Reminding
            // when dangerous, Safe otherwise. The notch below uses the same rule.
            RelativeLayout mainView = (RelativeLayout) view.findViewById(ResourceIds.id.app_caption);
            if (mainView != null && mainView.getBackground() != null) {
                mainView.getBackground().setLevel(
                        outParams.dangerous ? RiskLevel.Reminding.ordinal()
                                : RiskLevel.Safe.ordinal());
            }

            View notchView = view.findViewById(ResourceIds.id.notch);
            if (notchView != null && notchView.getBackground() != null) {
                notchView.getBackground().setLevel(
                        outParams.dangerous ? RiskLevel.Reminding.ordinal()
                                : RiskLevel.Safe.ordinal());
            }

            // Notable text gets a help icon and a click handler only when there is no risk
            // description; otherwise the drawables are cleared.
            if (!TextUtils.isEmpty(outParams.notableDesc)) {
                TextView desc = (TextView) (captionView
                        .findViewById(ResourceIds.id.app_additional_info));
                desc.setText(outParams.notableDesc);
                Drawable drawable = context.getResources().getDrawable(
                        ResourceIds.drawable.ic_preference_category_help);
                if (TextUtils.isEmpty(outParams.description)) {
                    desc.setOnClickListener(AppDetailsFragment.this);
                    CommonPhoneUtils.setDrawables(desc, null, null, drawable, null);
                } else {
                    CommonPhoneUtils.setDrawables(desc, null, null, null, null);
                }
            } else {
                captionView.findViewById(ResourceIds.id.app_additional_info_conatiner).setVisibility(
                        View.GONE);
            }

            TextView appCategoryRiskLevelDesc = (TextView) view
                    .findViewById(ResourceIds.id.app_category_risk_level_desc);
            LinearLayout appCategoryRisk = (LinearLayout) view
                    .findViewById(ResourceIds.id.app_category_risk);

            // The category row appears only for apps that have a category.
            if (appData.hasCategory) {
                appCategoryRisk.setVisibility(View.VISIBLE);
                appCategoryRiskLevelDesc.setText(appData.appCategory);
            } else {
                appCategoryRisk.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inflates one description row and, if it has an icon, puts the icon at index 0 of the
     * compound drawables and sets its level. On API 17 and later the level is set on the relative
     * drawable array, and before that on the absolute array.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    void addDescriptionItem(DescriptionItem item, ViewGroup parent) {
        View defaultDesc = getLayoutInflater(null).inflate(
                ResourceIds.layout.ap_app_details_desc_item, parent, false);
        TextView tv = (TextView) defaultDesc.findViewById(ResourceIds.id.reputation_desc_item);
        tv.setText(item.text);

        if (item.iconRes != -1) {
            CommonPhoneUtils.setDrawables(tv, getResources().getDrawable(item.iconRes), null, null, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                tv.getCompoundDrawablesRelative()[0].setLevel(item.level);
            } else {
                tv.getCompoundDrawables()[0].setLevel(item.level);
            }
        }

        tv.setTextColor(item.textColor);
        parent.addView(defaultDesc);
    }

    /**
     * outParams.actionType is a bitmask: 1 shows OK, 2 shows Keep, and 4 shows Remove together
     * with the note image. The spacer padding12 appears only when more than one button is shown.
     * For example, 6 shows Keep and Remove with the spacer, while 1 shows only OK without it.
     */
    private void bindButtons(Context context, View view, OutParams outParams,
            PackageManager pm) {
        int buttons = outParams.actionType;

        okButton = (Button) view.findViewById(ResourceIds.id.btn_ok);

        keepButton = (Button) view.findViewById(ResourceIds.id.btn_keep);

        removeButton = (Button) view.findViewById(ResourceIds.id.btn_remove);

        int count = 0;

        if ((buttons & 1) == 1) {
            okButton.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(this);
            count++;
        } else {
            okButton.setVisibility(View.GONE);
        }

        if ((buttons & 2) == 2) {
            keepButton.setVisibility(View.VISIBLE);
            keepButton.setOnClickListener(this);
            count++;
        } else {
            keepButton.setVisibility(View.GONE);
        }

        LinearLayout noteLayout = (LinearLayout) view
                .findViewById(ResourceIds.id.note_image_layout);
        if ((buttons & 4) == 4) {
            removeButton.setVisibility(View.VISIBLE);
            removeButton.setOnClickListener(this);
            noteLayout.setVisibility(View.VISIBLE);
            count++;
        } else {
            noteLayout.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
        }

        if (count > 1) {
            View vpadding = view.findViewById(ResourceIds.id.padding12);
            vpadding.setVisibility(View.VISIBLE);
        } else {
            View vpadding = view.findViewById(ResourceIds.id.padding12);
            vpadding.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the current package to AppPrivacyManager.removeApps as a one-element list.
     */
    private void keepApp() {
        ArrayList<String> pkgs = new ArrayList<String>();
        pkgs.add(pkgName);
        AppPrivacyManager.getInstance(getActivity()).removeApps(pkgs);
    }

    /**
     * Returns true when PackageManager knows the package and false when it throws
     * NameNotFoundException; the false case is logged at verbose level.
     */
    private boolean isAppInstalled(String packageName) {
        Activity context = getActivity();
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(pkgName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            LogFacade.verbose("AppDetailsFragment", "isAppExist false", e);
        }
        return installed;
    }
    
    /**
     * Closes this pane through its host; with no host it does nothing.
     */
    private void closeFragment() {
        PaneHost parent = getPaneHost();
        if (parent != null) {
            parent.closePane();
        }
    }

    /**
     * Records the package with the tracker and the manager before launching the system uninstall
     * screen. Request code 3 ties the result to onActivityResult.
     */
    private void uninstallApp() {
        if (clickTracker != null) {
            clickTracker.addDeletedApp(getActivity(), pkgName);
        }
        LogFacade.debug("shareap","addUserClickedApp");
        AppPrivacyManager.getInstance(getActivity()).addUserClickedApp(pkgName);
        Uri uri = Uri.fromParts("package", pkgName, null);
        startActivityForResult(new Intent(Intent.ACTION_DELETE, uri), 3);
    }

    /**
     * Keeps the link's URL only to stand in for the original span; a tap opens the system app
     * settings instead of the URL.
     */
    private class MyURLSpan extends URLSpan {

        MyURLSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            openAppSettings();
        }
    }

    /**
     * One description row: text, text colour, icon resource (-1 for none) and the drawable level.
     */
    private static class DescriptionItem {
        String text;
        int textColor;
        int iconRes;
        int level;
    }

    /**
     * In the fragment lifecycle this runs after onViewCreated, so on a restore it supplies the
     * pkgName and appData that onViewCreated skipped. A missing package name becomes an empty
     * string.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            pkgName = savedInstanceState.getString("mfe:ap:details:pkgname");
            appData = (AppData) savedInstanceState
                    .getSerializable("mfe:ap:details:appdata");
            if (pkgName == null) {
                pkgName = "";
            }
            outParams = savedInstanceState.getParcelable("mfe:ap:details:outparams");
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * For request code 3, whatever the result code, the tracker handles what happened after the
     * uninstall screen returned.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3) {
            if (clickTracker != null) {
                clickTracker.handleNewResult(getActivity());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered here and unregistered in onDetach, so result callbacks reach only an attached
     * fragment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AppPrivacyCallback.getInstance(activity).registerListener(this);
    }

    /**
     * Dispatches taps by view id. Remove reports and uninstalls. Keep reports, then shows the
     * confirmation if the prompt is enabled, or keeps the app and goes back. OK goes back. The
     * three caption texts open dialog 3 and the library title opens dialog 4.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == ResourceIds.id.btn_remove || id == ResourceIds.id.btn_remove_gray) {
            reportUninstall(getActivity(), appData);
            uninstallApp();
        } else if (id == ResourceIds.id.btn_keep) {
            reportTrust(getActivity(), appData);
            if (AppPrivacyPrefs.getInstance(getActivity())
                    .isKeepPromptEnabled()) {
                showDialog(1);
            } else {
                keepApp();
                goBack();
            }
        } else if (id == ResourceIds.id.btn_ok) {
            goBack();
        } else if (id == ResourceIds.id.app_risk_level_desc
                || id == ResourceIds.id.app_risk_not_rated_level_desc
                || id == ResourceIds.id.app_additional_info) {
            showDialog(3);
        } else if (id == ResourceIds.id.adlib_title) {
            showDialog(4);
        }
    }

    /**
     * Adds a details item with id 1 and order 1000; onOptionsItemSelected handles the same id.
     */
    @Override
    public void onCreateOptionsMenu(android.view.Menu menu,
            android.view.MenuInflater inflater) {
        menu.add(0, 1, 1000, ResourceIds.string.ap_details_menu_details).setIcon(
                ResourceIds.drawable.ap_ic_menu_details);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppPrivacyCallback.getInstance(getActivity()).unregisterListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == 1) {
            openAppSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * From API 9 on, opens the standard application details settings screen for the package.
     * Earlier versions target the settings component directly and pass the package under two extra
     * keys.
     */
    @SuppressLint("NewApi")
    private void openAppSettings() {
        if (Build.VERSION.SDK_INT >= 9) {
            Intent intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri packageUri = Uri.fromParts("package",
                    appData.pkgName, null);
            intent.setData(packageUri);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClassName("com.android.settings",
                    "com.android.settings.InstalledAppDetails");
            intent.putExtra("pkg", appData.pkgName);
            intent.putExtra(
                    "com.android.settings.ApplicationPkgName",
                    appData.pkgName);
            startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogFacade.debug("AppDetailsFragment", "onPause");
    }

    /**
     * Runs on every resume. A deferred close is carried out first. Otherwise a missing package
     * closes the pane and sets pendingRefresh so the next resume closes it again. If neither
     * applies, the details are loaded afresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogFacade.debug("AppDetailsFragment", "onResume");
        
        if (pendingRefresh) {
            closeFragment();
            pendingRefresh = false;
        } else {
            if (!isAppInstalled(pkgName)) {
                LogFacade.debug("AppDetailsFragment", "package removed, close the fragment");
                closeFragment();
                pendingRefresh = true;                        
            } else {
                loadDetails();
            }            
        }
    }

    /**
     * appData and pkgName are saved together only when pkgName is known; outParams and the tracker
     * state are saved when present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pkgName != null) {
            outState.putSerializable("mfe:ap:details:appdata", appData);
            outState.putString("mfe:ap:details:pkgname", pkgName);
        }
        if (clickTracker != null) {
            clickTracker.saveState(outState);
        }
        if (outParams != null) {
            outState.putParcelable("mfe:ap:details:outparams", outParams);
        }
    }

    /**
     * Looked up in onViewCreated; showContent switches between the loading container and these
     * views.
     */
    protected View descView, buttonPanel, loadingContainer;

    /**
     * On a fresh start the package comes from the "App_Data" argument. On a restore the argument
     * is skipped because onActivityCreated reads the saved values. Each view creation also reports
     * a screen view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onViewCreated(view, savedInstanceState);

        descView = view.findViewById(ResourceIds.id.desc);
        loadingContainer = view.findViewById(ResourceIds.id.loading_container);
        buttonPanel = view.findViewById(ResourceIds.id.button_panel);

        ensureClickTracker(getActivity().getApplicationContext());
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            appData = (AppData) args.getSerializable("App_Data");
            pkgName = appData.pkgName;
        }

        Context context = getActivity() == null ? null : getActivity()
                .getApplicationContext();
        if (context != null) {
            reportScreenView(context);
        }
    }

    /**
     * Fades out and hides the loading container, then shows the description area and the button
     * panel.
     */
    protected void showContent() {
        android.view.animation.Animation hideAnim = AnimationUtils.loadAnimation(
                getActivity(), android.R.anim.fade_out);
        loadingContainer.startAnimation(hideAnim);
        loadingContainer.setVisibility(View.GONE);
        descView.setVisibility(View.VISIBLE);
        buttonPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Hands the restored bundle to the tracker before the base class restores the views.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (clickTracker != null) {
            clickTracker.restoreState(savedInstanceState);
        }
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Handles only results for the shown package, reading the trust flag when the result arrives.
     * The update is posted to the UI thread and applied only if the same package is still shown
     * and the fragment is visible when it runs.
     */
    @Override
    public void onResultsChanged(List<PrivacyReputation> result) {
        LogFacade.debug("AppDetailsFragment", "onPrivacyReputationChanged");
        final String pkg = pkgName;
        if (pkg != null && result != null && result.size() > 0) {
            for (PrivacyReputation reputation : result) {
                if (pkg.compareTo(reputation.pkgName) == 0) {
                    final Activity context = getActivity();
                    if (context != null) {
                        final ReputationUpdater updater = new ReputationUpdater();
                        updater.trusted = AppPrivacyManager
                                .getInstance(context).isAppTrusted(pkg);
                        updater.reputation = reputation;
                        if (LogFacade.isLoggable("AppDetailsFragment", Log.DEBUG)) {
                            LogFacade.debug("AppDetailsFragment",
                                    "onPrivacyReputationChanged:"
                                            + reputation.toString());
                        }

                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (TextUtils.equals(pkg, pkgName) && isVisible()) {
                                    updater.run();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * When the shown package is in the change list, the UI thread goes back at once if the
     * fragment is resumed, or sets pendingRefresh otherwise. It then gives the share prompt a
     * chance to appear.
     */
    @Override
    public void onPackagesChanged(List<String> result) {
        final String pkg = pkgName;
        if (pkg != null && result != null && result.size() > 0) {
            for (String packageName : result) {
                if (pkg.compareTo(packageName) == 0) {
                    final Activity context = getActivity();
                    if (context != null) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (TextUtils.equals(pkg, pkgName)) {
                                    if (isResumed()) {
                                        refreshRunnable2.run();
                                    } else {
                                        pendingRefresh = true;
                                    }

                                    Activity activity = getActivity();
                                    if (activity != null) {
                                    LogFacade.debug("shareap", "before check trigger");
                                    NotableAppSharePrompt prompt = new NotableAppSharePrompt(activity.getApplicationContext());
                                    prompt.maybeShowSharePrompt();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Sends the screen-view report for this screen under the "Privacy" feature.
     */
    private void reportScreenView(Context context) {
        ReportBuilder.reportScreen(context, "Privacy - Data Exposure - Details",
                "Privacy", null, true, null);

        LogFacade.debug("REPORT", "reportScreenPrivacyDetailsReport");
    }

    /**
     * Sends a "Trust Application" event with the risk label, the notable flag and the app's name,
     * version and package. If the package cannot be found, no event is sent. Ratings 0 to 4 map to
     * Not Rated, Good, Low, Medium and High; any other rating sends no label.
     */
    private void reportTrust(Activity context, AppData appData) {
        if (context == null || appData == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        ReportManagerIf report = new ReportManagerDelegate(appContext);
        if (report.isAvailable()) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(appData.pkgName, 0);
                String version = packageInfo.versionName;
                String appName = packageInfo.applicationInfo.loadLabel(pm)
                        .toString();
                Report clickEvent = ReportBuilder.createReport("event");
                clickEvent.put(
                        "event", "privacy_data_exposure_trust");
                clickEvent.put("feature",
                        "Privacy");
                clickEvent.put("category",
                        "Data Exposure");
                clickEvent.put("action",
                        "Trust Application");
                clickEvent.put("screen",
                        "Privacy - Data Exposure - Details");
                final String riskLevel;
                if (appData.appRating == 1) {
                    riskLevel = "Good";
                } else if (appData.appRating == 4) {
                    riskLevel = "High";
                } else if (appData.appRating == 3) {
                    riskLevel = "Medium";
                } else if (appData.appRating == 2) {
                    riskLevel = "Low";
                } else if (appData.appRating == 0) {
                    riskLevel = "Not Rated";
                } else {
                    riskLevel = null;
                }

                if (riskLevel != null) {
                    clickEvent.put("label", riskLevel);
                }

                clickEvent.put("interactive", "true");
                clickEvent.put("userInitiated", "true");

                if (appData.isNotable) {
                    clickEvent.put("&cd11", "Yes");
                } else {
                    clickEvent.put("&cd11", "No");
                }
                clickEvent.put("&cd13",
                        appName);
                clickEvent.put("&cd14",
                        version);
                clickEvent.put("&cd15",
                        appData.pkgName);
                report.report(clickEvent);

                LogFacade.debug("REPORT", "reportEventTrust");
            } catch (PackageManager.NameNotFoundException e) {
                LogFacade.verbose("AppDetailsFragment", "reportEventTrust()", e);
            }
        }
    }

    /**
     * Same event layout as reportTrust but for "Uninstall Application", with an extra desired=true
     * field. It is sent before uninstallApp starts, while the package can still be looked up.
     */
    private void reportUninstall(Activity context, AppData appData) {
        if (context == null || appData == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        ReportManagerIf report = new ReportManagerDelegate(appContext);
        if (report.isAvailable()) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(appData.pkgName, 0);
                String version = packageInfo.versionName;
                String appName = packageInfo.applicationInfo.loadLabel(pm)
                        .toString();

                Report clickEvent = ReportBuilder.createReport("event");
                clickEvent.put(
                        "event", "privacy_data_exposure_uninstall");
                clickEvent.put("feature",
                        "Privacy");
                clickEvent.put("category",
                        "Data Exposure");
                clickEvent.put("action",
                        "Uninstall Application");
                clickEvent.put("screen",
                        "Privacy - Data Exposure - Details");
                final String riskLevel;
                if (appData.appRating == 1) {
                    riskLevel = "Good";
                } else if (appData.appRating == 4) {
                    riskLevel = "High";
                } else if (appData.appRating == 3) {
                    riskLevel = "Medium";
                } else if (appData.appRating == 2) {
                    riskLevel = "Low";
                } else if (appData.appRating == 0) {
                    riskLevel = "Not Rated";
                } else {
                    riskLevel = null;
                }

                if (riskLevel != null) {
                    clickEvent.put("label", riskLevel);
                }

                clickEvent.put("interactive", "true");
                clickEvent.put("userInitiated", "true");
                clickEvent.put("desired", "true");
                if (appData.isNotable) {
                    clickEvent.put("&cd11", "Yes");
                } else {
                    clickEvent.put("&cd11", "No");
                }
                clickEvent.put("&cd13",
                        appName);
                clickEvent.put("&cd14",
                        version);
                clickEvent.put("&cd15",
                        appData.pkgName);
                report.report(clickEvent);

                LogFacade.debug("REPORT", "reportEventUninstall");
            } catch (PackageManager.NameNotFoundException e) {
                LogFacade.verbose("AppDetailsFragment", "reportEventUninstall()", e);
            }
        }
    }
}
