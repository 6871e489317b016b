/*
 * Entry fragment for the app lock feature. Each refresh posts to the UI thread to rewrite the
 * summary and the accessibility status prompt from the registration flag, the subscription type
 * and whether the top app monitor's policy is available. Launching requires registration and
 * starts the activation action otherwise; registered users without the policy get the
 * accessibility setup guide instead of the feature.
 */
package com.zenrivio.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.intel.android.logging.LogFacade;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.feature.FeatureApi;
import com.zenrivio.feature.FeatureDelegate;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.property.UserProperties;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class AppLockFeatureFragment extends FeatureFragment {
    private Context appContext = null;
    private TextView statusView = null;

    private void startAccessibilityGuide() {
        LogFacade.debug("AppLockFeatureFragment", "startAccessibilityActivity");
        Intent intent = IntentFactory.createIntent(appContext, "mcafee.intent.action.accessibility_guide");
        intent.putExtra("icon", R.drawable.accessibility_icon_applock);
        intent.putExtra("title", appContext.getString(R.string.applock_as_guide_title));
        intent.putExtra("desc", appContext.getString(R.string.applock_as_guide_description));
        String appName = appContext.getString(R.string.app_short_name);
        // The step text fills the app's short name into the template.
        intent.putExtra("steps", StringUtils.formatTemplate(appContext.getString(R.string.steps_enable_accessibility), new String[]{appName}));
        intent.putExtra("product-name", appName);
        intent.putExtra("initiate-feature", "App Lock");
        intent.putExtra("base-activity", new Intent("mcafee.intent.action.main.privacy"));
        startActivity(intent);
    }

    private void refreshSummary() {
        Activity activity = getActivity();
        View view = getView();

        if ((activity != null) && (view != null)) {
            final TextView summary = (TextView) view.findViewById(R.id.summary);

            if (!UserProperties.getBoolean(getActivity(), "user_registered")) {
                // Masking with 0xFFFFFF drops the alpha byte so %06X prints six hex digits: a
                // color of 0xFFFF8800 becomes FF8800 in the font tag.
                setSummary(Html.fromHtml(String.format(
                        "<font color=\"#%06X\">&nbsp;%s</font>",
                        (Integer) Integer.valueOf((activity.getResources().getColor(R.color.text_reminder)) & 0xFFFFFF),
                        activity.getString(R.string.activate_now))));
                CommonPhoneUtils.setDrawableIds(summary, R.drawable.ic_reminder_square, 0, 0, 0);
                summary.setVisibility(View.VISIBLE);
                // Unregistered users never see the accessibility prompt.
                updateStatusPrompt(false);
            } else {
                summary.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                FeatureDelegate featureDelegate = new FeatureDelegate(getActivity());
                // With subscription type 2 and the feature disabled, the summary is cleared when
                // isMssb() is true or getCurrentMssEnum() returns 0, else the alternate summary
                // shows; either way the prompt stays hidden.
                if (2 == featureDelegate.getSubscriptionType() && !isFeatureEnabled()) {
                    FeatureApi featureApi = new FeatureDelegate(getActivity());
                    ConfigManager config = ConfigManager.getInstance(getActivity());
                    if ((config.isMssb()) ||
                            (featureApi.getSubscriptionType() == 2
                                    && config.getCurrentMssEnum() == 0L)) {
                        setSummary((CharSequence)null);
                    } else {
                        setSummary(alternateSummary);
                    }
                    updateStatusPrompt(false);
                } else {
                    // In every other registered case the default summary shows and the prompt may
                    // appear.
                    setSummary(defaultSummary);
                    updateStatusPrompt(true);
                }
            }
        }
    }

    /**
     * Needs statusView, which onViewCreated sets, so it may only run once the view exists; the
     * icon is set even when the prompt then stays hidden.
     */
    private void updateStatusPrompt(boolean showSecurityPrompt) {
        // The accessibility prompt is only needed where the top app monitor is not supported
        if (TopAppMonitor.getInstance(appContext).isPolicyAvailable()) {
            LogFacade.debug("AppLockFeatureFragment", "supported, hide and return.");
            statusView.setVisibility(View.GONE);
        } else {
            CommonPhoneUtils.setDrawableIds(statusView, R.drawable.ic_as_status, 0, 0, 0);
            if (showSecurityPrompt) {
                LogFacade.debug("AppLockFeatureFragment", "show status.");
                statusView.setVisibility(View.VISIBLE);
            } else {
                LogFacade.debug("AppLockFeatureFragment", "hide status.");
                statusView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean launchFeature() {

        if (UserProperties.getBoolean(getActivity(), "user_registered")) {
            if (TopAppMonitor.getInstance(getActivity()).isPolicyAvailable()) {
                return super.launchFeature();
            }else{
                // Returning true reports the launch as handled although the feature itself did not
                // open.
                startAccessibilityGuide();
                return true;
            }
        } else {
            Bundle args = new Bundle();
            args.putInt("trigger_id", 3);
            args.putString("action_after_activation", "mcafee.intent.action.main.privacy");
            // These extras go with the activation action, carrying trigger id 3 and the privacy
            // main screen as the action after activation.
            actionExtras = args;
            return startAction(QuaveVexIntents.ACTIVATE_PHONE.toString());
        }
    }

    @Override
    protected void onInitialize(Context context) {
        super.onInitialize(context);
        layoutId = R.layout.applock_entry_fragment;
        appContext = context.getApplicationContext();
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if(!UserProperties.getBoolean(getActivity(), "user_registered")) {
            // Unregistered users get the inactive style on every visibility change.
            applyStyle(inactiveStyle);
        }
    }

    @Override
    protected void updateView() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The view is checked again here because it may be gone by the time the UI
                    // thread runs this.
                    if (getView() != null) {
                        refreshSummary();
                    }
                }
            });

        }
    }

    @Override
    public void refreshState() {
        super.refreshState();
        updateView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // statusView is set before the first updateView so updateStatusPrompt has a view to
        // change.
        statusView = (TextView) view.findViewById(R.id.applock_as_prompt);
        updateView();
    }

}
