/*
 * Binds the scheduled-scan settings screen to the Oss keys in ConfigManager2. initItems maps five
 * preference keys to their config keys and sets the screen resources, and the overrides load,
 * randomize and synchronize the stored trigger day and time. When the update schedule type is 1,
 * the scan time is kept one hour after the update time; otherwise it is randomized in a window
 * that starts three hours in. refreshState disables the group when the configuration reports the
 * schedule as disabled.
 */
package com.zenrivio.vsmandroid;

import android.preference.Preference;

import com.intel.android.attributes.Attributes;
import com.intel.android.attributes.AttributesManagerDelegate;
import com.zenrivio.resources.R;
import com.zenrivio.schedule.ScheduleRandomizer;
import com.zenrivio.vsm.config.ConfigManager2;

import java.util.Random;

/**
 * Scheduled scan preferences.
 *
 */
public class ScheduleScanPreferences extends SchedulePreferenceBase {

    private ScheduleScanPreferences(final SettingsBaseFragment f,
            Preference.OnPreferenceChangeListener l) {
        super(f, l);
    }

    /**
     * The constructor is private, so instances come only from this factory.
     */
    public static ScheduleScanPreferences create(
            final SettingsBaseFragment f, Preference.OnPreferenceChangeListener l) {
        return new ScheduleScanPreferences(f, l);
    }

    @Override
    protected void initItems() {
        items[0] = new PreferenceItem("pref_key_enable_oss_switch",
                "OssSwitch", 312);
        items[1] = new PreferenceItem("pref_key_scheduled_scan_type",
                "OssType", 313);
        items[2] = new PreferenceItem("pref_key_scheduled_scan_interval",
                "OssInterval", 301);
        items[3] = new PreferenceItem("pref_key_scheduled_scan_trigger_day",
                "OssTriggerDate", 309);
        items[4] = new PreferenceItem("pref_key_scheduled_scan_trigger_time",
                "OssTriggerTime", 310);
        /*last scan interval key for tracking value change*/
        this.lastIntervalKey = "OssIntervalLast";
        this.xmlRes = R.xml.vsm_settings_schedule_scan;
        this.categoryKey = "pref_category_scheduled_scan";
        this.optionsTitle = R.string.vsm_str_settings_scheduled_scan_options;
        this.switchTitle = R.string.vsm_scheduled_scan_switch_title;
        this.switchSummary = R.string.vsm_scheduled_scan_switch_title;
    }


    @Override
    protected void refreshState() {
        super.refreshState();
        setDescription(R.array.vsm_array_schedule_type_scan_desc);
        
        // Checked after the base refresh, and only ever disables; it never re-enables.
        if (ConfigManager2.getInstance(context).isScheduleDisabled()) {
        	setEnabled(false);
        }
    }


    /**
     * The value is 10800 plus a random number below OsuDispersalRange (default 14400), so 10800 to
     * 25199 with the defaults; a draw of 3600 gives 14400. The result is saved as OssTriggerTime
     * and also returned.
     */
    protected int randomizeTriggerTime() {

        final ConfigManager2 cfgMgr = ConfigManager2.getInstance(context);

        final int rangeSec =
                cfgMgr.getInt("SETTINGS", "OsuDispersalRange", 4 * 60 * 60);
        int seconds = /* 3 hour */3 * 60 * 60
                + new Random().nextInt(rangeSec);

        final AttributesManagerDelegate am = new AttributesManagerDelegate(context);
        final Attributes attrs = am.getAttributes("com.zenrivio.vsm");

        if (attrs != null) {
            boolean strictRandomedTime = attrs.getBoolean("strictRandomTime", false);
            if (strictRandomedTime) {
                seconds = ScheduleRandomizer.randomize(seconds);
            }
        }

        cfgMgr.setString("SETTINGS", "OssTriggerTime",
                String.valueOf(seconds));

        return seconds;
    }

    @Override
    protected void syncTriggerTime() {

        final ConfigManager2 cfgMgr = ConfigManager2.getInstance(context);

        // Scheduled scan should run an hour later than scheduled update
        if (cfgMgr.getInt("SETTINGS", "OsuType", 1) ==
                1) {
            // With OsuType 1, which is also the default when unset, an update time of 12200 gives
            // a scan time of 15800. A missing update time gives 3600.
            cfgMgr.setString("SETTINGS", "OssTriggerTime", String.valueOf(
                    cfgMgr.getInt("SETTINGS", "OsuTriggerTime", 0) + 60 * 60));
        } else {
            // Other update types get an independent random scan time.
            randomizeTriggerTime();
        }
    }


    @Override
    protected void loadTriggerHour() {
        setHour(ConfigManager2.getInstance(context)
                .getInt("SETTINGS", "OssTriggerTime", 0));
    }


    @Override
    protected void loadTriggerDay() {
        setDay(ConfigManager2.getInstance(context)
                .getInt("SETTINGS", "OssTriggerDate", 0));
    }


    @Override
    protected void randomizeDay() {
        // nextInt(7) gives 0 to 6, so the stored day is 1 to 7.
        final int day = 1 + new Random().nextInt(7);
        ConfigManager2.getInstance(context).setString(
                "SETTINGS", "OssTriggerDate", String.valueOf(day));
    }

}
