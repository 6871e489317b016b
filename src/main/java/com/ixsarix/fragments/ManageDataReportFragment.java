/*
 * Shows a security-report entry for data backup: a status line and a coloured detail line built
 * from the last SMS, call-log and contact backup times held in AppConfigStore. Tapping the entry
 * opens the backup screen. refreshBackupStatus is the one render path: it calls loadBackupStatus
 * to pick the newest backup and the sources near it, then turns the day and hour counts into
 * templated HTML. It runs on start, whenever the backup content URI changes and whenever the
 * auto-backup preference changes. onViewCreated must run before onStart, because it builds the URI
 * that onStart observes.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;

import com.intel.android.concurrent.BackgroundExecutor;
import com.zenrivio.fragment.toolkit.SecurityReportEntryFragment;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.property.UserProperties;
import com.ixsarix.backup.BaseBackup;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.DateUtils;
import com.ixsarix.utils.StringUtils;

public class ManageDataReportFragment extends SecurityReportEntryFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Uri backupUri = null;

    /**
     * contentObserver's callbacks arrive on this BackgroundExecutor handler, so the callback posts
     * through runOnUiThread instead of touching views directly.
     */
    private final Handler uiHandler = BackgroundExecutor.getHandler();

    private final ContentObserver contentObserver = new ContentObserver(uiHandler) {
        @Override
        public void onChange(boolean selfChange) {
            // A change can arrive after the fragment is detached; a null activity drops the
            // refresh.
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(refreshRunnable);
            }
        }
    };

    /**
     * Shared by both change listeners, so each one posts the same UI-thread refresh.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshBackupStatus();
        }
    }; 
    
    @Override
    public boolean performAction() {
        final Activity activity = getActivity();
        if (activity != null) {
            // Opens the backup screen by its intent action; SINGLE_TOP reuses that screen if it is
            // already on top.
            Intent i = new Intent("mcafee.intent.action.main.backup");
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(i);
        }
        // Returns true even when detached and nothing was launched.
        return true;
    }

    @Override
    public void updateState() {
        // Unregistered users get a disabled entry; only registered users get the base class's
        // normal state update.
        if (UserProperties.getBoolean4(getActivity(), "user_registered")) {
            super.updateState();
        } else
            setDisabled(true);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        final Activity activity = getActivity();
        // Other preference keys are ignored; only the auto-backup toggle changes what is shown.
        if (activity != null && "pref_auto_backup_enabled_key".equals(key)) {
            activity.runOnUiThread(refreshRunnable);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final Activity activity = getActivity();
        // Registered on the application context and removed in onStop, so each start/stop cycle
        // stays balanced; the refreshBackupStatus call fills the entry without waiting for a
        // change.
        activity.getApplicationContext().getContentResolver().registerContentObserver(
                backupUri, true, contentObserver);
        PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);
        refreshBackupStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
        final Activity activity = getActivity();
        activity.getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
        PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);    
    }

    /**
     * Result of loadBackupStatus; the defaults (time 0, days -1, empty text, null sources) mean no
     * backup, and refreshBackupStatus checks only lastBackupTime == 0 for that.
     */
    class BackupStatus {
        long lastBackupTime = 0;
        int daysSinceBackup = -1;
        String timeAgoText = "";
        double hoursSinceBackup = 0;
        String backupSources = null;
    }

    // Sources backed up within an hour of the most recent one are listed together
    private BackupStatus loadBackupStatus() {
        BackupStatus status = new BackupStatus();
        final Context context = getActivity();
        AppConfigStore appConfigStore = AppConfigStore.initBuddyUri(context);
        
        // Dates are in milliseconds; 0 or less means that kind of data was never backed up.
        long lastSmsBackupDate = appConfigStore.getLastSmsBackupDate();
        long lastCallLogBackupDate = appConfigStore.getLastCallLogBackupDate();
        long lastContactBackupDate = appConfigStore.getLastContactBackupDate();

        // resultStr collects source names and resultDate the newest time so far; call logs seed
        // both, and a non-positive call-log date is forced to 0 so the SMS comparison treats it as
        // never.
        String resultStr = null;
        long resultDate = 0;

        // check for call-log  
        if(lastCallLogBackupDate > 0) {
            resultStr = getString(ResourceIds.string.ws_call_logs); 
            resultDate = lastCallLogBackupDate;
        } else {
            lastCallLogBackupDate = 0L;
        }
        
        // SMS against call logs: newer and within an hour is appended and becomes newest; newer by
        // more replaces the list; older but within an hour is appended without moving the date;
        // older by more is dropped. Example: call logs 10:00, SMS 10:30 gives "call logs, SMS"
        // dated 10:30.
        long diff = Math.abs(lastSmsBackupDate - lastCallLogBackupDate);
        // check for sms
        String resultSms = getString(ResourceIds.string.ws_sms_name);
        if(lastSmsBackupDate >= lastCallLogBackupDate) {
            if(diff <= 3600000L) {
                if(null == resultStr) {
                    resultStr = resultSms; 
                } else {
                    resultStr = resultStr + ", " + resultSms; 
                } 
                resultDate = lastSmsBackupDate;
            } else {
                resultStr = resultSms;
                resultDate = lastSmsBackupDate;
            }
        } else {
            if(diff <= 3600000L) {
                if(null == resultStr) {
                    resultStr = resultSms; 
                } else {
                    resultStr = resultStr + ", " + resultSms; 
                }
            }
        }

        // check for contacts  
        diff = Math.abs(lastContactBackupDate - resultDate);
        // Contacts follow the same rules against the newest date so far. Continuing the example,
        // contacts at 12:00 are 1.5 hours past 10:30, so the list becomes just contacts at 12:00;
        // contacts at 10:20 would give "call logs, SMS, contacts" still dated 10:30.
        String resultContact = getString(ResourceIds.string.ws_contacts);
        if(lastContactBackupDate >= resultDate) {
            if(diff <= 3600000L) {
                if(null == resultStr) {
                    resultStr = resultContact; 
                } else {
                    resultStr = resultStr + ", " + resultContact; 
                } 
                resultDate = lastContactBackupDate;
            } else {
                resultStr = resultContact;
                resultDate = lastContactBackupDate;                
            }
        } else {
            if(diff <= 3600000L) {
                if(null == resultStr) {
                    resultStr = resultContact; 
                } else {
                    resultStr = resultStr + ", " + resultContact; 
                } 
            }
        }
        // resultDate stays 0 only when every date is 0 or less; names may have been appended, but
        // the status keeps its defaults.
        if(resultDate != 0) {
            status.lastBackupTime = resultDate;
            status.timeAgoText = DateUtils.formatDate(getActivity(), resultDate);
            status.daysSinceBackup = DateUtils.daysSince(resultDate);
            status.hoursSinceBackup = DateUtils.hoursSince(resultDate);
            status.backupSources = resultStr;
        }
        return status;
    }

    private void refreshBackupStatus() {
        // Does nothing while detached or before the base class reports ready.
        final Context context = getActivity();
        if (context == null || !isReady())
                return;

        BackupStatus backupStatus = loadBackupStatus();

        String strDetail = null;

        // Detail colour starts as the reminder colour; only backups 0 or 1 day old end up with the
        // safe colour.
        int colorId = ResourceIds.color.text_reminder;

        // Default status text for an existing backup; the no-backup and in-progress cases replace
        // it below.
        String resultDetail = String.format("<font>%s</font>", getString(ResourceIds.string.ws_last_backup_complete));

        if (backupStatus.lastBackupTime == 0L) {
            // With no backup, the stored initial-backup state picks the text: 0 or 1 shows never,
            // 2 shows in progress, and any other value keeps the default. strDetail stays null, so
            // the detail line is cleared.
            int initBackupDate = AppConfigStore.initBuddyUri(context).getInitialBackupDate();
            if (initBackupDate == 0 || initBackupDate == 1) {
                resultDetail = String.format("<font>%s</font>", getString(ResourceIds.string.ws_last_backup_never));
            } else if ( initBackupDate == 2) {
                resultDetail = String.format("<font>%s</font>", getString(ResourceIds.string.ws_initial_backup_in_progress));    
            }
            
        } else {
            String stateText;
            // 183 days or more uses the over-six-months text and keeps the reminder colour.
            if (backupStatus.daysSinceBackup >= 183) {
                stateText = StringUtils.formatTemplate(getString(ResourceIds.string.report_state_over_six_months), new String[] { backupStatus.timeAgoText });
            } else {
                colorId = ResourceIds.color.text_safe;
                if (backupStatus.daysSinceBackup == 0) {

                    // Same day: hours above 0 and below 1 give less than an hour; 1 or more print
                    // whole hours truncated (5.7 becomes "5"); 0 or less shows up to date.
                    if (backupStatus.hoursSinceBackup > 0) {
                        if (backupStatus.hoursSinceBackup < 1) {
                            stateText = StringUtils.formatTemplate(getString(ResourceIds.string.report_state_lessthan_an_hour_ago), new String[] { backupStatus.timeAgoText });
                        } else {
                            String hours = Integer.toString((int) (backupStatus.hoursSinceBackup));
                            stateText = StringUtils.formatTemplate(getString(ResourceIds.string.report_state_hours_ago), new String[] { hours, backupStatus.timeAgoText });
                        }
                    } else {
                        stateText = getString(ResourceIds.string.report_state_uptodate);
                    }

                } else if (backupStatus.daysSinceBackup == 1) {
                    stateText = StringUtils.formatTemplate(getString(ResourceIds.string.report_state_days_1), new String[] { backupStatus.timeAgoText });
                } else {
                    // Two days or more goes back to the reminder colour and prints the day count.
                    colorId = ResourceIds.color.text_reminder;
                    stateText = StringUtils.formatTemplate(getString(ResourceIds.string.report_state_days_other), new String[] { Integer.toString(backupStatus.daysSinceBackup), backupStatus.timeAgoText });
                }
            }

            // The colour is masked to RGB for the font tag: 0xFF00AA00 & 0x00FFFFFF is 0x00AA00,
            // printed as #00AA00.
            strDetail = String.format(
                    "<font>%s</font><font color=\"#%06X\">%s</font>",
                    getString(ResourceIds.string.ws_last_backup),
                    (getResources().getColor(colorId) & 0x00FFFFFF), stateText);
        }

        // When BaseBackup.m() returns true, the status line shows in progress whatever was chosen
        // above; the detail line is left as built.
        if (BaseBackup.m()) {
            resultDetail = String.format("<font>%s</font>",
                    getString(ResourceIds.string.ws_initial_backup_in_progress));
        }

        super.setStatusText(Html.fromHtml(resultDetail));
        // A null detail clears both the detailText field and the view's detail text.
        if(strDetail == null) {
            detailText = null;
            super.setDetailText((CharSequence) null);
        } else {
            detailText = Html.fromHtml(strDetail);
            super.setDetailText(Html.fromHtml(strDetail));
        }
        super.refreshView();            
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        final Context context = getActivity();
        // This must exist before onStart registers the content observer on it.
        backupUri = Uri.parse("content://" + context.getPackageName() + "/ws/backup");
    }
}
