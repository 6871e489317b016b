/*
 * Assembles scan jobs and queries the device scan service. buildDeviceScanJob turns a label and a
 * ScanItems selection into a ScanJob that holds policies, scanners and content enumerators. Some
 * labels override the caller's selection, and MountsHelper picks the SD card paths. The other
 * methods look up the device scan manager registered as "sdk:DeviceScanMgr" in SdkRegistry. The
 * query helpers check that the manager is not idle, take the first scan event, and classify it by
 * its ScanJob label; cancelActiveScans hands the manager a filter. No state is kept between calls.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.core.ScanProgress;
import com.zenrivio.dsf.scan.core.Scanner;
import com.zenrivio.dsf.scan.impl.ApplicationEnumerator;
import com.zenrivio.dsf.scan.impl.CloudAppScanner;
import com.zenrivio.dsf.scan.impl.FileEnumerator;
import com.zenrivio.dsf.scan.impl.MediaFileEnumerator;
import com.zenrivio.dsf.scan.impl.McsScanEngineScanner;
import com.zenrivio.dsf.scan.impl.MmsMessageEnumerator;
import com.zenrivio.dsf.scan.impl.SmsScanTask;
import com.zenrivio.monitor.ExternalStorageMonitor;
import com.zenrivio.network.NetworkManagerDelegate;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.config.ConfigManager2;
import com.zenrivio.vsm.core.scan.ScanJob;
import com.zenrivio.vsm.sdk.DeviceScanManager;
import com.zenrivio.vsm.sdk.SdkRegistry;
import com.zenrivio.vsm.storage.SettingsStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

public class DeviceScanHelper {
  private static final String TAG = "genScanRequest";

  /**
   * Returns null instead of a job when context, items or label is missing, or the label is empty.
   * Known labels override the caller's flags. "DeviceScanSchedule" turns every scanner and content
   * kind on and also writes 3 (all storage) into items.mScanFileIndex, which changes the caller's
   * object. "DeviceScanInitial" scans apps only. "DeviceScanWidget" scans apps, with the cloud
   * scanner when online or the MCS engine when offline. Any other label, such as
   * "DeviceScanManual", keeps the items flags and always includes the MCS engine.
   */
  public static DeviceScanManager.ScanTarget buildDeviceScanJob(Context context, String label, ConfigManager2.ScanItems items) {
    ScanJob job = null;

    if(context == null || items == null || label == null || label.length() == 0) {
      return job;
    }

    LinkedList<ScanPolicy> policies = new LinkedList<ScanPolicy>();
    LinkedList<Scanner>  scanners = new LinkedList<Scanner>();

    // The MCS engine scanner is built and configured from settings even when it ends up unused.
    // Clean detection defaults to off and silent detection defaults to on.
    McsScanEngineScanner mcsScanEngineScanner = new McsScanEngineScanner(context);
    boolean enableMcsCleanDetection = SettingsStorage.getBoolean(context,
        "enable_mcs_clean_detection", false);
    mcsScanEngineScanner.setAppPriority(enableMcsCleanDetection);

    boolean enableMcsSilentDetection = SettingsStorage.getBoolean(context,
        "enable_mcs_silent_detection", true);
    mcsScanEngineScanner.setExtraFlags(enableMcsSilentDetection);

    NetworkManagerDelegate delegate = new NetworkManagerDelegate(context);
    // Online means there is an active network that reports itself connected. This only matters for
    // the widget label.
    boolean isOnLine = false;
    NetworkInfo netinfo = delegate.getActiveNetworkInfo();
    if(netinfo != null && netinfo.isConnected()) {
      isOnLine = true;
    }

    boolean bSchedule=false;
    boolean bUseMcsScanEngine = true;
    boolean bUseCloudScanner = items.mUseCloudScan;
    boolean bScanApp         = items.mScanApp;
    // File scanning is on for any index other than -1 and 0, but the switch below only acts on 1
    // to 4.
    boolean bScanFile        = items.mScanFileIndex != -1 && items.mScanFileIndex != 0;
    boolean bScanMessage     = items.mScanMsg;

    if(label.equals("DeviceScanSchedule")) { //schedule
      items.mScanFileIndex = 3;
      bSchedule = true;
      bUseMcsScanEngine = true;
      bUseCloudScanner  = true;
      bScanApp          = true;
      bScanFile         = true;
      bScanMessage      = true;
    }else if(label.equals("DeviceScanInitial")) {
      bUseMcsScanEngine = SettingsStorage.getBoolean(context, "enable_mcs_for_initial_scan", false);
      if(LogFacade.isLoggable(TAG, Log.DEBUG)) {
        LogFacade.debug(TAG, "enable_mcs_for_initial_scan : " + bUseMcsScanEngine);
      }
      bUseCloudScanner  = true;
      bScanApp          = true;
      bScanFile         = false;
      bScanMessage      = false;
    }else if(label.equals("DeviceScanWidget")) {
      if(isOnLine) {   //use cloud
        bUseMcsScanEngine = false;
        bUseCloudScanner  = true;
        bScanApp          = true;
        bScanFile         = false;
        bScanMessage      = false;
      }else {   //use mcs
        bUseMcsScanEngine = true;
        bUseCloudScanner  = false;
        bScanApp          = true;
        bScanFile         = false;
        bScanMessage      = false;
      }

    }

    if(bUseMcsScanEngine) {
      scanners.add(mcsScanEngineScanner);
    }
    if(LogFacade.isLoggable(TAG, Log.DEBUG)) {
      LogFacade.debug(TAG, "mScanMsg: " + items.mScanMsg);
    }

    // Cloud preference is set only for manual scans, and the 120 timeout only for initial and
    // widget scans; other labels keep CloudAppScanner's defaults.
    if(bUseCloudScanner) {
      CloudAppScanner cloudAppScanner = new CloudAppScanner(context);
      if(label.equals("DeviceScanManual")) {
        cloudAppScanner.setPreferCloud(true);
      }
      if(label.equals("DeviceScanInitial") || label.equals("DeviceScanWidget")){
        cloudAppScanner.setTimeout(120);
      }
      scanners.add(cloudAppScanner);
    }

    LinkedList<ContentEnumerator> enumerators = new LinkedList<ContentEnumerator>();
    if(LogFacade.isLoggable(TAG, Log.DEBUG)) {
      LogFacade.debug(TAG, "mScanApp: " + items.mScanApp);
    }
    // Scanning apps adds exactly one policy. It is ManualScanPolicy when the prevent-by-cloud
    // setting is on, which is the default for both the schedule key and the general key; otherwise
    // it is TrustAppPolicy. When apps are not scanned, the job gets no policy at all.
    if (bScanApp) {
      ApplicationEnumerator appEnum = new ApplicationEnumerator(context,false);
      enumerators.add(appEnum);
      boolean preventByCloud;
      if (bSchedule) {
        preventByCloud = SettingsStorage.getBoolean(context, "enable_prevent_schedule_mcs_scan_by_cloud", true);
        if(LogFacade.isLoggable(TAG, Log.DEBUG)) {
          LogFacade.debug(TAG, "enable_prevent_schedule_mcs_scan_by_cloud : " + preventByCloud);
        }
      } else {
        preventByCloud = SettingsStorage.getBoolean(context, "enable_prevent_mcs_scan_by_cloud", true);
        if(LogFacade.isLoggable(TAG, Log.DEBUG)) {
          LogFacade.debug(TAG, "enable_prevent_mcs_scan_by_cloud : " + preventByCloud);
        }
      }

      if(preventByCloud) {
        policies.add(new ManualScanPolicy(context));
      } else {
        policies.add(new TrustAppPolicy(context));
      }

    }

    if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
      LogFacade.debug(TAG, "mScanFileIndex: " + items.mScanFileIndex);
    }
    if (bScanFile) {
      switch (items.mScanFileIndex) {
        case 1: // SDCARD
          // filterValidStoragePaths returns null for a null or empty input, and in that case no
          // file enumerator is added for the SD card choice.
          String[] preSdcardDirs = MountsHelper.getRemovableStoragePaths(context);
          String[] sdcardDirs = MountsHelper.filterValidStoragePaths(preSdcardDirs);
          if(sdcardDirs != null) {
            ArrayList<String> dirs = new ArrayList<String>();
            for(String dir : sdcardDirs) {
              if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.debug(TAG, "Enumerate SDCARD dir: " + dir);
              }
              dirs.add(dir);
            }
            enumerators.add(new FileEnumerator(context, dirs));
          }
          break;
        case 2: // Media
          // A failure while building the media enumerator is only logged, so the job goes on
          // without media files.
          try{
            enumerators.add(new MediaFileEnumerator(context));
          }catch(Exception e) {
            LogFacade.verbose(TAG, "Get dir for INDEX_MEDIA exception:  ", e);
          }
          break;
        case 3: // All storage
          // "/" is always added, so the list holds either one entry or two. It holds two on
          // Android M and later when external storage is not skipped. A single entry uses the
          // single-path FileEnumerator constructor.
          ArrayList<String> alldirs = new ArrayList<String>();
          if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !ExternalStorageMonitor.shouldSkipExternalStorage(context)) {
            alldirs.add(Environment.getExternalStorageDirectory().getPath());
          }
          alldirs.add("/");
          int fileNum = alldirs.size();
          if(fileNum == 1) {
            enumerators.add(new FileEnumerator(context,"/"));
          } else if(fileNum > 1) {
            enumerators.add(new FileEnumerator(context, alldirs));
          }
          break;
        case 4: //Browse
          // With no browse directory, the browse choice adds nothing.
          if (items.mBrowseDir != null) {
            enumerators.add(new FileEnumerator(context,items.mBrowseDir));
            if(LogFacade.isLoggable(TAG, Log.DEBUG)) {
             LogFacade.debug(TAG, "Enumerator BROWSE dir: " + items.mBrowseDir);
            }
          }
          break;
      }
    }
    if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
      LogFacade.debug(TAG, "mScanMsg: " + items.mScanMsg);
    }
    if(bScanMessage){
      enumerators.add(new SmsScanTask(context));
      enumerators.add(new MmsMessageEnumerator(context));
    }
    // The last argument is computed on items as it may have been changed above. For a schedule job
    // the index 3 set above counts, but the forced app and message flags are locals and do not.
    job = new ScanJob(label, policies, scanners, enumerators, shouldRunScanForProfile(context, items));
    return job;
  }

  /**
   * Gives false when no manager is registered; otherwise gives true whenever the manager is not
   * idle.
   */
  public static boolean isScanInProgress(Context context) {
    boolean ret = false;
    DeviceScanManager dm = (DeviceScanManager)SdkRegistry.getInstance(context).getService("sdk:DeviceScanMgr");
    if(dm != null) {
      boolean isIdle = dm.isIdle();
      ret = (!isIdle); // there is a scan in progress if the status is not idle
    }
    return ret;
  }

  /**
   * Returns false for null items. Without the enable_vsm_profile setting, the answer is true only
   * when both apps and messages are selected. With that setting, the file choice must also cover
   * everything: index 3, or a browse directory equal to "/". For example, apps and messages with
   * index 2 give true without the profile setting and false with it.
   */
  public static boolean shouldRunScanForProfile(Context context, ConfigManager2.ScanItems items){
    boolean bRun = true;
    if(SettingsStorage.getBoolean(context, "enable_vsm_profile", false)){
      if(items != null && (items.mScanApp && items.mScanMsg && ((items.mScanFileIndex == 3) || (items.mBrowseDir!= null && items.mBrowseDir.equals("/"))))) {
        bRun = true;
      } else {
        bRun = false;
      }
    }else{
      if(items != null && (items.mScanApp && items.mScanMsg)) {
        bRun = true;
      } else {
        bRun = false;
      }
    }
    return bRun;

  }

  /**
   * Takes the first event the manager returns for a null filter. Returns null when there is no
   * event or no manager is registered.
   */
  public static DeviceScanManager.ScanEvent getActiveScanTask(Context context) {
    DeviceScanManager.ScanEvent event = null;
    DeviceScanManager dm = (DeviceScanManager)SdkRegistry.getInstance(context).getService("sdk:DeviceScanMgr");
    if(dm != null) {
      Collection<DeviceScanManager.ScanEvent> events = dm.getScans(null);
      if(!events.isEmpty()) {
        event = events.iterator().next();
      }
    }
    return event;
  }

  /**
   * User-initiated means the active job's label is "DeviceScanManual" (matched ignoring case), or
   * "DeviceScanInitial" or "DeviceScanWidget" (matched exactly). Any other label, or no scan in
   * progress, gives false.
   */
  public static boolean isUserInitiatedScanActive(Context context) {
    if(isScanInProgress(context)) {
      DeviceScanManager.ScanEvent event = getActiveScanTask(context);
      if(event != null) {
        ScanJob scanJob = (ScanJob) event.getScanTarget();
        if(scanJob != null) {
          if("DeviceScanManual".equalsIgnoreCase(scanJob.label) ||"DeviceScanInitial".equals(scanJob.label)) {
            return true;
          } else if("DeviceScanWidget".equals(scanJob.label)){
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Background covers the schedule, insertion, boot and remote labels, each matched ignoring case.
   */
  public static boolean isBackgroundScanActive(Context context) {
    if(isScanInProgress(context)) {
      DeviceScanManager.ScanEvent event = getActiveScanTask(context);
      if(event != null) {
        ScanJob scanJob = (ScanJob) event.getScanTarget();
        if(scanJob != null) {
          if("DeviceScanSchedule".equalsIgnoreCase(scanJob.label)) {
            return true;
          }else if("OasScanInsertion".equalsIgnoreCase(scanJob.label)) {
            return true;
          }else if("OasScanBoot".equalsIgnoreCase(scanJob.label)) {
            return true;
          }else if("DeviceScanRemote".equalsIgnoreCase(scanJob.label)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Builds the in-progress text only for the same four background labels, putting the scan kind's
   * name into the shared format string. User-initiated scans, other labels or no active scan give
   * null.
   */
  public static String getScanInProgressMessage(Context context) {
    if(isScanInProgress(context)) {
      DeviceScanManager.ScanEvent event = getActiveScanTask(context);
      if(event != null) {
        ScanJob scanJob = (ScanJob) event.getScanTarget();
        if(scanJob != null) {
          if("DeviceScanSchedule".equalsIgnoreCase(scanJob.label)) {
            return context.getString(R.string.vsm_str_scan_in_progress, context.getString(R.string.vsm_str_schedule_scan));
          }else if("OasScanInsertion".equalsIgnoreCase(scanJob.label)) {
            return context.getString(R.string.vsm_str_scan_in_progress, context.getString(R.string.vsm_str_on_insert_scan));
          }else if("OasScanBoot".equalsIgnoreCase(scanJob.label)) {
            return context.getString(R.string.vsm_str_scan_in_progress, context.getString(R.string.vsm_str_on_boot_scan));
          }else if("DeviceScanRemote".equalsIgnoreCase(scanJob.label)) {
            return context.getString(R.string.vsm_str_scan_in_progress, context.getString(R.string.vsm_str_remote_scan));
         }
        }
      }
    }
    return null;
  }

  /**
   * Does not check idle state first; it reports the progress of whatever event the manager lists
   * first.
   */
  public static ScanProgress getActiveScanResult(Context context) {
    DeviceScanManager.ScanEvent event = getActiveScanTask(context);
    if(event != null) {
      return event.getProgress();
    }
    return null;
  }

  /**
   * The filter accepts an event only when the manager passes isIdle as true. The trailing true is
   * passed to cancelScans unchanged.
   */
  public static void cancelActiveScans(Context context) {
    DeviceScanManager dm = (DeviceScanManager)SdkRegistry.getInstance(context).getService("sdk:DeviceScanMgr");
    if(dm != null) {
      dm.cancelScans(new DeviceScanManager.ScanFilter() {

        @Override
        public boolean accept(DeviceScanManager.ScanEvent event, boolean isIdle) {
          if(isIdle) {
            return true;
          }
          return false;
        }
      }, true);
    }
  }



}
