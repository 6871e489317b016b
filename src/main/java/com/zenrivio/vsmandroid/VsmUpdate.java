/*
 * Fragment that starts a manual signature update and shows its progress, status text, SDB version
 * and last update and check dates. McsUpdateMgr, looked up from SdkRegistry, reports update events
 * to updateListener. The listener records status and then calls scheduleRefresh, which funnels
 * every redraw through refreshRunnable on one Handler. forceShow is mirrored into ConfigManager2
 * under APP/forceShowUpdate so a panel opened by the user stays visible across pause and resume.
 * onResume registers the listener at most once, and onDestroy removes it.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.intel.android.logging.LogFacade;
import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.R;
import com.zenrivio.utils.UpdateHelper;
import com.zenrivio.vsm.config.ConfigManager2;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.SdkRegistry;
import com.ixsarix.utils.DateUtils;

public class VsmUpdate extends FeatureFragment {

    private String statusMessage = null;

    private TextView titleText = null;

    private TextView summaryText = null;

    private TextView statusText = null;

    private ProgressBar progressBar = null;

    private ImageButton cancelButton = null;

    private TextView sdbVersionText = null;

    private TextView lastUpdateDateText = null;

    private TextView lastCheckDateText = null;

    /**
     * Fraction from 0 to 1 set by retrieveProgressInfo and scaled to the bar's maximum in
     * updateViews.
     */
    private float progress = 0.0f;

    private LinearLayout progressLayout;

    /**
     * Decides whether updateViews shows the progress panel or hides it.
     */
    private boolean showProgress = false;

    /**
     * True once the user opens a running update; it makes isInitialUpdate accept every update, so
     * non-initial updates also drive the panel.
     */
    private boolean forceShow = false;

    /**
     * Time of the last finished update that was shown; refreshRunnable uses it to keep the result
     * visible briefly after the update ends.
     */
    private long lastShowTime = Long.MIN_VALUE;

    private McsUpdateMgr updateMgr = null;

    /**
     * Guards against adding updateListener twice when onResume runs more than once.
     */
    private boolean listenerRegistered = false;

    /**
     * Created without a looper argument, so it posts to the thread that constructed the fragment;
     * all refresh work runs there.
     */
    private Handler handler = new Handler();

    /**
     * Single redraw path. The panel stays up while the manager reports a current update. After the
     * update ends it may stay up a little longer: if the run at 200 ms after a finish sees 200 <
     * 1000, it keeps the panel, posts again at 2000 ms, and that later run, about 2200 ms after
     * the finish, hides the panel.
     */
    private final Runnable refreshRunnable = new Runnable() {
        public void run() {
            // The fragment may be detached when a delayed post fires; views and resources are not
            // touched then.
            if (null == VsmUpdate.this.getActivity()) {
                return;
            }
            if (VsmUpdate.this.updateMgr != null) {
                VsmUpdate.this.showProgress = (VsmUpdate.this.updateMgr.getCurrentUpdate() != null);
            }
            if (!VsmUpdate.this.showProgress) {
                LogFacade.debug("VsmUpdate", "no more updates for progress");
                if (System.currentTimeMillis() - VsmUpdate.this.lastShowTime < 1000L) {
                    LogFacade.debug("VsmUpdate", "show for another 5 seconds");
                    VsmUpdate.this.showProgress = true;
                    VsmUpdate.this.handler.postDelayed(VsmUpdate.this.refreshRunnable, 2000L);
                }
                VsmUpdate.this.refreshInfo();
            }
            VsmUpdate.this.updateViews();
        }
    };

    private McsUpdateMgr.Status status = McsUpdateMgr.Status.Ready;

    private boolean updated = false;

    /**
     * Callbacks for updates that pass isInitialUpdate drive status and redraws; other updates only
     * refresh the version and date labels.
     */
    private McsUpdateMgr.UpdateObserver updateListener = new McsUpdateMgr.UpdateObserver() {
        public void onUpdateStarted(McsUpdateMgr.UpdateInfo info) {
            if (isInitialUpdate(info)) {
                VsmUpdate.this.status = info.getStatus();
                VsmUpdate.this.updated = info.isUpdated();
                scheduleRefresh(0);
            }
        }

        public void onProfileChanged(UpdateProfile profile) {
            // Do nothing for status
        }

        public void onUpdateFinished(McsUpdateMgr.UpdateInfo info) {
            if (isInitialUpdate(info)) {
                VsmUpdate.this.status = info.getStatus();
                VsmUpdate.this.updated = info.isUpdated();
                // Sets the start of the short display window that refreshRunnable checks after a
                // finished update.
                lastShowTime = System.currentTimeMillis();
                scheduleRefresh(200);
            } else {
                VsmUpdate.this.updated = info.isUpdated();
                final Runnable refresh = new Runnable() {
                    public void run() {
                        refreshInfo();
                    }
                };

                handler.post(refresh);
            }
            // Each finished update clears the forced display and persists that, so the next
            // onResume does not reopen the panel.
            VsmUpdate.this.forceShow = false;
            ConfigManager2.getInstance(VsmUpdate.this.getActivity()).setConfig("APP", "forceShowUpdate",
                    String.valueOf(forceShow));
        }

        public void onUpdateProgress(McsUpdateMgr.UpdateInfo info) {
            if (isInitialUpdate(info)) {
                VsmUpdate.this.updated = info.isUpdated();
                VsmUpdate.this.status = info.getStatus();
                scheduleRefresh(0);
            }
        }
    };

    /**
     * Title shows "update now" in the idle and terminal states and "updating" otherwise. The
     * cancel button appears only while connecting or downloading.
     */
    private void updateViews() {
        if ((McsUpdateMgr.Status.Ready == status) || (McsUpdateMgr.Status.Canceled == status)
                || (McsUpdateMgr.Status.Failed == status) || (McsUpdateMgr.Status.Succeeded == status)) {
            titleText.setText(R.string.vsm_str_menu_item_update_now);
        } else {
            titleText.setText(R.string.vsm_str_updating);
        }
        if (showProgress) {
            retrieveProgressInfo(status);

            if (statusMessage != null) {
                statusText.setText(statusMessage);
                statusText.setVisibility(View.VISIBLE);
            }

            // For example, with a maximum of 100 and progress 0.45, the bar is set to 45; the cast
            // truncates.
            progressBar.setProgress((int) (progress * progressBar.getMax()));
            progressBar.setVisibility(View.VISIBLE);

            if ((McsUpdateMgr.Status.Connecting == status) || (McsUpdateMgr.Status.Downloading == status)) {
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        // Status is checked again at click time because it may have moved on since
                        // the listener was attached.
                        if ((McsUpdateMgr.Status.Connecting == status)
                                || (McsUpdateMgr.Status.Downloading == status)) {
                            if (VsmUpdate.this.updateMgr != null) {
                                VsmUpdate.this.updateMgr.cancelUpdate(new McsUpdateMgr.CancelFilter() {
                                    // Accepts an update for cancelling only when the cancel
                                    // request is marked as forced.
                                    public boolean shouldCancel(McsUpdateMgr.UpdateInfo updateProgress,
                                            boolean force) {
                                        return force;
                                    }
                                }, true);
                                // Re-reads the status at once so the panel reflects the cancel
                                // without waiting for the next callback.
                                status = UpdateHelper.getUpdateStatus(VsmUpdate.this.getActivity());
                                scheduleRefresh(0);
                            }
                        } else if (LogFacade.isLoggable("VsmUpdate", Log.DEBUG)) {
                            LogFacade.debug("VsmUpdate", "ignore cancel action mStatus: " + String.valueOf(status));
                        }
                    }
                });
            } else {
                cancelButton.setVisibility(View.INVISIBLE);
            }
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            statusText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws first, then starts a request of type "UpdateManual". isInitialUpdate does not treat
     * that type as initial, so its callbacks move the panel only while forceShow is set.
     */
    private void startManualUpdate() {
        scheduleRefresh(0);

        ConfigManager2 configManager = ConfigManager2.getInstance(getActivity().getApplicationContext());
        UpdateHelper.UpdateRequest updateRequest = new UpdateHelper.UpdateRequest("UpdateManual", 2,
                configManager.getUpdateRequestSetting(), configManager.getUpdateRequestOption(), null);
        updateMgr.startUpdate(updateRequest, null);
    }

    private void setDateText(TextView textView, String key) {
        Context context = getActivity();
        if (null != context) {
            // The stored value is parsed as epoch milliseconds; a non-numeric value makes
            // Long.valueOf throw.
            String value = ConfigManager2.getInstance(context.getApplicationContext()).getConfig("UPDATE", key);
            // A missing value or the default timestamp means no update has happened yet.
            if ((null == value) || value.equals("1318818380000")) {
                textView.setText(context.getResources().getString(R.string.vsm_str_update_never_update));
            } else {
                textView.setText(DateUtils.formatDate(context, Long.valueOf(value).longValue()));
            }
        }
    }

    /**
     * Maps each phase to a fixed share of the bar: Ready 0, Connecting 0.05, Downloading 0.25 to
     * 0.75, Installing and Canceling 0.75, and the end states 1.0. If the download reports 0.4,
     * progress becomes 0.25 + 0.2 = 0.45. A status not listed leaves the previous message and
     * progress in place.
     */
    private void retrieveProgressInfo(McsUpdateMgr.Status status) {
        if (LogFacade.isLoggable("VsmUpdate", Log.DEBUG)) {
            LogFacade.debug("VsmUpdate", "retrieveProgressInfo status is " + status);
            LogFacade.debug("VsmUpdate", "retrieveProgressInfo mUpdated is " + updated);
        }
        if (status == McsUpdateMgr.Status.Ready) {
            statusMessage = getString(R.string.vsm_str_update_status_connecting);
            progress = 0;
        } else if (status == McsUpdateMgr.Status.Connecting) {
            statusMessage = getString(R.string.vsm_str_update_status_connecting);
            progress = 0.05f;
        } else if (status == McsUpdateMgr.Status.Downloading) {
            statusMessage = getString(R.string.vsm_str_update_status_downloading);
            progress = 0.25f + UpdateHelper.getDownloadProgress(getActivity()) * 0.50f;
        } else if (status == McsUpdateMgr.Status.Installing) {
            statusMessage = getString(R.string.vsm_str_update_status_installing);
            progress = 0.75f;
        } else if (status == McsUpdateMgr.Status.Canceling) {
            statusMessage = getString(R.string.vsm_str_update_status_canceling);
            progress = 0.75f;
        } else if (status == McsUpdateMgr.Status.Canceled) {
            // updated distinguishes an update that ended this way after installing a new package,
            // which adds the SDB version to the message, from one that installed nothing.
            if (!updated) {
                statusMessage = getString(R.string.vsm_str_update_result_canceled);
            } else {
                String sdbVer = updateMgr.getSdbVersion();
                statusMessage = getString(R.string.vsm_str_update_result_canceled_new, sdbVer);
            }

            progress = 1.0f;
        } else if (status == McsUpdateMgr.Status.Failed) {
            if (!updated) {
                statusMessage = getString(R.string.vsm_str_update_result_failed);
            } else {
                String sdbVer = updateMgr.getSdbVersion();
                statusMessage = getString(R.string.vsm_str_update_result_failed_new, sdbVer);
            }

            progress = 1.0f;
        } else if (status == McsUpdateMgr.Status.Succeeded) {
            String sdbVer = updateMgr.getSdbVersion();
            if (!updated) {
                statusMessage = getString(R.string.vsm_str_update_result_no_new_package);
            } else {
                statusMessage = getString(R.string.vsm_str_update_result_new_package) + sdbVer;
            }

            progress = 1.0f;
        }
    }

    /**
     * True when forceShow is set, or when the request is an UpdateHelper.UpdateRequest of type
     * "UpdateInitial". A null request, another request class or another type falls back to
     * forceShow.
     */
    private boolean isInitialUpdate(McsUpdateMgr.UpdateInfo info) {
        boolean ret = forceShow;
        McsUpdateMgr.Request req = info.getRequest();
        if (req != null) {
            String type = "unknown";
            if (req instanceof UpdateHelper.UpdateRequest) {
                type = ((UpdateHelper.UpdateRequest) req).type;
            }

            if ("UpdateInitial".equals(type)) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Removing the pending run first keeps at most one refresh queued, so bursts of progress
     * callbacks collapse into one redraw.
     */
    private void scheduleRefresh(int delay) {
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, delay);
    }

    /**
     * Each label is optional in the layout; updateMgr is dereferenced whenever the version label
     * exists.
     */
    private void refreshInfo() {
        if (sdbVersionText != null) {
            sdbVersionText.setText(updateMgr.getSdbVersion());
        }
        if (lastUpdateDateText != null) {
            setDateText(lastUpdateDateText, "LastUpdateDate");
        }
        if (lastCheckDateText != null) {
            setDateText(lastCheckDateText, "LastCheckDate");
        }
    }

    @Override
    protected void initializeAttributes(Context context) {
        super.initializeAttributes(context);
        layoutResId = R.layout.update_progress_fragment;
        disabledIconResId = R.drawable.vsm_mss_update_disabled;
    }

    @Override
    public void onActivityCreated(final Bundle icicle) {
        LogFacade.debug("VsmUpdate", "onActivityCreated");
        super.onActivityCreated(icicle);

        // The manager may be missing from the registry, so every later use checks it for null.
        updateMgr = (McsUpdateMgr) SdkRegistry.getInstance(getActivity().getApplicationContext())
                .getComponent("sdk:McsUpdateMgr");
        if (updateMgr != null) {
            refreshInfo();
        }
    }

    @Override
    public boolean performFeatureAction() {
        Activity activity = getActivity();
        if (activity != null) {
            updateMgr = (McsUpdateMgr) SdkRegistry.getInstance(activity.getApplicationContext())
                    .getComponent("sdk:McsUpdateMgr");
            if (updateMgr != null) {
                if (updateMgr.getCurrentUpdate() == null) {
                    startManualUpdate();
                } else {
                    scheduleRefresh(0);
                }

                status = UpdateHelper.getUpdateStatus(activity);
                if (updateMgr.getCurrentUpdate() != null) {
                    // Persisting forceShow lets onResume restore the open panel after the fragment
                    // is paused.
                    showProgress = true;
                    forceShow = true;
                    ConfigManager2.getInstance(getActivity()).setConfig("APP", "forceShowUpdate",
                            String.valueOf(forceShow));
                }
                updateViews();
            }
        }
        notifyActionPerformed();
        return true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View retval = super.onCreateView(inflater, container, savedInstanceState);
        titleText = (TextView) retval.findViewById(R.id.title);
        summaryText = (TextView) retval.findViewById(R.id.summary);
        statusText = (TextView) retval.findViewById(R.id.status);
        progressBar = (ProgressBar) retval.findViewById(R.id.progress_bar);
        cancelButton = (ImageButton) retval.findViewById(R.id.cancel_button);
        progressLayout = (LinearLayout) retval.findViewById(R.id.progress_layout);
        sdbVersionText = (TextView) retval.findViewById(R.id.id_update_sdb_ver);
        lastUpdateDateText = (TextView) retval.findViewById(R.id.id_update_last_update_date);
        lastCheckDateText = (TextView) retval.findViewById(R.id.id_update_last_check_date);
        // Everything but the title starts hidden until updateViews decides what to show.
        summaryText.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        return retval;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (updateMgr != null) {
            // Pairs with the registration in onResume so the manager stops calling into a
            // destroyed fragment.
            updateMgr.unregisterObserver(updateListener);
            listenerRegistered = false;
        }
    }

    @Override
    public void onPause() {
        LogFacade.debug("VsmUpdate", "onPause");
        // Drops any queued redraw so no refresh runs while paused; the panel is hidden and
        // onResume decides whether to show it again.
        handler.removeCallbacks(refreshRunnable);
        showProgress = false;
        updateViews();
        super.onPause();
    }

    @Override
    public void onResume() {
        LogFacade.debug("VsmUpdate", "onResume");
        super.onResume();
        // Restores the forced display state that performFeatureAction saved before the pause.
        forceShow = ConfigManager2.getInstance(getActivity()).getBooleanConfig("APP", "forceShowUpdate", false);
        if (updateMgr != null) {
            McsUpdateMgr.UpdateInfo info = updateMgr.getCurrentUpdate();
            if (info != null) {
                if (isInitialUpdate(info)) {
                    showProgress = true;
                }
            } else {
                // With no running update, the saved forced flag is stale, so it is cleared in
                // memory and in config.
                forceShow = false;
                showProgress = false;
                ConfigManager2.getInstance(getActivity()).setConfig("APP", "forceShowUpdate",
                        String.valueOf(forceShow));
            }
            if (showProgress) {
                // Status is re-read directly because callbacks that arrived while paused did not
                // redraw the views.
                status = UpdateHelper.getUpdateStatus(getActivity());
            }
        }
        updateViews();
        if ((!listenerRegistered) && (updateMgr != null)) {
            updateMgr.registerObserver(updateListener);
            listenerRegistered = true;
        }
    }
}
