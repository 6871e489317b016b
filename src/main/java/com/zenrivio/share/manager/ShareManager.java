/*
 * Process-wide coordinator that decides when a share prompt should fire. Named triggers are
 * counted in TriggerStore, while the enable flags, the cool-down expiry and the ignore count live
 * in ShareConfig. A trigger can fire only while all three enable flags are true and the cool-down
 * has expired. Reaching a threshold then posts onTriggered to each registered ShareListener on a
 * background handler. Accepting a share clears the counts and pushes the cool-down further out,
 * while repeated declines turn sharing off for the user.
 */
package com.zenrivio.share.manager;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;

import java.util.ArrayList;
import java.util.List;

public class ShareManager {
    private TriggerStore store = null;
    private List<ShareListener> listeners = new ArrayList<ShareListener>();
    /**
     * Volatile, so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile ShareManager instance = null;
    private Context context = null;
    /**
     * Guards only the listener field; the listeners list is locked on itself.
     */
    private Object lock = new Object();
    private ShareBuilder listener;

    private ShareManager(Context context) {
        this.store = new TriggerStore(context);
        this.context = context;
    }

    /**
     * Keeps the application context so the singleton does not hold an activity. If no instance
     * exists and context is null, this returns null. Once an instance exists, later calls reuse it
     * whatever context they pass.
     */
    public static ShareManager getInstance(Context context) {
        if (null == instance) {
            synchronized (ShareManager.class) {
                if (null == instance && null != context) {
                    context = context.getApplicationContext();
                    instance = new ShareManager(context);
                }
            }
        }

        return instance;
    }

    private boolean isCoolDownOver() {
        long now = System.currentTimeMillis();
        // A missing cool_time reads as 0, so the cool-down counts as over until one has been
        // started.
        long coolTime = ShareConfig.getLong(context, "cool_time", 0);

        return coolTime < now;
    }

    /**
     * Each call lengthens the next cool-down and also resets trigger counts to zero. Example with
     * defaults: the stored cool_step of 1 becomes 2, capped at cool_step_max 3, so expiry is now
     * plus 30 days times 2, which is 60 days. A later call reaches 90 days and stays there.
     */
    private void postponeCoolDown() {
        store.clearTriggerCount();
        final long DATE_TIME = 24 * 60 * 60 * 1000;
        long coolInterval = ShareConfig.getLong(context, "cool_interval", 30);

        long coolStep = ShareConfig.getLong(context, "cool_step", 1);
        long coolStepMax = ShareConfig.getLong(context, "cool_step_max", 3);

        coolStep += 1;
        coolStep = coolStep <= coolStepMax ? coolStep : coolStepMax;
        long expiry = System.currentTimeMillis() + coolInterval * (DATE_TIME * coolStep);

        ShareConfig.setLong(context, "cool_time", expiry);
        ShareConfig.setLong(context, "cool_step", coolStep);

        if(LogFacade.isLoggable("ShareManager", Log.DEBUG))
            LogFacade.debug("ShareManager", "cool down postphoned, expired at:" + DateFormat.format("yyyy-MM-dd kk:mm:ss", expiry));
    }

    /**
     * Sharing is on only when enabled, auto_sharing_enabled and user_enabled are all true; each
     * one reads as true when unset.
     */
    private boolean isAutoShareEnabled2() {

        boolean ret = ShareConfig.getBoolean(context, "enabled", true)
                && ShareConfig.getBoolean(context, "auto_sharing_enabled", true)
                && ShareConfig.getBoolean(context, "user_enabled", true);

        if(LogFacade.isLoggable("ShareManager", Log.DEBUG))
            LogFacade.debug("ShareManager", "isAutoShareEnabled() = " + ret);

        return ret;
    }

    public void clearTriggerCount() {
        LogFacade.debug("ShareManager", "clearTriggerCount");
        store.clearTriggerCount();
    }

    /**
     * Records the user's answer and does nothing while sharing is disabled. A decline increments
     * Ignore_count, and once the count reaches Ignore_theshold (default 2) it turns user_enabled
     * off; with defaults that happens on the second decline. An accept resets the count, so only
     * declines with no accept between them add up.
     */
    public void setShared2(boolean share) {
        if(LogFacade.isLoggable("ShareManager", Log.DEBUG))
            LogFacade.debug("ShareManager", "setShared(" + share+")");

        if (isAutoShareEnabled2()) {
            if (share) {
                postponeCoolDown();
                ShareConfig.setLong(context, "Ignore_count", 0);
            } else {
                long max = ShareConfig.getLong(context, "Ignore_theshold", 2);

                long count = ShareConfig.getLong(context, "Ignore_count", 0);
                count++;
                ShareConfig.setLong(context, "Ignore_count", count);
                if(count >= max) {
                    ShareConfig.setBoolean(context, "user_enabled", false);
                }
            }
        }
    }

    public void setListener( ShareBuilder listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    public void setThreshold2(String name, long value) {
        if(LogFacade.isLoggable("ShareManager", Log.DEBUG))
            LogFacade.debug("ShareManager", "setThreshold(" + name + ","+ value+")");
        store.setThreshold(name, value);
    }

    /**
     * Read-only check that never changes counts; it reports a trigger at threshold only while
     * sharing is enabled and the cool-down is over.
     */
    public boolean isTriggered(String arg) {
        boolean ret = false;
        if (isAutoShareEnabled2() && isCoolDownOver()) {
            ret = store.isTriggered(arg);
        }

        return ret;
    }

    /**
     * Returns 1 only when the cool-down is over and the stored count, after adding, has reached
     * the threshold; otherwise it returns 0.
     */
    public long increaseTriggerCount2(final String name, long count) {
        if(LogFacade.isLoggable("ShareManager", Log.DEBUG))
            LogFacade.debug("ShareManager", "increaseTriggerCount("+name+","+ count+")");
        long ret = 0;
        if (isAutoShareEnabled2()) {
            if (!isCoolDownOver()) {
                // During cool-down, counts may grow but are held one below threshold. Example:
                // threshold 5 and count 2 give remain 2, so a request of 3 adds only 2, leaving 4.
                // For an unknown name both reads return 0, remain is -1, and nothing is added.
                long thr = store.getThreshold(name);
                long curr = store.getCount(name);
                long remain = thr - curr - 1;
                count = count <= remain ? count : remain;
                if (count > 0) {
                    store.increaseTriggerCount(name, count);
                }
            } else {
                // A store result of 1 means the count is at or above threshold; the -1 a database
                // failure returns counts as not triggered.
                if (store.increaseTriggerCount(name, count) == 1) {
                    BackgroundExecutor.getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            // The list is copied under its lock, so listeners run without holding
                            // it and may add or remove themselves.
                            List<ShareListener> tmpList;
                            synchronized (listeners) {
                                tmpList = new ArrayList<ShareListener>(listeners);
                            }
                            for (ShareListener listener : tmpList) {
                                listener.onTriggered(name);
                            }
                        }
                    });
                    ret = 1;
                }
            }
        }
        return ret;
    }

    /**
     * Unlike postponeCoolDown, this uses one cool_interval (default 30 days) and leaves cool_step
     * and the trigger counts untouched.
     */
    public void startCoolDown() {
        final long DATE_TIME = 24 * 60 * 60 * 1000;
        long expiry = ShareConfig.getLong(context, "cool_interval", 30) * DATE_TIME + System.currentTimeMillis();

        ShareConfig.setLong(context, "cool_time", expiry);
        if(LogFacade.isLoggable("ShareManager", Log.DEBUG))
            LogFacade.debug("ShareManager", "cool down starts, expired at:" + DateFormat.format("yyyy-MM-dd kk:mm:ss", expiry));
    }

    public void addListener(ShareListener listener) {
        synchronized (listeners) {
            // Duplicates are skipped, so each listener is notified once per trigger.
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public void removeListener(ShareListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Makes isAutoShareEnabled2 false from then on, which blocks counting, triggering and the
     * recording of answers.
     */
    public void disableUserSharing() {
        ShareConfig.setBoolean(context, "user_enabled", false);
    }

    public ShareBuilder getListener() {
        synchronized (lock) {
            return listener;
        }
    }

}
