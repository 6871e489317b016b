/*
 * Shows a banner after a successful renewal and closes it automatically after a configured delay.
 * Visibility is owned by the shared ActivationFragmentHelper, which this fragment observes between
 * onStart and onStop. update shows or hides the banner from the helper's flag. Auto-close posts a
 * runnable on the main-thread handler that clears that flag. The start time is kept in nanoseconds
 * and saved in instance state, so a recreated fragment can schedule only the remaining delay. When
 * an app store is present, a rate button opens the store page for this package.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.property.ProductProperties;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.Observable;
import java.util.Observer;

public class RenewalSucceedBannerFragment
        extends BannerFragment
        implements Observer {

    /**
     * Shared singleton that holds the banner-visible flag; clearing it hides this banner through
     * update.
     */
    private final ActivationFragmentHelper renewalNotifier = ActivationFragmentHelper.getInstance();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int fallbackDelay = 10000;
    private long autoCloseDelay;
    private final Runnable autoCloseRunnable = new Runnable() {
        @Override
        public void run() {
            renewalNotifier.setBannerVisible(false);
        }
    };
    /**
     * Zero means no auto-close is pending; otherwise it holds the System.nanoTime value when the
     * countdown began.
     */
    private long startTimestamp = 0;

    /**
     * Lets update start the countdown on the UI thread when the banner is already visible.
     */
    private final Runnable scheduleCloseRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleAutoClose();
        }
    };

    @Override
    protected void initialize(Context ctx) {
        super.initialize(ctx);
        layoutId = ResourceIds.layout.renewal_succeed_banner;
    }

    @Override
    protected void onClose() {
        /* User wants to see it no more */
        renewalNotifier.setBannerVisible(false);
    }

    @Override
    protected void onVisibilityChanged(final int visibility) {
        super.onVisibilityChanged(visibility);
        if (View.VISIBLE == visibility) {
            scheduleAutoClose();
            reportBannerShown();
        } else {
            cancelAutoClose();
        }
    }

    public static boolean isAmazonDevice() {
        return (CommonPhoneUtils.isAmazonBuild());
    }

    public String getStoreUrlPrefix() {
        String storeUrlPrefix = "market://details?id=";

        // Uses the Amazon store scheme on Amazon builds or when CommonPhoneUtils asks for it;
        // otherwise it uses the market scheme.
        if (isAmazonDevice() || CommonPhoneUtils.shouldUseAmazonStore(getActivity())) {
            storeUrlPrefix = "amzn://apps/android?p=";
        }

        return storeUrlPrefix;
    }

    private void reportBannerShown() {
        ReportSink report = new ReportManagerDelegate(getContext());
        if (report.isAvailable()) {
            Report r = ReportBuilder.createReport("screen");
            r.putField("feature", "General");
            r.putField("screen", "Payment - Order Complete - Banner");
            r.putField("userInitiated", "");
            r.putField("desired", "true");
            report.report(r);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (null != savedInstanceState) {
            startTimestamp = savedInstanceState.getLong("mfe:renewal:timestamp");
            if (0 != startTimestamp) {
                // The elapsed nanoseconds are converted to ms. For example, a 10000 ms delay with
                // 4000 ms already gone posts after 6000 ms, and an overrun gives a delay of 0.
                final long remaining = autoCloseDelay - ((System.nanoTime() - startTimestamp) / 1000000);
                handler.postDelayed(autoCloseRunnable, ((remaining >= 0) ? remaining : 0));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context ctx = getActivity();

        // The config value is in seconds; multiplying by 1000 gives the handler delay in ms.
        autoCloseDelay =
                ConfigManager.getInstance(ctx).getIntConfig(
                        ConfigManager.Configuration.ODT_RENEWAL_AUTO_CLOSE_TIME) * 1000;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setTitle(getString(ResourceIds.string.ws_renewal_succeed_title));
        setSummary(
                getString(ResourceIds.string.ws_renewal_succeed_summary,
                        ProductProperties.getString(getActivity(),
                                "product_name")));

        // Without an app store, both the rate button and the summary are hidden, leaving only the
        // title.
        if (CommonPhoneUtils.isAmazonAppstorePresent(getActivity())) {
            v.findViewById(ResourceIds.id.rate).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Activity ctx = getActivity();
                            if (null != ctx) {
                                ctx.startActivity(
                                        new Intent(Intent.ACTION_VIEW)
                                                .setData(Uri.parse(getStoreUrlPrefix()
                                                        + ctx.getPackageName()))
                                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }

                            // Rating also dismisses the banner for good through the shared flag.
                            onClose();
                        }
                    });
        } else {
            v.findViewById(ResourceIds.id.rate).setVisibility(View.GONE);
            v.findViewById(ResourceIds.id.summary).setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        /*
         * Closing the Activity should close the banner as well
         */
        if (getActivity().isFinishing() && (View.VISIBLE == getView().getVisibility())) {
            renewalNotifier.setBannerVisible(false);
        }
        cancelAutoClose();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putLong("mfe:renewal:timestamp", startTimestamp);
    }

    @Override
    public void onStart() {
        super.onStart();

        renewalNotifier.addObserver(this);
        // Syncs with the current flag at once, because a notification may have been missed while
        // stopped.
        update(null, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        renewalNotifier.deleteObserver(this);
    }

    @Override
    public void update(Observable o, Object arg) {
        Activity ctx = getActivity();
        if (null != ctx) {
            boolean needBanner = renewalNotifier.isBannerVisible();
            // A mismatch between the need and the hidden state flips the state. A banner that is
            // already shown only (re)starts its countdown.
            if (needBanner == isHidden()) {
                setHidden(!needBanner);
            } else if (needBanner) {
                ctx.runOnUiThread(scheduleCloseRunnable);
            }
        }
    }

    private void scheduleAutoClose() {
        // The guard stops repeated calls from stacking more than one close runnable.
        if (0 == startTimestamp) {
            startTimestamp = System.nanoTime();
            handler.postDelayed(autoCloseRunnable, autoCloseDelay);
        }
    }

    private void cancelAutoClose() {
        handler.removeCallbacks(autoCloseRunnable);
        startTimestamp = 0;
    }
}
