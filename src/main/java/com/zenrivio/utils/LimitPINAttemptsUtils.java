/*
 * Counts failed PIN entries, keeps the count and the lockout countdown in the "pin_pref" shared
 * preferences, and locks entry for a configured period once the allowed number is reached.
 * refreshState restores the count and seconds left and reloads the limits from ConfigManager.
 * onPinAttempt records each failure, may send a capture request with the entered PIN, and then
 * shows a warning or starts the lockout timer. While locked, onTick works out the seconds left
 * from the stored lock start, and onTimeout lets input back in. Listeners receive HTML text,
 * capture requests and enabled-state changes, and every instance shares the static limits and
 * context.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Spanned;

import com.intel.android.util.SnapshotList;
import com.intel.android.logging.LogFacade;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import java.util.Calendar;
import java.util.Locale;

/**
 * Registers itself as both the tick and the timeout listener of the lock timer it starts, so timer
 * callbacks arrive in onTick and onTimeout below.
 */
public class LimitPINAttemptsUtils implements com.ixsarix.core.timer.TimeoutListener,
        com.ixsarix.core.timer.TickListener {
    private final static String TAG = LimitPINAttemptsUtils.class.getName();

    /**
     * Static, and refreshState overwrites it from configuration; zero means the limit is off, so
     * onPinAttempt counts nothing and startTimer starts no timer.
     */
    public static int              maxAttempts    = 10;
    public static int              warnThreshold  = 3;
    /**
     * Lockout length in milliseconds; showMessage divides it by 60000 for the warnings, so the
     * default 3600000 reads as one hour.
     */
    public static int              lockDurationMillis  = 60 * 60 * 1000;

    /**
     * Held while capture requests go to listeners, so two capture notifications from this object
     * never run at the same time.
     */
    private Object                 lock           = new Object();
    /**
     * Static, so each constructor call replaces the context that every instance uses for
     * preferences, resources and managers.
     */
    private static Context         appContext     = null;
    private static LimitPINAttemptsUtils limitPINAttemptsUtils = null;
    private final String           attemptsKey    = "usr_attempt";
    /**
     * Seconds left in a lockout; it is written when a lock starts and on each tick, and read by
     * showMessage and refreshState.
     */
    private final String           tickKey        = "tick_sec_remaining";
    /**
     * Not null while this class holds a countdown; isTimerRunning and isLockedOut read only this
     * field.
     */
    private TimeoutLockThread      timer          = null;
    private int                    failedAttempts = 0;
    private SnapshotList<TextOutput> listeners = new SnapshotList<>();

    /**
     * Selects the text that showMessage builds; UNKNOWN has no case there, so the message stays an
     * empty string.
     */
    private static enum ErrorMessage {
        PIN_ENABLE_TIME_LEFT, WARN_NEXT_FAILED_ATTEMPT_LOCK, WARN_N_FAILED_ATTEMPT_LEFT, UNKNOWN
    }

    /**
     * Wording variants for an hours/minutes split: N means a count inserted into the text, and ONE
     * means exactly one; TimeLeftUNKNOWN matches no builder case, so the builders return null.
     */
    private static enum TimeLeft {
        PIN_ENABLE_N_HH_N_MM_LEFT,
        PIN_ENABLE_N_HH_ONE_MM_LEFT,
        PIN_ENABLE_ONE_HH_N_MM_LEFT,
        PIN_ENABLE_ONE_HH_ONE_MM_LEFT,
        PIN_ENABLE_N_HOUR_LEFT,
        PIN_ENABLE_ONE_HOUR_LEFT,
        PIN_ENABLE_N_MIN_LEFT,
        PIN_ENABLE_ONE_MIN_LEFT,
        TimeLeftUNKNOWN
    }

    /**
     * With zero hours, an mm of 0 or 1 both count as one minute: (0,0) and (0,1) give
     * PIN_ENABLE_ONE_MIN_LEFT. Likewise (1,30) gives PIN_ENABLE_ONE_HH_N_MM_LEFT, (2,0) gives
     * PIN_ENABLE_N_HOUR_LEFT, and any negative input gives TimeLeftUNKNOWN.
     */
    private TimeLeft timeLeftFor(int hh, int mm) {
        TimeLeft timeLeft = TimeLeft.TimeLeftUNKNOWN;
        if (hh >= 0 && mm >= 0) {
            if (hh == 0) {
                if (mm > 1) {
                    timeLeft = TimeLeft.PIN_ENABLE_N_MIN_LEFT;
                } else {
                    timeLeft = TimeLeft.PIN_ENABLE_ONE_MIN_LEFT;
                }
            } else if (hh == 1) {
                if (mm == 0) {
                    timeLeft = TimeLeft.PIN_ENABLE_ONE_HOUR_LEFT;
                } else if (mm > 1) {
                    timeLeft = TimeLeft.PIN_ENABLE_ONE_HH_N_MM_LEFT;
                } else {
                    timeLeft = TimeLeft.PIN_ENABLE_ONE_HH_ONE_MM_LEFT;
                }
            } else {
                if (mm == 0) {
                    timeLeft = TimeLeft.PIN_ENABLE_N_HOUR_LEFT;
                } else if (mm > 1) {
                    timeLeft = TimeLeft.PIN_ENABLE_N_HH_N_MM_LEFT;
                } else {
                    timeLeft = TimeLeft.PIN_ENABLE_N_HH_ONE_MM_LEFT;
                }
            }
        }
        return timeLeft;
    }

    /**
     * The first call builds the instance; later calls return that instance and ignore their
     * context argument.
     */
    public static LimitPINAttemptsUtils getInstance(final Context context) {

        if (limitPINAttemptsUtils == null) {
            limitPINAttemptsUtils = new LimitPINAttemptsUtils(context);
        }
        return limitPINAttemptsUtils;
    }

    /**
     * Stores the argument's application context in the shared static field, not the argument
     * itself.
     */
    public LimitPINAttemptsUtils(final Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Call this before relying on isLockedOut or onPinAttempt, because the static limits keep
     * their defaults until it runs. It then re-sends the message and enabled state that match the
     * restored values.
     */
    public void refreshState() {

        failedAttempts = getIntPref(attemptsKey, 0);
        int tickSecRemaining = getIntPref(tickKey, 0);

        maxAttempts = ConfigManager.getInstance(appContext)
                .getMaxFailedPinAttempts();
        lockDurationMillis = ConfigManager.getInstance(appContext).getPinDisableDuration();

        // A lock duration of two minutes or less disables the attempt limit
        if (lockDurationMillis <= 2 * 60 * 1000){
            // Zero turns off counting in onPinAttempt and timer starts in startTimer; the
            // six-minute length still feeds the warning text.
            maxAttempts = 0;
            lockDurationMillis = 6 * 60 *1000;
        }

        // A negative configured count is clamped, so it behaves like a limit that is off.
        if (maxAttempts < 0) {
            maxAttempts = 0;
        }
        if (failedAttempts > 0) {
            // A stored lockout resumes only with at least 60 seconds left; 59 seconds gives 59/60
            // = 0, so the count-based warnings show instead.
            if (tickSecRemaining / 60 > 0) {
                // Restarts the countdown from the stored seconds, so 1800 s becomes a 1800000 ms
                // timer; if a timer is already held, only the text is refreshed.
                if (timer == null) {
                    int oldThreshold =  maxAttempts;
                    showMessage(ErrorMessage.PIN_ENABLE_TIME_LEFT);
                    startTimer(tickSecRemaining * 1000, oldThreshold, 60, this,
                            this);
                } else {
                    showMessage(ErrorMessage.PIN_ENABLE_TIME_LEFT);
                }
            } else {
                // With maxAttempts 10, counts up to 8 show the attempts left, and 9 or more warn
                // that the next failure locks.
                if (failedAttempts < maxAttempts - 1) {
                    showMessage(ErrorMessage.WARN_N_FAILED_ATTEMPT_LEFT);
                } else if (failedAttempts >= maxAttempts - 1){
                    showMessage(ErrorMessage.WARN_NEXT_FAILED_ATTEMPT_LOCK);
                }
            }
        }
        // Listeners are enabled unless the count has reached the limit while a timer is held.
        notifyLockChanged(!isLockedOut());
    }

    public void addListener(final TextOutput sL) {
        listeners.add(sL);
    }

    /**
     * Each call counts one failure, and pin_check is never read. The result is false only when the
     * limit is off; in that case the attempt is not counted and a capture may be requested
     * instead.
     */
    public boolean onPinAttempt(PINUtils.PIN_CHECK pin_check, final String pinString) {
        boolean isCorrect = true;
        if (maxAttempts == 0) {
            capturePhoto(pinString);
            isCorrect = false;
        } else {
            // Incremented before the checks below, so the first failure counts as 1.
            failedAttempts++;
            StateManager stateManager = StateManager.getInstance(appContext);
            boolean isMugshotEnabledFromBackend = stateManager.isCaptureCamera();
            if (isMugshotEnabledFromBackend) {
                // Capture on every n-th failure. n comes from the state manager when configuration
                // makes capture visible, and from the MUGSHOT_WRONG_PWD_ATTEMPT setting otherwise.
                int wrongPwdAttemptAllowed;
                boolean isMugshotEnabledFromSkuTable = ConfigManager.getInstance(appContext).isCaptureCameraVisible();
                if (isMugshotEnabledFromSkuTable) {
                    wrongPwdAttemptAllowed = stateManager.getDevicePasswordAttempts();
                } else {
                    wrongPwdAttemptAllowed = ConfigManager.getInstance(appContext).getIntConfig(ConfigManager.Configuration.MUGSHOT_WRONG_PWD_ATTEMPT);
                }
                // Clamped to at least 1, because a zero divisor in the modulo below would throw
                // ArithmeticException; n = 1 captures on every failure.
                if (wrongPwdAttemptAllowed <= 0) {
                    wrongPwdAttemptAllowed = 1;
                }
                if (LogFacade.isLoggable(TAG, 3)){
                    LogFacade.debug(TAG, "wrongPwdAttemptAllowed = " + wrongPwdAttemptAllowed);
                }
                // Capture a photo on every n-th wrong attempt
                if (failedAttempts % wrongPwdAttemptAllowed == 0) {
                    LogFacade.debug(TAG,"clicking photo");
                    // With n = 3, requests go out at failures 3, 6 and 9, and listeners receive
                    // the entered PIN string.
                    synchronized (lock) {
                        notifyCaptureListeners(pinString);
                    }
                }
            } else {
                LogFacade.debug(TAG,"Mugshot feature is not enabled or user setting is off");
            }
            // With maxAttempts 10, failures 1 to 8 show the attempts left, 9 warns of the lock,
            // and 10 or more start a lockout.
            if (failedAttempts < maxAttempts - 1) {
                showMessage(ErrorMessage.WARN_N_FAILED_ATTEMPT_LEFT);
            } else if (failedAttempts == maxAttempts - 1) {
                showMessage(ErrorMessage.WARN_NEXT_FAILED_ATTEMPT_LOCK);
            } else {
                final int oldThreshold = maxAttempts;
                // Stores the full lock length in seconds, such as 3600, and the lock start in
                // epoch seconds. This count supplies the first message, and onTick later works
                // from the start time.
                putIntPref(tickKey, lockDurationMillis / 1000);
                putLongPref("actual_disable_time", Calendar.getInstance().getTimeInMillis() / 1000);
                showMessage(ErrorMessage.PIN_ENABLE_TIME_LEFT);
                // The current limit is passed as the threshold, so onTimeout ignores the expiry if
                // the limit has changed by then.
                startTimer(lockDurationMillis, oldThreshold, 60, this, this);
            }
            // Saved after every counted failure, including one that starts a lockout, so
            // refreshState can restore it.
            putIntPref(attemptsKey, failedAttempts);
        }
        return isCorrect;
    }

    /**
     * Clears the count and the timer and removes every key in the preferences file, the lock start
     * time included; listeners are not notified here.
     */
    public void reset() {
        failedAttempts = 0;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        clearPrefs();
    }

    /**
     * Does nothing when the limit is off. Otherwise it disables listeners and replaces any held
     * timer, so the field never keeps two countdowns.
     */
    private void startTimer(int durationTimeoutMillis, int threshold,
            int intervalSec, com.ixsarix.core.timer.TickListener onTickImpl,
            com.ixsarix.core.timer.TimeoutListener onTimeout) {

        if (maxAttempts != 0) {

            notifyLockChanged(false);
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            timer = new TimeoutLockThread(durationTimeoutMillis, threshold,
                    intervalSec, onTickImpl, onTimeout);
            timer.start();
        }
    }

    /**
     * The text can be null when the chosen builder returned no message.
     */
    private void notifyTextListeners(final CharSequence sb) {
        if (listeners != null) {
            for (TextOutput chKListeners : listeners.getSnapshot()) {
                chKListeners.append(sb);
            }
        }
    }

    /**
     * The entered PIN string goes to each listener's writeLine as the capture request.
     */
    private void notifyCaptureListeners(final String sb) {
        if (listeners != null) {
            for (TextOutput chKListeners : listeners.getSnapshot()) {
                chKListeners.writeLine(sb);
            }
        }
    }

    /**
     * true enables listeners; false disables them while a lockout starts.
     */
    private void notifyLockChanged(final boolean enable) {
        if (listeners != null) {
            for (TextOutput chKListeners : listeners.getSnapshot()) {
                chKListeners.setEnabled(enable);
            }
        }
    }

    public void removeListener(final TextOutput sL) {
        listeners.remove(sL);
    }

    public boolean isTimerRunning() {
        return timer != null;
    }

    /**
     * Locked only while the count is at or above the limit and a timer is held; with a zero limit,
     * startTimer never sets one.
     */
    public boolean isLockedOut() {
        return failedAttempts >= maxAttempts & (isTimerRunning());
    }

    public int getFailedAttempts() {
        return failedAttempts;
    }

    /**
     * commit writes synchronously, so the value is stored before this method returns.
     */
    private void putIntPref(String key, int value) {
        SharedPreferences sp = appContext.getSharedPreferences("pin_pref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private void putLongPref(String key, long value) {
        SharedPreferences sp = appContext.getSharedPreferences("pin_pref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    private int getIntPref(String key, int defValue) {
        SharedPreferences sp = appContext.getSharedPreferences("pin_pref",
                Context.MODE_PRIVATE);
        return sp.getInt(key, defValue);
    }

    private long getLongPref(String key, long defValue) {
        SharedPreferences sp = appContext.getSharedPreferences("pin_pref",
                Context.MODE_PRIVATE);
        return sp.getLong(key, defValue);
    }

    /**
     * Removes every key in "pin_pref", not only the two named by the key fields.
     */
    private void clearPrefs() {
        SharedPreferences sp = appContext.getSharedPreferences("pin_pref",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * A matching threshold comes only from a timer started at the current limit, or from onTick.
     * On a match it drops the timer, re-enables input, shows the last-attempt warning and zeroes
     * the stored countdown and start. The failure count is kept, so the next counted failure locks
     * again.
     */
    @Override
    public void onTimeout(int threshold) {
        LogFacade.debug(TAG, "In time out thread");
        if (threshold == maxAttempts) {
            timer = null;
            notifyLockChanged(true);
            showMessage(ErrorMessage.WARN_NEXT_FAILED_ATTEMPT_LOCK);
            putIntPref(tickKey, 0);
            putLongPref("actual_disable_time", 0);
        }
    }

    /**
     * Works out the time left from the stored start instead of counting ticks, so it follows
     * wall-clock time; at zero or below it ends the lock through onTimeout.
     */
    @Override
    public void onTick(int tick) {
        LogFacade.debug(TAG, "In Next tick");
        long timeRemaining = remainingSeconds();
        LogFacade.debug(TAG, "mSecondsRemaining: " + timeRemaining);
        if (timeRemaining <= 0) {
            onTimeout(maxAttempts);
        } else {
            putIntPref(tickKey, (int) timeRemaining);
            showMessage(ErrorMessage.PIN_ENABLE_TIME_LEFT);
        }
    }

    /**
     * Start plus length minus now, all in seconds: a start of 1000, a length of 3600000 ms and now
     * = 2800 give 1000 + 3600 - 2800 = 1800. A missing start of 0 gives a large negative result,
     * which ends the lock, and the current lockDurationMillis is always used.
     */
    private long remainingSeconds() {
        final long actualDisableTime = getLongPref("actual_disable_time", 0);
        final long currentTime = (Calendar.getInstance().getTimeInMillis() / 1000);
        long timeRemaining = actualDisableTime + lockDurationMillis / 1000 - currentTime;
        LogFacade.debug(TAG, "Time remaining (minutes): " + timeRemaining / 60);
        return timeRemaining;
    }

    /**
     * Used when the limit is off. A capture is requested unless configuration makes capture
     * visible and the state manager reports it off.
     */
    private void capturePhoto(final String pinString) {
        LogFacade.debug(TAG, "forceCaptureCam on LimitPINAttemptsUtils");
        boolean isCaptureCamera = true;
        final Context context = appContext.getApplicationContext();
        boolean isCapturePhotoAllowed = ConfigManager.getInstance(context).isCaptureCameraVisible();
        if (isCapturePhotoAllowed) {
            final StateManager stateManager = StateManager.getInstance(context);
            isCaptureCamera = stateManager.isCaptureCamera();
        }
        if (isCaptureCamera) {
            LogFacade.debug(TAG, "clickPickture on LimitPINAttemptsUtils");
            synchronized (lock) {
                notifyCaptureListeners(pinString);
            }
        }
    }

    /**
     * Only the time-left case reads the stored countdown; the two warnings quote the full lock
     * length. The chosen text is parsed by Html.fromHtml before it reaches the listeners.
     */
    private void showMessage(ErrorMessage message) {

        String lockedOutMessage = "";

        switch (message) {
        case PIN_ENABLE_TIME_LEFT:
            // Integer division truncates: 1799 s gives 29 minutes, and anything under 60 s gives
            // 0, which timeLeftFor maps to the one-minute wording.
            int minutesRemaining = getIntPref(tickKey, 0) / 60;
            lockedOutMessage = lockedOutMessage(minutesRemaining);
            break;

        case WARN_NEXT_FAILED_ATTEMPT_LOCK:
            // Full lock length in minutes: 3600000 / 60000 = 60, which splits into 1 hour and 0
            // minutes and picks the one-hour wording.
            int warnTimeRemaining = lockDurationMillis / (60 * 1000);
            lockedOutMessage  = lastAttemptMessage(warnTimeRemaining);
            break;

            case WARN_N_FAILED_ATTEMPT_LEFT:
                int warnTimeRemaining1 = lockDurationMillis / (60 * 1000);
                lockedOutMessage  = wrongPinMessage(warnTimeRemaining1);
                break;

        default:
            break;
        }

        Spanned textMessage = null;
        // A builder returns null for TimeLeftUNKNOWN, and that null is still passed on to the
        // listeners.
        if (lockedOutMessage != null) {
            textMessage = Html.fromHtml(lockedOutMessage);
        }
        notifyTextListeners(textMessage);
    }

    /**
     * Splits the minutes into hours and a remainder, so 90 gives 1 and 30, then formats the
     * matching string with Locale.US; the ONE variants take no arguments.
     */
    private String lockedOutMessage(final int minutesRemaining) {
        String message = null;
        final int hoursRemaining = minutesRemaining / 60;
        final int minutes = minutesRemaining % 60;
        final Context context = appContext;

        TimeLeft timeLeft = timeLeftFor(hoursRemaining, minutes);
        switch (timeLeft) {
            case PIN_ENABLE_N_HOUR_LEFT:
                message = String.format(Locale.US, context
                                .getResources().getString(R.string.ws_device_locked_out_n_hr_left),
                        hoursRemaining);
                break;

            case PIN_ENABLE_ONE_HOUR_LEFT:
                message = context.getResources().getString(
                        R.string.ws_device_locked_out_one_hr_left);
                break;

            case PIN_ENABLE_N_HH_N_MM_LEFT:
                message = String.format(Locale.US, context
                                .getResources().getString(
                                        R.string.ws_device_locked_out_n_hr_n_min_left),
                        hoursRemaining, minutes);
                break;

            case PIN_ENABLE_N_HH_ONE_MM_LEFT:
                message = String
                        .format(Locale.US, context.getResources()
                                        .getString(R.string.ws_device_locked_out_n_hr_one_min_left),
                                hoursRemaining);
                break;

            case PIN_ENABLE_ONE_HH_N_MM_LEFT:
                message = String.format(Locale.US, context
                                .getResources().getString(
                                        R.string.ws_device_locked_out_one_hr_n_min_left),
                        minutes);
                break;

            case PIN_ENABLE_ONE_HH_ONE_MM_LEFT:
                message = context.getResources().getString(
                        R.string.ws_device_locked_out_one_hr_one_min_left);
                break;

            case PIN_ENABLE_N_MIN_LEFT:
                message = String.format(Locale.US, context
                        .getResources().getString(R.string.ws_device_locked_out_n_min_left),minutes);
                break;

            case PIN_ENABLE_ONE_MIN_LEFT:
                message = context.getResources().getString(
                        R.string.ws_device_locked_out_one_min_left);
                break;

        }
        return message;
    }

    /**
     * Uses the same split and case choice as lockedOutMessage, but with the last-wrong-PIN warning
     * strings.
     */
    private String lastAttemptMessage(final int minutesRemaining) {
        String message = null;
        final int hoursRemaining = minutesRemaining / 60;
        final int minutes = minutesRemaining % 60;
        final Context context = appContext;
        TimeLeft timeLeft = timeLeftFor(hoursRemaining, minutes);
        switch (timeLeft) {
            case PIN_ENABLE_N_HOUR_LEFT:
                message =  String.format( Locale.US, context
                                .getResources().getString(
                                        R.string.last_wrong_pin_warning_n_hr_left),
                        hoursRemaining);
                break;

            case PIN_ENABLE_ONE_HOUR_LEFT:
                message = context.getResources()
                        .getString(R.string.last_wrong_pin_warning_one_hr_left);
                break;

            case PIN_ENABLE_N_HH_N_MM_LEFT:
                message =  String.format( Locale.US, context
                                .getResources().getString(
                                        R.string.last_wrong_pin_warning_n_hr_n_min_left),
                        hoursRemaining, minutes);
                break;

            case PIN_ENABLE_N_HH_ONE_MM_LEFT:
                message =  String.format( Locale.US,
                        context.getResources().getString(
                                R.string.last_wrong_pin_warning_n_hr_one_min_left),
                        hoursRemaining);
                break;

            case PIN_ENABLE_ONE_HH_N_MM_LEFT:
                message =  String.format( Locale.US,
                        context.getResources().getString(
                                R.string.last_wrong_pin_warning_one_hr_n_min_left), minutes);
                break;

            case PIN_ENABLE_ONE_HH_ONE_MM_LEFT:
                message = context
                        .getResources()
                        .getString(
                                R.string.last_wrong_pin_warning_one_hr_one_min_left);
                break;

            case PIN_ENABLE_N_MIN_LEFT:
                message =  String.format( Locale.US,
                        context.getResources().getString(
                                R.string.last_wrong_pin_warning_n_min_left),
                        minutes);
                break;

            case PIN_ENABLE_ONE_MIN_LEFT:
                message = context.getResources().getString(
                        R.string.last_wrong_pin_warning_one_min_left);
                break;
        }
        return message;
    }

    /**
     * Uses the same split, but every format also receives the attempts left as its first argument:
     * a limit of 10 with 3 failures gives 7.
     */
    private String wrongPinMessage(final int minutesRemaining) {
        String message = null;
        final int hoursRemaining = minutesRemaining / 60;
        final int minutes = minutesRemaining % 60;
        final Context context = appContext;
        TimeLeft timeLeft = timeLeftFor(hoursRemaining, minutes);
        switch (timeLeft) {
            case PIN_ENABLE_N_HOUR_LEFT:
                message =  String.format( Locale.US, context.getResources()
                        .getString(R.string.wrong_pin_warning_n_hr_left), maxAttempts- failedAttempts, hoursRemaining);
                break;

            case PIN_ENABLE_ONE_HOUR_LEFT:
                message =  String.format( Locale.US, context.getResources()
                        .getString(R.string.wrong_pin_warning_one_hr_left), maxAttempts- failedAttempts);
                break;

            case PIN_ENABLE_N_HH_N_MM_LEFT:
                message = String.format( Locale.US, context.getResources()
                                .getString(R.string.wrong_pin_warning_n_hr_n_min_left), maxAttempts- failedAttempts,
                        hoursRemaining, minutes);
                break;

            case PIN_ENABLE_N_HH_ONE_MM_LEFT:
                message = String.format( Locale.US, context.getResources()
                                .getString(R.string.wrong_pin_warning_n_hr_one_min_left), maxAttempts- failedAttempts,
                        hoursRemaining);
                break;

            case PIN_ENABLE_ONE_HH_N_MM_LEFT:
                message = String.format( Locale.US,
                        context.getResources().getString(R.string.wrong_pin_warning_one_hr_n_min_left),
                        maxAttempts- failedAttempts,
                        minutes);
                break;

            case PIN_ENABLE_ONE_HH_ONE_MM_LEFT:
                message = String.format( Locale.US, context.getResources()
                        .getString(R.string.wrong_pin_warning_one_hr_one_min_left), maxAttempts- failedAttempts);
                break;

            case PIN_ENABLE_N_MIN_LEFT:
                message = String.format( Locale.US, context.getResources()
                                .getString(R.string.wrong_pin_warning_n_min_left), maxAttempts- failedAttempts,
                        minutes);
                break;

            case PIN_ENABLE_ONE_MIN_LEFT:
                message = String.format( Locale.US, context.getResources()
                        .getString(R.string.wrong_pin_warning_one_min_left), maxAttempts- failedAttempts);
                break;
        }
        return message;
    }
}
