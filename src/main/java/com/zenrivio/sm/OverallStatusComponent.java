/*
 * Reports the device's overall protection status by sending an OverallStatusCommand when license
 * state, scan settings, configuration, protection storage, threats, scans or engine updates
 * change. Nothing is sent unless the "user_registered" user property is true. initialize registers
 * for license changes and calls onStateChanged, which recomputes the three static license flags.
 * It then calls updateObservers, which attaches this object to, or detaches it from, the scan,
 * update, threat and config managers, the settings storage agent and the privacy callback. Threats
 * cleaned while a scan runs are buffered in pendingThreats, passed to CdwObserver when the scan
 * finishes, and then cleared.
 */
package com.zenrivio.sm;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;
import com.intel.android.storage.Storage;
import com.zenrivio.AppPrivacy.config.AppPrivacyCallback;
import com.zenrivio.AppPrivacy.listener.ConfigChangeListener;
import com.zenrivio.android.mmssuite.SAStorage;
import com.zenrivio.android.mmssuite.SAStorageAgent;
import com.zenrivio.command.CommandHandler;
import com.zenrivio.component.ComponentAction;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanProgress;
import com.zenrivio.dsf.scan.core.ScanResult2;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.mcs.engine.EngineUpdater;
import com.zenrivio.property.UserProperties;
import com.zenrivio.resources.R;
import com.zenrivio.sm.commands.OverallStatusCommand;
import com.zenrivio.utils.DeviceScanHelper;
import com.zenrivio.utils.LogRecorder;
import com.zenrivio.vsm.cdw.CdwObserver;
import com.zenrivio.vsm.config.ConfigManager2;
import com.zenrivio.vsm.core.scan.ScanJob;
import com.zenrivio.vsm.sdk.DeviceScanManager;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.SdkRegistry;
import com.zenrivio.vsm.sdk.ThreatManager2;
import com.zenrivio.vsm.storage.SettingsStorage;
import com.ixsarix.dataStorage.AppConfigStore;

import java.util.LinkedList;
import java.util.List;

/**
 * One object acts as the listener for every source it registers with, so each callback below runs
 * on whatever thread that source uses.
 */
public class OverallStatusComponent implements Storage.Listener, ConfigChangeListener, ComponentAction,
        LicenseObserver, ConfigManager2.ConfigListener, McsUpdateMgr.UpdateObserver,
        DeviceScanManager.DeviceScanListener, ThreatManager2.ThreatListener {
    private static final String TAG = OverallStatusComponent.class.getSimpleName();
    protected final Context context;
    /**
     * The license flags are static, so they are shared by all instances. onStateChanged writes
     * them, and command sends and observer selection read them.
     */
    public static boolean saLicensed = false;
    public static boolean aaLicensed = false;
    public static boolean vsmLicensed = false;
    /**
     * A running total that onScanFinished adds to for each pending entry in state "1".
     */
    int threatCount = 0;
    /**
     * Holds threats cleaned during the current scan. onScanStarted and onScanFinished clear it.
     */
    List<ThreatEntry> pendingThreats = new LinkedList<ThreatEntry>();

    /**
     * Stays null until initialize runs, which is why the storage register and unregister methods
     * check for null.
     */
    private SAStorage storageAgent;

    /**
     * registerObservers fills these manager references. unregisterObservers detaches from the ones
     * cached by the last registration.
     */
    private ConfigManager2 vsmConfig = null;
    private SdkRegistry sdkManager = null;
    private DeviceScanManager deviceScanMgr = null;
    private McsUpdateMgr updateMgr = null;
    private ThreatManager2 threatMgr = null;

    /**
     * Only keeps the context. No listener is attached until initialize is called.
     */
    public OverallStatusComponent(Context context, AttributeSet attributeSet) {
        LogFacade.debug(TAG, "-------------------- OverallStatusComponent");
        this.context = context;
    }

    /**
     * Holds a state code and a text. onThreatCleaned stores state "1" with the threat's detection
     * time as the text.
     */
    public class ThreatEntry {
        public String state = null;


        public String text = null;

        ThreatEntry(String zstate, String ztext) {
            this.state = zstate;

            this.text = ztext;
        }
    }

    /**
     * Only args[0] is examined. A status report is queued only when it is a String that
     * StatusUtils.isScanSettingKey accepts, as with the key that onSettingChanged forwards.
     */
    private void reportSettingsChanged(Object... args) {
        if (UserProperties.getBoolean4(context, "user_registered")) {
            if (args.length > 0 && args[0] instanceof String && StatusUtils.isScanSettingKey((String) args[0])) {
                LogFacade.debug(TAG, "os ---------------- for Scan settings Change Completed!");
                reportOverallStatusAsync();
            }
        } else {
            LogFacade.debug(TAG, "User ---------------  is not registered. Do not send os settings Command!");
        }
    }

    private void reportUpdateStatus(Object... args) {

        if (UserProperties.getBoolean4(context, "user_registered")) {
            // Converts milliseconds to whole seconds, dropping the remainder, so 1500 ms becomes
            // 1.
            long last_update_time = System.currentTimeMillis() / 1000;

            CommandHandler.report("SETTINGS", "reportLastUpdate", Long.valueOf(last_update_time).toString());

        } else {
            LogFacade.debug(TAG, "User ---------------  is not registered. Do not send os for Update Command!");
        }

    }

    private void reportScanStatus(Object... args) {


        // Reports the scan time first, then queues an overall status report on the background
        // executor.
        if (UserProperties.getBoolean4(context, "user_registered")) {
            long last_scan_time = System.currentTimeMillis() / 1000;

            CommandHandler.report("SETTINGS", "reportLastScan", Long.valueOf(last_scan_time).toString());

            reportOverallStatusAsync();

        } else {
            LogFacade.debug(TAG, "User ---------------  is not registered. Do not send os for Scan Command!");
        }

    }

    /**
     * Each license flag controls one group of listeners independently. Revoking a feature detaches
     * only that group's listener.
     */
    private void updateObservers() {

        if (vsmLicensed) {
            registerObservers();
        } else {
            unregisterObservers();
        }

        if (saLicensed) {
            registerStorageObserver();
        } else {
            unregisterStorageObserver();
        }

        if (aaLicensed) {
            registerPrivacyObserver();
        } else {
            unregisterPrivacyObserver();
        }
    }

    /**
     * Builds the command from the current feature, VSM and WS status and sends it on the calling
     * thread, unlike reportOverallStatusAsync.
     */
    private void reportDetection(Object... args) {
        if (UserProperties.getBoolean4(context, "user_registered")) {
            new OverallStatusCommand(context,
                    StatusUtils.getFeatureStatus(context),
                    StatusUtils.getVsmStatus(context, vsmConfig),
                    StatusUtils.getWsStatus(context),
                    vsmLicensed).send((CommandHandler) null);

            LogFacade.debug(TAG, "os --------------- for Detection Command Completed!");

        } else {
            LogFacade.debug(TAG, "User ---------------  is not registered. Do not send os for Detection Command!");
        }

    }

    @Override
    public void initialize() {
        LogFacade.debug(TAG, "initialize");
        // Registering as a license observer makes later license changes call onStateChanged again.
        new LicenseManager(context).registerObserver(this);

        AppConfigStore.getInstance(context).setWearableState("");
        AppConfigStore.getInstance(context).setWearableLocation("");

        // This must be assigned before onStateChanged runs, because registerStorageObserver does
        // nothing while storageAgent is null.
        storageAgent = SAStorageAgent.getSettingsStorage(context);

        LogFacade.debug(TAG, "---------------- OverallStatusComponent");

        // Computes the license flags and attaches the matching listeners for the first time.
        onStateChanged();
        startWearableStatus();
        AppConfigStore.getInstance(context).setAppLocationOnScreenProtection(false);
    }

    @Override
    public List<String> getDependencies() {
        // Returns null rather than an empty list, so callers must handle null.
        return null;
    }

    @Override
    public void clearUserData() {
        LogFacade.debug(TAG, "clearUserData");
        LogFacade.debug(TAG, " ------------------------- clearUserData -----");
        ConfigManager2.getInstance(context).clear();
        SettingsStorage.reset(context);

        // The threat manager is looked up from the registry here, not taken from the cached
        // threatMgr, so threats are cleared even if registerObservers never ran.
        ThreatManager2 sdkManager = (ThreatManager2) SdkRegistry.getInstance(context).getManager("sdk:ThreatMgr");
        if (sdkManager != null) {
            sdkManager.clear();
        }

        LogRecorder.clearData(this.context);

        // The agent is null if initialize has not run.
        if (storageAgent != null)
            storageAgent.clear();

        AppConfigStore.getInstance(context).setWearableLocation("");
        AppConfigStore.getInstance(context).setWearableState("");

        AppConfigStore.getInstance(context).setAppLocationOnScreenProtection(false);

    }

    @Override
    public void onChanged(Storage arg0, String key) {

        if (UserProperties.getBoolean4(context, "user_registered")) {
            // Only the "protection" key triggers a send. Other storage keys are ignored.
            if (key.equals("protection")) {

                new OverallStatusCommand(context,
                        StatusUtils.getFeatureStatus(context),
                        StatusUtils.getVsmStatus(context, vsmConfig),
                        StatusUtils.getWsStatus(context),
                        vsmLicensed).send((CommandHandler) null);

                LogFacade.debug(TAG, "os --------------- for WP status Command Completed!");

            }
        } else {
            LogFacade.debug(TAG, "User ---------------  is not registered. Do not send os for WP Command!");
        }
    }

    @Override
    public void onStateChanged() {
        LogFacade.debug(TAG, " ------------------------- license changed -----");

        if (UserProperties.getBoolean4(context, "user_registered")) {
            // A feature counts as licensed only when it is both visible and enabled. For example,
            // visible but disabled gives false.
            aaLicensed = new LicenseManager(context).isFeatureVisible(context.getString(R.string.feature_aa))
                    && new LicenseManager(context).isFeatureEnabled(context.getString(R.string.feature_aa));

            saLicensed = new LicenseManager(context).isFeatureVisible(context.getString(R.string.feature_sa))
                    && new LicenseManager(context).isFeatureEnabled(context.getString(R.string.feature_sa));

            vsmLicensed = new LicenseManager(context).isFeatureVisible("vsm")
                    && new LicenseManager(context).isFeatureEnabled("vsm");
        } else {
            // An unregistered user clears all three flags, so updateObservers detaches every
            // listener group.
            aaLicensed = false;
            saLicensed = false;
            vsmLicensed = false;
        }

        updateObservers();
    }

    @Override
    public void onConfigChanged(String key) {

        // The key is filtered before registration is checked, so other keys produce no log entry
        // at all.
        if ("apconfig_oas_status".equals(key)) {
            if (UserProperties.getBoolean4(context, "user_registered")) {

                LogFacade.debug(TAG, "os --------------- for AP status Command Completed!");

                new OverallStatusCommand(context,
                        StatusUtils.getFeatureStatus(context),
                        StatusUtils.getVsmStatus(context, vsmConfig),
                        StatusUtils.getWsStatus(context),
                        vsmLicensed).send((CommandHandler) null);
            } else {
                LogFacade.debug(TAG, "User ---------------  is not registered. Do not send os for AP !");
            }
        }

    }

    @Override
    public void onSettingChanged(String key, String value) {
        // The key is wrapped so reportSettingsChanged finds it as args[0]. The value is not passed
        // on.
        reportSettingsChanged(new Object[]{key});
    }

    @Override
    public void onThreatDetected(Threat threat) {
        // For a type "T", name "N" and variant "V", this gives "T: N (V)".
        String threatnameStr = threat.getType() + ": " + threat.getName() + " (" + threat.getVariant() + ")";
        String detectiontimeStr = threat.getDetectionTime();
        // A null or empty detection time is replaced by the string resource vsm_str_empty_value.
        if (detectiontimeStr == null || detectiontimeStr.length() == 0) {
            detectiontimeStr = context.getString(R.string.vsm_str_empty_value);
        }
        reportDetection(threatnameStr, detectiontimeStr, Integer.valueOf(threat.getSeverity().ordinal()),
                Integer.valueOf(0), Integer.valueOf(1));
    }

    @Override
    public void onThreatUpdated(Threat threat, Threat threat1) {

    }

    @Override
    public void onThreatCleaned(Threat threat) {
        // Cleaned threats are buffered only while a scan is running, each with state "1".
        if (pendingThreats != null && DeviceScanHelper.isScanRunning(context)) {
            String detectiontime = threat.getDetectionTime();
            if (detectiontime == null || detectiontime.length() == 0)
                detectiontime = context.getString(R.string.vsm_str_empty_value);

            pendingThreats.add(new ThreatEntry(String.valueOf(1), detectiontime));
        }
        // Once no scan is running and the threat manager reports zero threats, a detection report
        // is sent so the overall status reflects that nothing remains.
        if (!DeviceScanHelper.isScanRunning(this.context) && threatMgr.getThreatCount() == 0)
            reportDetection(null, null, Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
    }

    @Override
    public void onProfileUpdated(UpdateProfile arg0) {


    }

    private void registerPrivacyObserver() {
        AppPrivacyCallback.getInstance(context).registerListener(this);
    }

    private void unregisterPrivacyObserver() {
        AppPrivacyCallback.getInstance(context).unregisterListener(this);
    }

    private void registerStorageObserver() {
        if (storageAgent != null) {
            storageAgent.registerListener(this);
        }
    }

    private void unregisterStorageObserver() {
        if (storageAgent != null) {
            storageAgent.unregisterListener(this);
        }
    }

    private void registerObservers() {
        vsmConfig = ConfigManager2.getInstance(context);
        sdkManager = SdkRegistry.getInstance(context);
        if (sdkManager != null) {
            deviceScanMgr = (DeviceScanManager) sdkManager.getManager("sdk:DeviceScanMgr");
            updateMgr = (McsUpdateMgr) sdkManager.getManager("sdk:McsUpdateMgr");
            threatMgr = (ThreatManager2) sdkManager.getManager("sdk:ThreatMgr");
        }

        if (vsmConfig != null) {
            LogFacade.debug(TAG, "register VsmConfig Observer For Command");
            vsmConfig.registerObserver(this);
        }

        if (deviceScanMgr != null) {
            LogFacade.debug(TAG, "register DeviceScan Observer For Command");
            deviceScanMgr.registerObserver(this);
        }

        if (updateMgr != null) {
            LogFacade.debug(TAG, "register Update Observer For Command");
            updateMgr.registerObserver(this);
        }
        if (threatMgr != null) {
            LogFacade.debug(TAG, "register Threat  Observer For Command");
            threatMgr.registerObserver(this);
        }
    }

    private void unregisterObservers() {
        if (deviceScanMgr != null) {
            deviceScanMgr.unregisterObserver(this);
        }

        if (updateMgr != null) {
            updateMgr.unregisterObserver(this);
        }

        if (threatMgr != null) {
            threatMgr.unregisterObserver(this);
        }

    }


    @Override
    public void onScanStarted(DeviceScanManager.ScanEvent arg1) {
        LogFacade.debug(TAG, "CmdScanObserver onStart()");
        // Discards entries left from an earlier scan so that this scan's count starts empty.
        pendingThreats.clear();
    }

    @Override
    public void onScanStopped(DeviceScanManager.ScanEvent event) {

    }

    @Override
    public void onObjectScanning(DeviceScanManager.ScanEvent event, ScanObj arg2) {

    }

    @Override
    public void onObjectScanned(DeviceScanManager.ScanEvent event, ScanObj arg2, int progress) {
    }

    @Override
    public void onScanResult(DeviceScanManager.ScanEvent event, ScanResult2 result) {
    }

    @Override
    public void onScanFinished(DeviceScanManager.ScanEvent event, int result,
                  List<ScanResult2> results) {

        LogFacade.debug(TAG, "CmdScanObserver onFinish()");
        // Returning here skips the final clear, so buffered entries stay until the next scan
        // starts.
        if (event == null)
            return;
        // With no progress, neither the scan report nor the CdwObserver call happens, but pending
        // entries are still counted.
        ScanProgress current = event.getProgress();
        if (current != null) {
            reportScanStatus(Integer.valueOf(result),
                    Long.valueOf(current.scannedObjects),
                    Long.valueOf(current.infectedObjects)
            );
        }

        for (ThreatEntry threatentry : pendingThreats) {
            if (threatentry.state.equals("1")) {
                this.threatCount++;
            }
        }

        // Only ScanJob requests are forwarded. Their async flag is passed along, and the long
        // counters are cast to int.
        if (event.getRequest() instanceof ScanJob && current != null) {
            CdwObserver.getInstance(this.context).onScanFinished(
                    Integer.valueOf(result),
                    Integer.valueOf(((int)current.scannedObjects)),
                    Integer.valueOf(((int)current.infectedObjects)),
                    Integer.valueOf(this.threatCount),
                    results,
                    Boolean.valueOf(((ScanJob) event.getRequest()).async),
                    pendingThreats
            );
        }

        // Clears the buffer so the next scan begins with an empty list.
        pendingThreats.clear();
    }

    @Override
    public void onUpdateStarted(McsUpdateMgr.UpdateEvent arg0) {
        LogFacade.debug(TAG, "Vsm CmdUpdateObserver onStart()");

    }

    @Override
    public void onUpdateFinished(McsUpdateMgr.UpdateEvent arg0) {
        String dat = EngineUpdater.getInstance().getVersion();
        // The first argument is 0 for Status.Succeeded and 1 for any other status. The engine
        // version is passed after it.
        reportUpdateStatus(Integer.valueOf(McsUpdateMgr.Status.Succeeded == arg0.getStatus() ? 0 : 1), dat);
    }

    @Override
    public void onUpdateProgress(McsUpdateMgr.UpdateEvent arg0) {

    }


    private void startWearableStatus() {

        // Uses the shared ConfigManager2 instance, because the vsmConfig field may still be null
        // if VSM is not licensed.
        WearableStatusReporter.reportWearableStatus(this.context, ConfigManager2.getInstance(this.context));
    }

    private void reportOverallStatusAsync() {

        // The status values are read on the calling thread. The send happens later on the
        // background executor, and it reads vsmLicensed at run time.
        final int featureStatus = StatusUtils.getFeatureStatus(context);
        final int vsmStatus = StatusUtils.getVsmStatus(context, vsmConfig);
        final int wsStatus = StatusUtils.getWsStatus(context);

        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // Any exception from building or sending the command is caught and dropped, so it
                // never reaches the executor.
                try {
                    new OverallStatusCommand(context,
                            featureStatus,
                            vsmStatus,
                            wsStatus,
                            vsmLicensed).send((CommandHandler) null);

                    LogFacade.debug(TAG, "os --------------- OS Command firing is Completed!");

                } catch (Exception e) {
                }
            }
        });


    }


}
