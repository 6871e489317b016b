/*
 * Runs a staged schedule of upsell notifications. Stage definitions come from configuration JSON,
 * and progress is kept as strings in one private SharedPreferences file: stage index, instance
 * counter, window times, next show and hide times, and flags. scheduleFirstUpsellNotification
 * loads stage 0 through saveCurrentStageState, which resets the counter and calls schedule.
 * schedule advances the counter and sets one-shot show and hide alarms, or, when a stage is used
 * up, moves to the next stage and recurses. When no stage is left, schedulingDone sets a final
 * hide alarm and a flag that stops further scheduling, and registered observers hear of shows and
 * state changes.
 */
package com.ixsarix.notification.upsellNotificationHelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.intel.android.logging.LogFacade;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.utils.AlarmUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class UpsellNotificationManager {
	/**
	 * Values for mAction; ACTION_TIME_CHANGED equals the field's default of 0, so it applies until
	 * one of the public schedule entry points sets mAction.
	 */
	public static final int ACTION_TIME_CHANGED = 0;
	public static final int ACTION_TIMEZONE_CHANGED = 1;
	
    private static final String TAG = "UpsellNotificationManager";
    private static final String PREFERENCES_UPSELL_STAGES = "pref_upsell_notification";
    private static final String KEY_PREVIOUS_START_TIME = "upsell_prev_start_time";
    private static final String KEY_PREVIOUS_END_TIME = "upsell_prev_end_time";
    private static final String KEY_CURRENT_START_TIME = "upsell_start_time";
    private static final String KEY_CURRENT_END_TIME = "upsell_end_time";
    private static final String KEY_CURRENT_PASSIVE_DAYS = "upsell_passive_days";
    private static final String KEY_CURRENT_DAYS_INTERVAL = "upsell_days_interval";
    private static final String KEY_CURRENT_HIDE_TIME = "current_notification_hide_time";
    private static final String KEY_NEXT_SHOW_TIME = "next_notification_show_time";
    private static final String KEY_UPSELL_CURRENT_STAGE = "upsell_current_stage";
    private static final String KEY_FIRST_STAGE_FLAG = "upsell_first_stage_temp";
    private static final String KEY_CURRENT_INSTANCE_COUNT = "upsell_current_count";
    private static final String KEY_MAX_INSTANCE_COUNT = "upsell_max_count";
    private static final String KEY_ALL_STAGES_OVER_FLAG = "upsell_over_flag";
    /**
     * 86,400,000 ms, which fits in an int; the day counts it is multiplied by are long, so those
     * products are computed in long.
     */
    private static final int DAY_MILLI_SECONDS = 1000 * 60 * 60 * 24;
    private static final String KEY_CURRENT_UPSELL_MSG = "displayed_upsell_message";
    
    /**
     * Fixed request codes, so with FLAG_UPDATE_CURRENT each new show or hide PendingIntent
     * replaces the pending one of its kind instead of adding a second alarm.
     */
    private static final int HIDE_NOTIFICATION_REQ_UNIQUE = 102;
    private static final int SHOW_NOTIFICATION_REQ_UNIQUE = 101;

    /**
     * Return codes of schedule(); -1 also seeds the instance counter so that schedule's first
     * increment yields 0.
     */
    private static final int SCHEDULE_NEXT_NOTIFICATION = 0;
    private static final int SCHEDULE_FIRST_NOTIFICATION = 1;
    private static final int NOTHING_TO_SCHEDULE = -1;

    private static final String KEY_UPSELL_BAR_SHOW_FLAG = "upsell_bar_show_flag";
    private static final String KEY_ACTION_CONSUMED_FLAG =
            "notification_action_consumed_flag";

    public static final String KEY_MESSAGE_COUNTER = "msgCounter";
    private static UpsellNotificationManager mInstance = null;
    private LinkedList<UpsellNotificationObserver> mObservers;
    /**
     * Millisecond offsets written by calculateTimeDelay and read right after it; both are reset to
     * 0 at each call, so a parse failure leaves them at 0.
     */
    private long notificationShowTimeDelay;
    private long notificationHideTimeDelay;
    private Context mContext;
    /**
     * Decides whether calculateTimeDelay pulls a time inside the window back to its start, and
     * whether schedule sets a hide alarm.
     */
    private int mAction;

    private UpsellNotificationManager() {
        mObservers = new LinkedList<UpsellNotificationObserver>();
        notificationShowTimeDelay = 0;
        notificationHideTimeDelay = 0;
    }

    /**
     * Turns the time of day of receivedTime into a show offset toward the start of the sTime to
     * eTime window and a hide offset toward its end.
     */
    private void calculateTimeDelay(String sTime, String eTime, long receivedTime) {
        notificationShowTimeDelay = 0;
        notificationHideTimeDelay = 0;

        try {
            String currentDateAndTime = DateUtils.formatDateMinutes(mContext,
                    receivedTime);
            // Keeps only the part after the first space of the formatted date, which is expected
            // to be the time.
            int index = currentDateAndTime.indexOf(' ');
            String currentTime = currentDateAndTime.substring(index);

            // An hour with no minutes, such as "9", becomes "9:00" so that it matches the HH:mm
            // pattern.
            if (sTime.indexOf(':') < 0) {
                sTime += ":00";
            }

            if (eTime.indexOf(':') < 0) {
                eTime += ":00";
            }

            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.debug(TAG, "startTime = " + sTime + ", endTime = " + eTime +
                        ", current time = " + currentTime);
            }

            // All three values parse onto the same epoch day, so their differences are pure
            // time-of-day offsets.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            Date startTime = sdf.parse(sTime);
            Date endTime = sdf.parse(eTime);
            Date currTime = sdf.parse(currentTime);

            // With start 09:00 and current 07:30 the show offset is +1.5 h; with current 22:00 the
            // next branch gives 24 h - 13 h = 11 h, that is 09:00 the next day.
            if (currTime.before(startTime)) { // current time in between midnight and
                                              // start time
                notificationShowTimeDelay = (startTime.getTime() - currTime.getTime());
            } else if (currTime.after(endTime)) { // current time in between end time
                                                  // and 12 night
                notificationShowTimeDelay = DAY_MILLI_SECONDS
                        - (currTime.getTime() - startTime.getTime());
            } else {
                /*
                 * neither current time is before start time nor current time is after
                 * end time
                 */
                if (mAction == ACTION_TIME_CHANGED) {
                    // Inside the window this is zero or negative; for example current 12:00 gives
                    // -3 h, moving the show time back to 09:00 on the target day.
                    notificationShowTimeDelay = (startTime.getTime() - currTime
                            .getTime());
                }
            }
            // Set in every case, so it is negative once the current time is past the end time.
            notificationHideTimeDelay = (endTime.getTime() - currTime.getTime());
        } catch (ParseException pe) {
            LogFacade.warn(TAG, "can't parse date/time", pe);
        } catch (Exception e) {
            LogFacade.warn(TAG, "date/time format exception", e);
        }
    }

    /**
     * Lazily creates the single instance with double-checked locking.
     */
    public static UpsellNotificationManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (UpsellNotificationManager.class) {
                if (mInstance == null) {
                    mInstance = new UpsellNotificationManager();
                }
            }
        }

        // Only the first caller's application context is kept; contexts passed later are ignored.
        if (mInstance.mContext == null) {
            mInstance.mContext = context.getApplicationContext();
        }
        return mInstance;
    }

    /**
     * Every persisted value goes through here as a string; a missing key yields defaultValue.
     */
    private String getStringPolicy(String key, String defaultValue) {

        String retValue;
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                PREFERENCES_UPSELL_STAGES, Context.MODE_PRIVATE);

        if (sharedPreferences.contains(key)) {
            retValue = sharedPreferences.getString(key, defaultValue);
        } else {
            retValue = defaultValue;
        }
        return retValue;
    }

    /**
     * Parses the configured stages JSON and, if that throws, the default JSON; returns null if
     * both fail.
     */
    private UpsellNotificationStageHolder getUpsellNotificationStages() {
        String stages = ConfigManager.getInstance(mContext).getUpsellStagesJson();
        Gson gson = new Gson();
        UpsellNotificationStageHolder holder = null;
        try {
            holder = gson.fromJson(stages, UpsellNotificationStageHolder.class);
        } catch (Exception e) {
            // fall back to default values
            LogFacade.error(TAG,
                    "could not parse json for upsell notification stages, storing default values");
            stages = ConfigManager.getInstance(mContext).getDefaultUpsellStagesJson();
            try {
                holder = gson.fromJson(stages, UpsellNotificationStageHolder.class);
            } catch (Exception e1) {
                if (LogFacade.isLoggable(TAG, Log.ERROR)) {
                    LogFacade.error(TAG,
                            "could not parse default values for upsell notification stages "
                                    + e1);
                }
            }
        }
        return holder;
    }

    /**
     * Subtracts the gap days (passive days for instance 0, the interval otherwise) from the stored
     * next show time. This gives the point the schedule was computed from, and the method returns
     * true if now has not passed it. For example, next show on day 10 with interval 3 gives day 7,
     * and a clock set to day 6 returns true.
     */
    private boolean needReschedule() {
        long currentEpoch = System.currentTimeMillis();
        long nextNotificationTime = getLongPolicy(KEY_NEXT_SHOW_TIME, currentEpoch);
        // Default -1 makes a missing counter use the interval branch.
        long currentCount = getLongPolicy(KEY_CURRENT_INSTANCE_COUNT, (long) NOTHING_TO_SCHEDULE);
        long daysInterval = 0;
        if (currentCount == 0) { // first instance of the stage uses passive days
            daysInterval = getLongPolicy(KEY_CURRENT_PASSIVE_DAYS, 0);
        } else { 
            daysInterval = getLongPolicy(KEY_CURRENT_DAYS_INTERVAL, 0);
        }
        long nextNotificationDeliveredEpoch = nextNotificationTime
                - (daysInterval * DAY_MILLI_SECONDS);
        if (currentEpoch <= nextNotificationDeliveredEpoch) {
            return true;
        } else {
            LogFacade.debug(TAG, "rescheduling not required");
            return false;
        }
    }

    /**
     * Copies stage currentStage's settings into preferences and schedules its first instance; an
     * index past the last stage ends all scheduling.
     */
    private void saveCurrentStageState(int currentStage) {
        // get json & create UpsellNotificationStageHolder
        UpsellNotificationStageHolder holder = getUpsellNotificationStages();
        int length = holder.getNumberOfStages();

        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
        	LogFacade.debug(TAG, "no of upsell stages = " + length + ", currentStage = " + currentStage);
        }
        if (currentStage < length) {
            // checks if length of stages is more than current stage to insure that
            // index remains in bounds
            List<UpsellNotificationStage> stageList = holder
                    .getUpsellStages();
            UpsellNotificationStage stage = stageList.get(currentStage);
            long startPassiveDays = stage.getPassiveDays();
            long daysInterval = stage.getDaysInterval();
            long totalDays = stage.getStageDays();
            long instanceMax = 0;
            try {
                // Number of instances in the stage, for example 30 stage days / interval 7 = 4; a
                // zero interval throws and gives 0.
                instanceMax = (totalDays / daysInterval);
            } catch (ArithmeticException ae) {
                instanceMax = 0;
            }
            String currentStageStartTime = stage.getStartTime();
            String currentStageEndTime = stage.getEndTime();
            // save startPassiveDays, daysInterval & instanceMax
            setLongolicy(KEY_CURRENT_PASSIVE_DAYS, startPassiveDays);
            setLongolicy(KEY_CURRENT_DAYS_INTERVAL, daysInterval);
            setLongolicy(KEY_MAX_INSTANCE_COUNT, instanceMax);
            // save currentStageStartTime & currentStageEndTime
            setStringPolicy(KEY_CURRENT_START_TIME, currentStageStartTime);
            setStringPolicy(KEY_CURRENT_END_TIME, currentStageEndTime);
            // initialize current instance counter for first instance
            setLongolicy(KEY_CURRENT_INSTANCE_COUNT, NOTHING_TO_SCHEDULE);
            
            // NOTHING_TO_SCHEDULE comes back only when passive days are negative, which ends the
            // whole schedule.
            int ret = schedule(); // schedule first notification of next stage
            if (NOTHING_TO_SCHEDULE == ret) {
                schedulingDone();
            }
        } else { // there are no future stages left
            schedulingDone();
        }
    }
    
    /**
     * Picks a message by the current instance counter, wrapping around; for example counter 7 with
     * 5 messages gives index 2.
     */
    private void saveCurrentUpsellMessage() {
        int msgIndex = (int) getLongPolicy(KEY_CURRENT_INSTANCE_COUNT, 0);
        String[] upsellMessages = null;
        
        if(ConfigManager.getInstance(mContext).getBooleanConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT)) {
        	upsellMessages = mContext.getResources().getStringArray(
                    ResourceIds.array.ws_upsell_notification_messages_free_unlimited);
        }
        else {
        	upsellMessages = mContext.getResources().getStringArray(
                    ResourceIds.array.ws_upsell_notification_messages);
        }
        int messageLength = upsellMessages.length;
        
        if(msgIndex >= messageLength) {
            msgIndex = msgIndex % messageLength;
        }

        String currentUpsellMessage = upsellMessages[msgIndex];
        setStringPolicy(KEY_CURRENT_UPSELL_MSG, currentUpsellMessage);
        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "upsell message = " + currentUpsellMessage + ", from index = " + msgIndex);
        }
    }

    /**
     * The counter is incremented and saved first, and its new value picks the case: 0 waits
     * passive days, a count at or past the max ends the stage, and any other count waits the
     * interval.
     */
    private int schedule() {
        long daysBeforeNextNotification = getLongPolicy(KEY_CURRENT_PASSIVE_DAYS, 0);
        long daysInterval = getLongPolicy(KEY_CURRENT_DAYS_INTERVAL, 0);
        long maxUpsellCount = getLongPolicy(KEY_MAX_INSTANCE_COUNT, 0);
        long currentInstanceCount = (long) getLongPolicy(KEY_CURRENT_INSTANCE_COUNT, (long) NOTHING_TO_SCHEDULE);
        currentInstanceCount++; // updating instance count
        setLongolicy(KEY_CURRENT_INSTANCE_COUNT, currentInstanceCount); // saved instance count

        String currentStageStartTime = getStringPolicy(KEY_CURRENT_START_TIME,
                "09:00");
        String prevStageEndTime = getStringPolicy(KEY_CURRENT_END_TIME, "21:00");
        long currentTime = System.currentTimeMillis();

        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "passiveDays = " + daysBeforeNextNotification +
                    ", daysInterval = " + daysInterval + ", startTime = " +
                    currentStageStartTime + ", endTime = " + prevStageEndTime +
                    ", maxUpsellCount = " + maxUpsellCount + ", currentInstanceCount = " +
                    currentInstanceCount);
        }

        long nextShowTime;
        // The first instance of a stage returns early without alarms when passive days are
        // negative.
        if (0 == currentInstanceCount) { // first instance of new stage
            if (daysBeforeNextNotification < 0) {
                return NOTHING_TO_SCHEDULE;
            }
            // After stage 0, the window end used here is the previous stage's end time, stored
            // when that stage ended.
            calculateTimeDelay(currentStageStartTime,
                    getIntegerPolicy(KEY_UPSELL_CURRENT_STAGE, 0) > 0 ? getStringPolicy(KEY_PREVIOUS_END_TIME,
                            prevStageEndTime) : prevStageEndTime, currentTime);
            nextShowTime = currentTime + (daysBeforeNextNotification * DAY_MILLI_SECONDS)
                    + notificationShowTimeDelay;
        } else if (currentInstanceCount >= maxUpsellCount) { // current stage is over

            // Stage used up: its window is saved as the previous one and the stage index advanced
            // before saveCurrentStageState recurses into schedule for the new stage.
            setStringPolicy(KEY_PREVIOUS_START_TIME, currentStageStartTime);
            setStringPolicy(KEY_PREVIOUS_END_TIME, prevStageEndTime);
            int currentStage = getIntegerPolicy(KEY_UPSELL_CURRENT_STAGE, 0);
			setIntegerPolicy(KEY_UPSELL_CURRENT_STAGE, ++currentStage);

			saveCurrentStageState(currentStage);
			// Returned even when the nested call found nothing; in that case saveCurrentStageState
			// has already called schedulingDone.
			return SCHEDULE_NEXT_NOTIFICATION;
        } else { // schedule next instance of current stage
            // With max 4 the counts run 0 (passive), then 1 to 3 here (interval), and count 4 ends
            // the stage.
            calculateTimeDelay(currentStageStartTime, prevStageEndTime, currentTime);
            nextShowTime = currentTime + (daysInterval * DAY_MILLI_SECONDS) + notificationShowTimeDelay;
        }

        long notificationHideTime =  notificationHideTimeDelay + currentTime;
        // Only scheduleNextUpsellNotification sets ACTION_TIME_CHANGED, so scheduling the first
        // stage sets no hide alarm.
        if (mAction == ACTION_TIME_CHANGED) {
        	scheduleHideNotification(notificationHideTime);
        	setLongolicy(KEY_CURRENT_HIDE_TIME, notificationHideTime);
        }

        scheduleShowNotification(nextShowTime);
        // Stored even when the show alarm is disabled by configuration, because needReschedule and
        // the boot path read it.
        setLongolicy(KEY_NEXT_SHOW_TIME, nextShowTime);

        return SCHEDULE_NEXT_NOTIFICATION;
    }

    /**
     * Sets the one-shot hide broadcast alarm; it replaces any earlier one through the shared
     * request code.
     */
    private void scheduleHideNotification(long receivedTime) {
        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "hide current upsell notification date/time = " +
                    DateUtils.formatDateAndTime(mContext, receivedTime));
        }

        Intent intent = QuaveVexIntents.HIDE_UPSELL_NOTIFICATION.createIntent(mContext);
        PendingIntent piHideNotification = PendingIntent
                .getBroadcast(mContext, HIDE_NOTIFICATION_REQ_UNIQUE, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        scheduleNotification(piHideNotification, receivedTime);
    }

    private void scheduleNotification(PendingIntent pi, long time) {
        final AlarmManager am = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        AlarmUtils.scheduleOneShot(am, 0, time, pi);
    }

    private void scheduleShowNotification(long receivedTime) {
        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "show next upsell notification date/time = " +
                    DateUtils.formatDateAndTime(mContext, receivedTime));
        }
        // The show alarm is set only while the SHOW_UPSELL_NOTIFICATION configuration is true.
        boolean isScheduledNotificationEnabled = ConfigManager.getInstance(mContext)
                .getBooleanConfig(ConfigManager.Configuration.SHOW_UPSELL_NOTIFICATION);
        if (isScheduledNotificationEnabled) {
        	Intent intent = QuaveVexIntents.SHOW_UPSELL_NOTIFICATION
                    .createIntent(mContext);
            PendingIntent piShowNextNotification = PendingIntent
                    .getBroadcast(mContext, SHOW_NOTIFICATION_REQ_UNIQUE, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            scheduleNotification(piShowNextNotification, receivedTime);
        }
    }

    private void setStringPolicy(String key, String value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                PREFERENCES_UPSELL_STAGES, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString(key, value);
        // commit writes synchronously, so the next read in the same flow sees the value.
        sharedPreferencesEditor.commit();
    }

    public void addNotificationObserver(UpsellNotificationObserver observer) {
        synchronized (mObservers) {
            // An observer already registered is not added twice.
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }
    }

    public boolean getBooleanPolicy(String key, boolean defaultValue) {
        String retval = getStringPolicy(key, defaultValue ? "true" : "false");
        // Only a case-insensitive "true" is true; any other stored text reads as false.
        return retval.equalsIgnoreCase("true") ? true : false;
    }

    public int getIntegerPolicy(String key, int defaultValue) {
        String value = getStringPolicy(key, String.valueOf(defaultValue));
        int retValue = defaultValue;
        try {
            // Unparsable text falls back to defaultValue and is logged.
            retValue = Integer.valueOf(value);
        } catch (Exception e) {
            if (LogFacade.isLoggable(TAG, Log.ERROR)) {
                LogFacade.warn(TAG, "error in parsing int pref value " + key, e);
            }
        }
        return retValue;
    }

    public long getLongPolicy(String key, long defaultValue) {
        String value = getStringPolicy(key, String.valueOf(defaultValue));
        long retValue = defaultValue;
        try {
            // Unparsable text falls back to defaultValue and is logged.
            retValue = Long.valueOf(value);
        } catch (Exception e) {
            if (LogFacade.isLoggable(TAG, Log.ERROR)) {
                LogFacade.warn(TAG, "error in parsing long pref value " + key, e);
            }
        }
        return retValue;
    }

    /**
     * Returns the message saved by the last show, or a resource string if none has been saved.
     */
    public String getNotificationText() {
        String defaultMessage = mContext
                .getString(ResourceIds.string.ws_acenter_warning_expiry_main);
        String currentNotificationText = getStringPolicy(KEY_CURRENT_UPSELL_MSG,
                defaultMessage);
        return currentNotificationText;
    }

    /**
     * Marks the bar hidden and its action consumed, then tells observers the state changed.
     */
    public void hideUpsellNotification() {
        LogFacade.debug(TAG, "hide upsell notification");
        setBooleanPolicy(KEY_UPSELL_BAR_SHOW_FLAG, false);
        setBooleanPolicy(KEY_ACTION_CONSUMED_FLAG, true);
        UpsellNotificationObserver[] observers = null;

        // Observers are copied under the lock and called outside it, so a callback can add or
        // remove observers without affecting this loop.
        synchronized (mObservers) {
            observers = new UpsellNotificationObserver[mObservers.size()];
            mObservers.toArray(observers);
        }

        for (UpsellNotificationObserver observer : observers) {
            observer.onNotificationStateChanged();
        }
    }

    /**
     * Defaults to true, so before any show the action counts as consumed.
     */
    public boolean isActionConsumed() {
        boolean userActionConsumed = getBooleanPolicy(KEY_ACTION_CONSUMED_FLAG, true);

        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "user has already consumed notification action? " +
                    userActionConsumed);
        }
        return userActionConsumed;
    }

    public boolean isUpsellBarShowing() {
        boolean showBar = getBooleanPolicy(KEY_UPSELL_BAR_SHOW_FLAG, false);

        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "should show upsell bar? " + showBar);
        }
        return showBar;
    }

    public void removeNotificationObserver(UpsellNotificationObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    /**
     * Recomputes the pending instance after a time or timezone change; does nothing once all
     * stages are over, and for a time change only when needReschedule agrees.
     */
    public void rescheduleUpsellNotification(int action) {
        if (!(getBooleanPolicy(KEY_ALL_STAGES_OVER_FLAG, false))) {
            if (action == ACTION_TIMEZONE_CHANGED || needReschedule()) {
                long currentInstanceCount = (long) getLongPolicy(KEY_CURRENT_INSTANCE_COUNT, 0);
                // Decremented because schedule increments it, so the same instance is recomputed
                // from the current time; a missing counter becomes -1, the first-instance case.
                setLongolicy(KEY_CURRENT_INSTANCE_COUNT, --currentInstanceCount);
                LogFacade.debug(TAG, "rescheduling notifications");
                schedule();
            }
        }
    }

    /**
     * Sets the alarms again from the stored times, since AlarmManager alarms do not survive a
     * reboot; a missing time defaults to now.
     */
    public void rescheduleUpsellNotificationAfterBoot() {
        long currentTime = System.currentTimeMillis();
        long notificationHideTime;
        long notificationShowTime;

        // After the last stage only the final hide alarm matters, and only while its action is
        // still unconsumed.
        if (getBooleanPolicy(KEY_ALL_STAGES_OVER_FLAG, false)) {
            if (!(isActionConsumed())) {
                notificationHideTime = getLongPolicy(KEY_CURRENT_HIDE_TIME, currentTime);
                scheduleHideNotification(notificationHideTime);
                LogFacade.debug(TAG, "rescheduled hide notification after boot");
            }
        } else {
            notificationHideTime = getLongPolicy(KEY_CURRENT_HIDE_TIME, currentTime);
            notificationShowTime = getLongPolicy(KEY_NEXT_SHOW_TIME, currentTime);
            scheduleHideNotification(notificationHideTime);
            scheduleShowNotification(notificationShowTime);
            LogFacade.debug(TAG, "rescheduled notifications after boot");
        }
    }

    /**
     * Clears every stored value, including the first-stage flag, so
     * scheduleFirstUpsellNotification will start again at stage 0.
     */
    public void resetUpsellManager() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                PREFERENCES_UPSELL_STAGES, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.clear();
        sharedPreferencesEditor.commit();
    }

    public void scheduleFirstUpsellNotification() {
        // The flag defaults to true and is cleared at once, so this runs only once until a reset.
        boolean isFirstStage = getBooleanPolicy(KEY_FIRST_STAGE_FLAG, true);
        if (isFirstStage) { // setting time for first stage
            // In calculateTimeDelay this keeps a time inside the window from being pulled back,
            // and in schedule it suppresses the hide alarm.
            mAction = ACTION_TIMEZONE_CHANGED;
            setBooleanPolicy(KEY_FIRST_STAGE_FLAG, false);
            setIntegerPolicy(KEY_UPSELL_CURRENT_STAGE, 0);
            saveCurrentStageState(0);
        }
    }

    /**
     * Schedules the next instance with mAction set to time-changed; does nothing once all stages
     * are over.
     */
    public void scheduleNextUpsellNotification() {
    	mAction = ACTION_TIME_CHANGED;
        try {
            // Blocks the calling thread for 500 ms before reading state; an interrupt just ends
            // the pause.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        boolean isAllStagesOver = getBooleanPolicy(KEY_ALL_STAGES_OVER_FLAG, false);
        if ((!isAllStagesOver)) {
            int ret = schedule();
            if (NOTHING_TO_SCHEDULE == ret) {
                schedulingDone();
            }
        }
    }

    /**
     * Sets the final hide alarm and the all-stages-over flag, which makes
     * scheduleNextUpsellNotification and rescheduleUpsellNotification no-ops.
     */
    public void schedulingDone() {
        /*
         * All stages are over, so there will not be any more notifications.
         * Only the hiding of the current notification is scheduled.
         */
        LogFacade.debug(TAG, "no stages left");

        // Only the hide offset is used: the current stage start with the previous stage's end
        // time, defaulting to 21:00.
        String timeForAlarmSet = getStringPolicy(KEY_CURRENT_START_TIME, "09:00");
        String timeFromPreference = getStringPolicy(KEY_PREVIOUS_END_TIME, "21:00");
        long currentTime = System.currentTimeMillis();
        calculateTimeDelay(timeForAlarmSet, timeFromPreference, currentTime);
        currentTime += notificationHideTimeDelay;
        
        scheduleHideNotification(currentTime);
        setLongolicy(KEY_CURRENT_HIDE_TIME, currentTime);
        setBooleanPolicy(KEY_ALL_STAGES_OVER_FLAG, true);
    }

    /**
     * Stores the flag and tells observers the state changed.
     */
    public void setActionConsumed(boolean status) {
        setBooleanPolicy(KEY_ACTION_CONSUMED_FLAG, status);
        UpsellNotificationObserver[] observers = null;

        synchronized (mObservers) {
            observers = new UpsellNotificationObserver[mObservers.size()];
            mObservers.toArray(observers);
        }

        for (UpsellNotificationObserver observer : observers) {
            observer.onNotificationStateChanged();
        }
    }

    public void setBooleanPolicy(String key, boolean value) {
        setStringPolicy(key, value ? "true" : "false");
    }

    public void setIntegerPolicy(String key, int value) {
        setStringPolicy(key, String.valueOf(value));
    }

    public void setLongolicy(String key, long value) {
        setStringPolicy(key, String.valueOf(value));
    }

    public void setUpsellBarShowing(boolean status) {
        setBooleanPolicy(KEY_UPSELL_BAR_SHOW_FLAG, status);
    }

    public void showUpsellNotification() {
        LogFacade.debug(TAG, "show upsell notification");
        // Saved before observers are called, so getNotificationText inside onNotificationShown
        // returns the new message.
        saveCurrentUpsellMessage();
        UpsellNotificationObserver[] observers = null;
        
        synchronized (mObservers) {
            observers = new UpsellNotificationObserver[mObservers.size()];
            mObservers.toArray(observers);
        }

        for (UpsellNotificationObserver observer : observers) {
            observer.onNotificationShown();
        }
        // These flags are written after the callbacks, so observers that query them from
        // onNotificationShown still read the earlier values.
        setBooleanPolicy(KEY_UPSELL_BAR_SHOW_FLAG, true);
        setBooleanPolicy(KEY_ACTION_CONSUMED_FLAG, false);
        // Defaults to -1, so the first show stores 0.
        int msgCounter = getIntegerPolicy(KEY_MESSAGE_COUNTER, -1);
        setIntegerPolicy(KEY_MESSAGE_COUNTER, msgCounter + 1);           
    }
}
