/*
 * Shows a subscription-status entry whose title adds a coloured status text to the base title, and
 * feeds a per-instance risk level to RiskRatingManager. onCreate creates the license delegate and
 * registers a unique ID with the rating manager, and onDestroy unregisters it. Between onResume
 * and onPause the fragment listens for license changes and re-runs refreshStatus on the UI thread.
 * refreshStatus derives the status string, colour and level from registration, subscription type,
 * remaining days and the check-day setting. It then hides the entry for unregistered users or when
 * silent activation is enabled.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.license.LicenseApi;
import com.zenrivio.license.LicenseDelegate;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.property.UserProperties;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.riskrating.RiskRatingManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.ixsarix.utils.QuaveVexIntents;

public class SubscriptionStatusFragment extends EntryFragment
        implements View.OnClickListener, LicenseListener {

    private LicenseApi renewalStatus;
    private String title;
    private ImageView indicatorView;
    private String licenseId;

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshStatus();
        }
    };

    @Override
    public boolean performAction() {
        // Unregistered users are sent to phone activation instead of the payment screen set up in
        // initialize.
        if (UserProperties.getBoolean(getActivity(), "user_registered")) {
            return super.performAction();
        } else {
            return launchAction(QuaveVexIntents.ACTIVATE_PHONE.toString());
        }
    }

    @Override
    protected void initialize(Context ctx) {
        super.initialize(ctx);
        layoutId = ResourceIds.layout.subscription_fragment;
        intentAction = QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.toString();
        Bundle bundle = new Bundle();
        bundle.putString("ga_data_trail", "Subscription status");
        intentExtras = bundle;
    }

    protected void refreshStatus() {
        Activity ctx = getActivity();
        if (null != ctx) {
            // Defaults for the unregistered case: inactive text, risk colour and Risk level.
            CharSequence status = getString(ResourceIds.string.ws_subscription_status_inactive);
            int color = ResourceIds.color.text_risk;
            RiskLevel level = RiskLevel.Risk;

            if (UserProperties.getBoolean(ctx, "user_registered")) {
                int type = renewalStatus.getSubscriptionType();
                if (2 == type) {
                    status = getString(ResourceIds.string.ws_subscription_status_expired);
                    ConfigManager configManager = ConfigManager.getInstance(ctx);
                    // With a free unlimited product, an expired type 2 is rated Safe for the
                    // rating manager. The local level stays Risk, so the indicator and colour
                    // still show risk.
                    if(configManager.getBooleanConfig(Configuration.IS_FREE_UNLIMITED_PRODUCT)){
                        RiskRatingManager.getInstance(ctx)
                        .setRiskLevel(licenseId, RiskLevel.Safe);
                    }else{
                        RiskRatingManager.getInstance(ctx)
                        .setRiskLevel(licenseId, RiskLevel.Risk);
                    }
                }
                else {
                    long checkDay =  ConfigManager.getInstance(getActivity())
                            .getIntConfig(Configuration.ODT_RENEWAL_BANNER_CHECK_DAY);
                    long now = System.currentTimeMillis();
                    long expire = renewalStatus.getSubscriptionExpiryTime();
                    // Days are rounded up, so 1.5 days left gives 2. A past expiry also gives 1,
                    // which selects the singular "day left" string.
                    long remaining =
                            ((0L < (expire-now))
                                    ? ((expire-now+86400000L-1)/86400000L)
                                    : 1);
                    if (1 == type) {
                        status =
                                (1 == remaining)
                                        ? getString(ResourceIds.string.ws_subscription_status_about_to_expire_day_left)
                                        : getString(ResourceIds.string.ws_subscription_status_about_to_expire_days_left,
                                        remaining);
                        // Type 1 uses the about-to-expire strings at every remaining count, and
                        // only the colour and level change at the check-day threshold. With
                        // checkDay 7, 10 days gives Safe and 7 gives Reminding.
                        if (remaining > checkDay) {
                            color = ResourceIds.color.text_safe;
                            level = RiskLevel.Safe;
                        } else {
                            color = ResourceIds.color.text_reminder;
                            level = RiskLevel.Reminding;
                        }
                    }
                    else if ((4 != type) && (remaining <= checkDay)) {
                        color = ResourceIds.color.text_reminder;
                        level = RiskLevel.Reminding;
                        status =
                                (1 == remaining)
                                        ? getString(ResourceIds.string.ws_subscription_status_active_day_left)
                                        : getString(ResourceIds.string.ws_subscription_status_active_days_left, remaining);
                    }
                    else {
                        color = ResourceIds.color.text_safe;
                        level = RiskLevel.Safe;
                        status = getString(ResourceIds.string.ws_subscription_status_active_premium);
                    }
                    RiskRatingManager.getInstance(ctx).setRiskLevel(licenseId, level);
                }
            }
            else {
                RiskRatingManager.getInstance(ctx).setRiskLevel(licenseId, RiskLevel.Safe);
            }
            // Masking with 0xFFFFFF drops the alpha byte so %06X prints six hex digits; for
            // example 0xFFE53935 becomes "E53935" in the font colour.
            setTitle(Html.fromHtml(String.format("<font>%s</font><font color=\"#%06X\">%s</font>",
                    title,
                    ctx.getResources().getColor(color)&0xFFFFFF,
                    status)));
            if(indicatorView != null) {
                // The level's ordinal selects the indicator drawable level. The null check covers
                // a refresh before onCreateView has set the view.
                indicatorView.setImageLevel(level.ordinal());
            }

            if (!(UserProperties.getBoolean(ctx, "user_registered"))
                    || ConfigManager
                    .getInstance(ctx)
                    .isSilentActivationEnabled()) {
                // The calls only run when the state actually changes, so setHidden is not
                // repeated.
                if (!isHidden()) {
                    setHidden(true);
                }
            }
            else if (isHidden()) {
                setHidden(false);
            }
        }
    }

    @Override
    public void onStateChanged() {
        Activity ctx = getActivity();
        if (null != ctx) {
            // runOnUiThread runs the refresh at once when already on the UI thread, and otherwise
            // posts it, because refreshStatus touches views.
            ctx.runOnUiThread(refreshRunnable);
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        renewalStatus = new LicenseDelegate(getActivity());
        title = getString(ResourceIds.string.ws_subscription);
        // The hash code makes the ID distinct per fragment instance, so several instances can
        // register separately with RiskRatingManager.
        licenseId = "license.ss." + String.valueOf(this.hashCode());
        FragmentActivity ctx = getActivity();
        if (null != ctx) {
            RiskRatingManager.getInstance(ctx).register(licenseId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View rv = super.onCreateView(inflater, container, state);
        indicatorView = (ImageView) rv.findViewById(ResourceIds.id.indicator);
        return rv;
    }

    @Override
    public void onDestroy() {
        RiskRatingManager.getInstance(getActivity()).unregister(licenseId);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        renewalStatus.removeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        renewalStatus.addListener(this);
        // Refreshes right after subscribing, since changes during the pause were not delivered.
        refreshStatus();
    }
}
