/*
 * Shows a banner that warns of an expired or soon-to-expire subscription, driven by license
 * callbacks and values from ConfigManager. onCreate loads the license delegate and three config
 * values: the check day, the reappear day and a persisted "closed" flag. onStart registers as a
 * license listener and syncs right away. Each state change recomputes shouldShowBanner and either
 * toggles the hidden state or refreshes the text on the UI thread. Closing the banner sets two
 * flags: a session flag kept in instance state, and the persisted config flag that
 * shouldShowBanner consults and resets.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.license.LicenseApi;
import com.zenrivio.license.LicenseDelegate;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.property.UserProperties;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.concurrent.TimeUnit;

public class  RenewalExpiredBannerFragment
        extends BannerFragment
        implements LicenseListener {
    /**
     * One day in milliseconds, used to round the remaining time up to whole days.
     */
    private static final long MILLISECONDS_PER_DAY = TimeUnit.DAYS.toMillis(1);

    private int checkDay;
    private int reappearDay;
    /**
     * Persisted copy of the user's close, loaded in onCreate and written only through
     * persistBannerClosed.
     */
    private boolean bannerClosed;

    protected LicenseApi renewalStatus;
    private ConfigManager configManager;

    /**
     * Session-only close, carried across recreation through the saved instance state; while true,
     * onStateChanged never asks for the banner.
     */
    private boolean closedByUser = false;

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshBanner();
        }
    };

    @Override
    protected void initialize(Context ctx) {
        super.initialize(ctx);
        layoutId = ResourceIds.layout.renewal_banner;
        intentAction = CommonPhoneUtils.getUpsellIntent(ctx.getApplicationContext())
                .getAction();
        Bundle bundle = new Bundle();
        bundle.putString("ga_data_trail", "Renewal Expired banner");
        intentExtras = bundle;
    }

    protected void reportBannerShown(RiskLevel newLevel) {
        // Reports only the two levels that refreshBanner produces: Risk maps to the trigger "Red"
        // and Reminding to "Orange". Nothing is sent when the report sink is unavailable.
        if ((newLevel == RiskLevel.Risk) ||
                (newLevel == RiskLevel.Reminding)) {
            ReportSink report = new ReportManagerDelegate(getContext());
            if (report.isAvailable()) {
                Report r = ReportBuilder.createReport("screen");
                r.putField("feature", "General");
                r.putField("screen", "Payment - Expiry Alert - Banner");

                r.putField("userInitiated", "");
                if (newLevel == RiskLevel.Risk) {
                    r.putField("trigger", "Red");
                }
                else if (newLevel == RiskLevel.Reminding) {
                    r.putField("trigger", "Orange");
                }
                report.report(r);
            }
        }
    }

    /**
     * Updates the in-memory flag first, so a UseConfigSpecificMethod failure still affects this
     * instance, although the value is then not stored.
     */
    private void persistBannerClosed(boolean close) {
        bannerClosed = close;
        try {
            configManager
                    .setConfigValue(
                            Configuration.ODT_RENEWAL_BANNER_CLOSED,
                            String.valueOf(bannerClosed) );
        } catch (UseConfigSpecificMethod e) {
            /*
             * do nothing
             */
        }
    }

    @Override
    protected void onClose() {
        super.onClose();
        closedByUser = true;
        persistBannerClosed(true);
    }

    @Override
    protected void onVisibilityChanged(int visibility) {
        super.onVisibilityChanged(visibility);
        // Rechecks on each show, because conditions may have changed while the banner was hidden.
        if (View.VISIBLE == visibility) {
            if (shouldShowBanner()) {
                refreshBanner();
            }
            else {
                setViewVisibility(View.GONE);
            }
        }
    }

    public void refreshBanner() {
        if (getActivity() != null) {
            ConfigManager configManager = ConfigManager.getInstance(getActivity());
        	// Proceeds when no config manager is returned or when purchase and promotion controls
        	// are enabled; otherwise the banner keeps its previous text.
        	if(configManager == null || configManager.getBooleanConfig(Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS)) {
                int type = renewalStatus.getSubscriptionType();
                long now = System.currentTimeMillis();
                long expire = renewalStatus.getSubscriptionExpiryTime();
                // Rounds up to whole days: 1.5 days left gives (1.5d + 1d − 1 ms) / 1d = 2, and
                // exactly one day gives 1. An expiry at or before now also counts as 1, so the
                // "one" strings are used.
                long remaining =
                        ((0L < (expire-now))
                                ? ((expire-now+MILLISECONDS_PER_DAY-1)/MILLISECONDS_PER_DAY)
                                : 1);

                CharSequence title, summary;
                RiskLevel level;
                boolean trial = false;

                // Type 2 selects the expired strings at Risk level. Whether it reads as a trial
                // depends on the previous subscription type being 1.
                if (2 == type) {
                    trial = (1 ==
                            renewalStatus.getPreviousSubscriptionType());
                    level = RiskLevel.Risk;
                    title =
                            getString(trial
                                            ? ResourceIds.string.ws_renewal_trial_title_expired
                                            : ResourceIds.string.ws_renewal_subscription_title_expired);
                    summary =
                            getString(trial
                                            ? ResourceIds.string.ws_renewal_trial_summary_expired
                                            : ResourceIds.string.ws_renewal_subscription_summary_expired);
                }
                else {
                    // Any other type is a reminder; only type 1 uses the trial wording.
                    if (1 == type) {
                        trial = true;
                    }
                    level = RiskLevel.Reminding;
                    title =
                            (1 == remaining)
                                    ? getString((trial
                                            ? ResourceIds.string.ws_renewal_trial_title_one
                                            : ResourceIds.string.ws_renewal_subscription_title_one))
                                    : getString((trial
                                            ? ResourceIds.string.ws_renewal_trial_title_other
                                            : ResourceIds.string.ws_renewal_subscription_title_other), remaining);
                    summary =
                            getString(
                                    trial
                                            ? ResourceIds.string.ws_renewal_trial_summary
                                            : ResourceIds.string.ws_renewal_subscription_summary);
                }

                reportBannerShown(level);

                setRiskLevel(level);
                setTitle(title);
                setSummary(summary);
                // Risk-level banners cannot be closed; only reminders can.
                setClosable((RiskLevel.Risk == level) ? false : true);
            }
        }
    }

    protected boolean shouldShowBanner() {
        boolean show = false;

        // Unregistered users never see the banner.
        if (UserProperties.getBoolean(getActivity(), "user_registered")) {
            int type = renewalStatus.getSubscriptionType();
            long now = System.currentTimeMillis();
            long expire = renewalStatus.getSubscriptionExpiryTime();
            // Unlike refreshBanner, an expiry in the past gives 0 here, not 1.
            long remaining = ((0L < (expire-now)) ? ((expire-now+MILLISECONDS_PER_DAY-1)/MILLISECONDS_PER_DAY) : 0);

            // With say checkDay 7 and reappearDay 1, a type 1 or 3 licence with 5 days left shows
            // only if the user has not closed it, while at 1 day left it shows even after a close.
            // Type 2 always shows.
            if (
                    ((1 == type) ||
                            (3 == type)) &&
                            ((remaining <= reappearDay) || (remaining <= checkDay))) {
                show = ((remaining <= reappearDay) || !bannerClosed);
            }
            else if (2 == type) {
                show = true;
            }
            else if (bannerClosed) {
                // Outside the window, a stored close is cleared, so the banner can show again the
                // next time the window is reached.
                persistBannerClosed(false);
            }
        }

        return show;
    }

    @Override
    public void onStateChanged() {
        Activity ctx = getActivity();
        if (null != ctx) {
            boolean needBanner =
                    ConfigManager.getInstance(ctx.getApplicationContext())
                            .getBooleanConfig(Configuration.ODT_ALLOWED)
                            && !closedByUser
                            && shouldShowBanner();

            // If the current hidden state does not match the need, flip it. If the banner is
            // already shown and still needed, only its text is refreshed.
            if (needBanner == isHidden()) {
                setHidden(!needBanner);
            }
            else if (needBanner) {
                ctx.runOnUiThread(refreshRunnable);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (null != savedInstanceState) {
            // Restores the session close so a recreated fragment stays dismissed.
            closedByUser = savedInstanceState.getBoolean("mfe:savedClosedByUser");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context ctx = getActivity().getApplicationContext();
        renewalStatus = new LicenseDelegate(ctx);
        configManager = ConfigManager.getInstance(ctx);
        checkDay =
                configManager
                        .getIntConfig(Configuration.ODT_RENEWAL_BANNER_CHECK_DAY);
        reappearDay =
                configManager
                        .getIntConfig(Configuration.ODT_RENEWAL_BANNER_REAPPER_DAY);
        bannerClosed =
                configManager
                        .getBooleanConfig(Configuration.ODT_RENEWAL_BANNER_CLOSED);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putBoolean("mfe:savedClosedByUser", closedByUser);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered before the first sync so changes after onStart are not missed; onStop removes
        // it, so callbacks only arrive while started.
        renewalStatus.addListener(this);
        onStateChanged();
    }

    @Override
    public void onStop() {
        renewalStatus.removeListener(this);

        super.onStop();
    }
}
