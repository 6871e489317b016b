/*
 * Runs the one-tap check-up for the widget and reports its progress as a CheckUpState to
 * registered listeners. When any feature in the scan group is enabled it starts a signature
 * update, unless one is already running, followed by a full device scan; otherwise, when the
 * app-privacy group is enabled, it runs a manual app-privacy scan and listens to it. A finished or
 * failed scan triggers a background check for threats and privacy risks that can record the safe
 * share uri, and a reset back to Idle five seconds later. The state field is guarded by stateLock,
 * while the listener list has its own lock and is copied before notifying.
 */
package com.zenrivio.assistant.monitor;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.assistant.share.ShareSessionUtils;
import com.zenrivio.assistant.storage.AssistantStorage;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanResult2;
import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.junkfilou.FeatureGroup;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.share.manager.ShareUtils;
import com.zenrivio.utils.DeviceScanHelper;
import com.zenrivio.utils.UpdateRequest;
import com.zenrivio.vsm.config.ConfigManager2;
import com.zenrivio.vsm.core.scan.ScanJob;
import com.zenrivio.vsm.sdk.DeviceScanManager;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.SdkRegistry;
import com.zenrivio.vsm.sdk.ThreatManager2;

import java.util.ArrayList;
import java.util.List;

public final class CheckUpManager implements AppPrivacyManager.ApScanListener {
    /**
     * volatile lets the double-checked locking in getInstance and release see a fully built
     * instance.
     */
    private static volatile CheckUpManager instance = null;
    private Context appContext;
    private final int resetDelay = 5000;
    private ArrayList<StateListener> stateListeners = new ArrayList<>();
    private CheckUpState state = CheckUpState.Idle;
    /**
     * Guards only the state field; listeners are notified outside it.
     */
    private Object stateLock = new Object();
    /**
     * One runnable shared by every scan end, device or app-privacy, that checks for remaining
     * threats and risks.
     */
    private Runnable postScanCheck = new Runnable() {
        @Override
        public void run() {
            checkThreatsAndMarkSafe();
        }
    };

    private CheckUpManager(Context context) {
        // Only the application context is kept, since the singleton outlives any activity.
        appContext = context.getApplicationContext();
    }

    public static CheckUpManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CheckUpManager.class) {
                if (instance == null) {
                    instance = new CheckUpManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Listeners are cleared before the instance is dropped; a later getInstance builds a fresh
     * manager starting at Idle.
     */
    public static void release() {
        if (instance != null) {
            synchronized (CheckUpManager.class) {
                if (instance != null) {
                    instance.clearStateListeners();
                    instance = null;
                }
            }
        }
    }

    public enum CheckUpState {
        Idle, Updating, UpdateFinished, Scannning, ScanFail, ScanFinished
    }

    public void addStateListener(StateListener listener) {
        if (listener != null) {
            synchronized (stateListeners) {
                // Duplicates are ignored, so a listener is notified once per state change however
                // often it registers.
                if (!stateListeners.contains(listener)) {
                    stateListeners.add(listener);
                }
            }
            if (LogFacade.isLoggable("CheckUpManager", Log.DEBUG)) {
                LogFacade.debug("CheckUpManager", "regStateListener size:" + stateListeners.size());
            }
        }
    }

    public boolean startCheckUp() {
        boolean started = false;

        FeatureGroup featureGroup = new FeatureGroup(appContext, appContext.getString(ResourceIds.string.feature_vsm));
        // The device-scan group takes precedence: the app-privacy path runs only when no scan
        // feature is enabled.
        if (featureGroup.anyFeatureEnabled()) {
            McsUpdateMgr updateMgr = (McsUpdateMgr) SdkRegistry.getInstance(appContext).getService("sdk:McsUpdateMgr");
            if (updateMgr == null) {
                // Without the update service nothing starts, false is returned and the state is
                // unchanged.
                return false;
            }

            // A check-up started within five seconds of the last one ending cancels the reset
            // still pending from that run.
            if (CheckUpState.ScanFinished == getState() || CheckUpState.ScanFail == getState()) {
                BackgroundExecutor.getHandler().removeCallbacks(resetRunnable);
            }

            // With no update in flight a new one starts and the scan follows from
            // onUpdateFinished; if an update is already running the scan starts at once.
            if (updateMgr.getCurrentUpdate() == null) {
                ConfigManager2 configManager = ConfigManager2.getInstance(appContext);
                UpdateRequest.Params updateParams = new UpdateRequest.Params(
                        "UpdateWidget",
                        2,
                        configManager.getUpdateOptions(),
                        configManager.getUpdateTarget(),
                        null
                );

                updateMgr.startUpdate(updateParams, updateListener);
                // Set after startUpdate returns, so it may repeat an Updating already set by
                // onUpdateStarted; setState notifies either way.
                setState(CheckUpState.Updating);
            } else {
                startScan();
            }

            // started is true on this path even when startScan finds no scan service.
            started = true;
        } else {
            featureGroup = new FeatureGroup(appContext, appContext.getString(ResourceIds.string.feature_aa));
            if (featureGroup.anyFeatureEnabled()) {
                AppPrivacyManager.getInstance(appContext).startManualScan2();
                AppPrivacyManager.getInstance(appContext).registerScanListener(this);
                started = true;
            }
        }
        return started;
    }

    public void removeStateListener(StateListener listener) {
        if (listener != null) {
            synchronized (stateListeners) {
                stateListeners.remove(listener);
            }
            if (LogFacade.isLoggable("CheckUpManager", Log.DEBUG)) {
                LogFacade.debug("CheckUpManager", "unregStateListener size:" + stateListeners.size());
            }
        }
    }

    private boolean startScan() {
        DeviceScanManager deviceScanManager =
                (DeviceScanManager) SdkRegistry.getInstance(appContext).getService("sdk:DeviceScanMgr");
        if (deviceScanManager == null) {
            return false;
        } else {
            // Scans whose job is named DeviceScanManual are cancelled before the widget's own
            // scan, named DeviceScanWidget, is started.
            deviceScanManager.cancelScans(new DeviceScanManager.ScanFilter() {
                @Override
                public boolean accept(DeviceScanManager.ScanEvent event, boolean pending) {
                    return event != null && event.getJob() instanceof ScanJob
                            && "DeviceScanManual".equals(((ScanJob) event.getJob()).name);
                }
            }, true);

            // The scan config is set to cover apps, files and compressed files, with timeout 0, no
            // filter and no progress display.
            ConfigManager2.ScanConfig cfg = ConfigManager2.getInstance(appContext).getScanConfig();
            cfg.scanApps = true;
            cfg.scanFiles = true;
            cfg.timeout = 0;
            cfg.filter = null;
            cfg.scanCompressed = true;
            cfg.showProgress = false;

            ScanJob scanJob = DeviceScanHelper.buildDeviceScanJob(appContext,
                    "DeviceScanWidget", cfg);
            deviceScanManager.startScan(scanJob, this.scanListener);
            // Scannning is set here and again by onScanStarted, and each call notifies listeners.
            setState(CheckUpState.Scannning);
            reportScanEvent();
        }
        return true;
    }

    private void reportScanEvent() {
        ReportSink sink = new ReportManagerDelegate(appContext);
        // The usage event is sent only when the sink reports itself available.
        if (sink.isAvailable3()) {
            Report report = ReportBuilder.createReport("event");
            report.put("event", "widget_acted_upon");
            report.put("category", "Widget");
            report.put("action", "Widget Action");
            report.put("feature", "Convenience");
            report.put("label", "Scan");
            report.put("interactive", "true");
            report.put("userInitiated", "true");
            report.put("desired", "true");
            // The current floating status maps to a color label: Safe to Green, Risk to Red,
            // Reminding to Orange; any other status leaves &cd11 unset.
            StatusManager.Status status = StatusManager.getInstance(appContext).getCurrentStatus();
            if (status == StatusManager.Status.Safe) {
                report.put("&cd11", "Green");
            } else if (status == StatusManager.Status.Risk) {
                report.put("&cd11", "Red");
            } else if (status == StatusManager.Status.Reminding) {
                report.put("&cd11", "Orange");
            }
            sink.report2(report);
        }
    }

    private void setState(CheckUpState state) {
        synchronized (stateLock) {
            // Listeners are notified even when the state is unchanged, so repeated progress
            // callbacks reach them every time.
            if (state != this.state) {
                this.state = state;
            }
        }
        notifyStateListeners();
    }

    private void notifyStateListeners() {
        ArrayList<StateListener> list = null;
        synchronized (stateListeners) {
            // Copying under the lock lets listeners add or remove themselves from inside
            // onStateChanged.
            list = new ArrayList<>(stateListeners);
        }

        for (StateListener listener : list) {
            listener.onStateChanged(state);
        }
    }

    private void checkThreatsAndMarkSafe() {
        AppPrivacyManager apManager = null;
        boolean safeStatus = true;
        // do-while(false) lets each check break out as soon as a threat or a risk is found.
        do {
            ThreatManager2 threatMgr =
                    (ThreatManager2) SdkRegistry.getInstance(appContext).getService("sdk:ThreatMgr");
            if (threatMgr != null && threatMgr.getThreatCount() > 0) {
                //found threat
                safeStatus = false;
                break;
            }
            apManager = AppPrivacyManager.getInstance(appContext);
            if (apManager != null && apManager.getRiskCount() > 0) {
                //found ap risks
                safeStatus = false;
                break;
            }
        } while (false);

        // Only on a clean result is the widget_scan_share trigger count raised by one; if that
        // fires the trigger and the floating status is Safe, widget_scan is saved as last_safe_uri
        // for ShareSessionUtils.
        if (safeStatus && ShareUtils.isShareTriggered(ShareUtils.increaseTriggerCount(appContext,
                ShareSessionUtils.SHARE_TRIGGERS[4], 1L))) {
            StatusManager.Status status = StatusManager.getInstance(appContext).getCurrentStatus();
            if (StatusManager.Status.Safe == status) {
                AssistantStorage.putString(appContext, "last_safe_uri", ShareSessionUtils.SHARE_URIS[4]);
            }
        }
    }

    private DeviceScanManager.ScanListener scanListener = new DeviceScanManager.ScanListener() {
        @Override
        public void onScanStarted(DeviceScanManager.ScanEvent event) {
            LogFacade.debug("CheckUpManager", "scan start");
            setState(CheckUpState.Scannning);
        }

        @Override
        public void onObjectScanned(DeviceScanManager.ScanEvent event, ScanObj scanObj) {

        }

        @Override
        public void onObjectProgress(DeviceScanManager.ScanEvent event, ScanObj scanObj, int progress) {

        }

        @Override
        public void onScanFinished(DeviceScanManager.ScanEvent event, final int resultCode, List<ScanResult2> results) {
            LogFacade.debug("CheckUpManager", "scan finish");
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The toast appears only for this one result code; other codes finish without
                    // it.
                    if (resultCode == 6) {
                        Toast.makeText(appContext, ResourceIds.string.assistant_checkup_finished,
                                Toast.LENGTH_LONG).show();
                    }
                }
            });

            // The threat check runs on a background thread, so it may finish after listeners hear
            // ScanFinished.
            BackgroundExecutor.execute(postScanCheck);
            setState(CheckUpState.ScanFinished);
            // After five seconds resetRunnable returns the state to Idle unless another check-up
            // has started meanwhile.
            BackgroundExecutor.getHandler().postDelayed(resetRunnable, 5000);
        }

        @Override
        public void onScanFailed(DeviceScanManager.ScanEvent event) {
            LogFacade.debug("CheckUpManager", "scan fail");
            BackgroundExecutor.execute(postScanCheck);
            // A failure runs the same threat check and reset as a finished scan, but shows no
            // toast.
            setState(CheckUpState.ScanFail);
            BackgroundExecutor.getHandler().postDelayed(resetRunnable, 5000);
        }

        @Override
        public void onResultReported(DeviceScanManager.ScanEvent event, ScanResult2 result) {

        }
    };

    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            // The state is checked again when the reset fires, so a run that has moved on to
            // Updating or Scannning is left alone.
            if (CheckUpState.ScanFinished == getState() ||
                    CheckUpState.ScanFail == getState()) {
                setState(CheckUpState.Idle);
            }
        }
    };

    private McsUpdateMgr.UpdateListener updateListener = new McsUpdateMgr.UpdateListener() {
        @Override
        public void onUpdateStarted(McsUpdateMgr.UpdateInfo info) {
            LogFacade.debug("CheckUpManager", "update start");
            setState(CheckUpState.Updating);
        }

        @Override
        public void onUpdateProgress(McsUpdateMgr.UpdateInfo info) {
            setState(CheckUpState.Updating);
        }

        @Override
        public void onUpdateFinished(McsUpdateMgr.UpdateInfo info) {
            LogFacade.debug("CheckUpManager", "update finish");
            // UpdateFinished holds only until startScan sets Scannning; if no scan service exists
            // the state stays at UpdateFinished and no reset is scheduled.
            setState(CheckUpState.UpdateFinished);
            startScan();
        }

        @Override
        public void onProfileReceived(UpdateProfile arg0) {

        }
    };

    public CheckUpState getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    public void clearStateListeners() {
        synchronized (stateListeners) {
            stateListeners.clear();
        }
    }

    public interface StateListener {
        void onStateChanged(CheckUpState state);
    }

    /**
     * App-privacy progress callbacks only hold the state at Scannning.
     */
    @Override
    public void onAppReputation(int i, int j, String s) {
        LogFacade.debug("CheckUpManager", "AP scanning");
        setState(CheckUpState.Scannning);
    }

    @Override
    public void onStart2() {
        LogFacade.debug("CheckUpManager", "AP scanning");
        setState(CheckUpState.Scannning);
    }

    @Override
    public void onFinish2() {
        LogFacade.debug("CheckUpManager", "AP scan finish");
        // An app-privacy finish always shows the toast, then runs the same threat check and
        // five-second reset as a device scan.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, ResourceIds.string.assistant_checkup_finished,
                        Toast.LENGTH_LONG).show();
            }
        });
        BackgroundExecutor.execute(postScanCheck);
        setState(CheckUpState.ScanFinished);
        BackgroundExecutor.getHandler().postDelayed(resetRunnable, 5000);
    }
}
