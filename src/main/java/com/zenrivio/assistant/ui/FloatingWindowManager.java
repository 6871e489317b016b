/*
 * Keeps a floating icon on screen only while the home screen is shown. start2 subscribes to
 * HomeScreenDecider and posts RefreshTask, which shows or removes the icon to match isHome, and
 * each later observer update reposts that task on the UI thread. Showing the icon holds a
 * sustention lock, hands queued threats to the threat manager on a background thread, then opens
 * the share window or a pending view whose condition allows it. Removing the icon releases the
 * lock and dismisses it.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.concurrent.UIThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.assistant.share.ShareSessionUtils;
import com.zenrivio.assistant.storage.AssistantStorage;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.floatingwindow.BaseFloatingIcon;
import com.zenrivio.floatingwindow.FloatingViewManager;
import com.zenrivio.floatingwindow.HomeScreenDecider;
import com.zenrivio.sustention.SustentionLock;
import com.zenrivio.sustention.SustentionManagerDelegate;
import com.zenrivio.vsm.sdk.SdkRegistry;
import com.zenrivio.vsm.sdk.ThreatManager2;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public class FloatingWindowManager implements Observer {

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile FloatingWindowManager instance = null;

    private Context mContext;

    /**
     * Threats from addThreat wait here and reach the threat manager only when processThreats runs,
     * which happens each time the icon is shown.
     */
    private ConcurrentLinkedDeque<Threat> mThreatQueue = new ConcurrentLinkedDeque<Threat>();

    /**
     * Zero means unknown: getStatusBarHeight fills it lazily, and setStatusBarHeight can set it
     * directly.
     */
    private int statusBarHeight = 0;

    private Boolean mStarted = false;

    /**
     * Guards mStarted so start2 and stop2 subscribe and unsubscribe at most once per state change.
     */
    private Object lock = new Object();

    /**
     * True while an icon is showing; getAndSet in show and remove turns repeated calls into
     * no-ops.
     */
    private AtomicBoolean visible = new AtomicBoolean(false);

    private BaseFloatingIcon floatingIcon;

    /**
     * Held from showFloatingIcon until removeFloatingIcon releases it.
     */
    SustentionLock sustentionLock = null;

    /**
     * A single slot: a new setPendingView replaces any earlier view, and takePendingView empties
     * it.
     */
    private PendingView mPendingView;

    /**
     * One shared task instance, posted by start2 and by every home-screen update.
     */
    private RefreshTask refreshTask = new RefreshTask();

    private FloatingWindowManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Only the context from the first call builds the instance; contexts passed later are ignored.
     */
    public static FloatingWindowManager getInstance(Context context) {
        if (null == instance) {
            synchronized (FloatingWindowManager.class) {
                if (null == instance) {
                    instance = new FloatingWindowManager(context);
                }
            }
        }
        return instance;
    }

    public void setStatusBarHeight(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }

    public void addThreat(Threat threat) {
        mThreatQueue.offer(threat);
    }

    private void processThreats() {
        // Drains on a background thread until poll returns null, so threats added during the pass
        // are handled too. An exception from the registry or processThreat ends the pass, and
        // threats still queued wait for the next call.
        BackgroundExecutor.execute(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Threat threat = mThreatQueue.poll();
                        if (threat == null) {
                            break;
                        }

                        ThreatManager2 manager = (ThreatManager2) SdkRegistry
                            .getInstance(mContext).getObject("sdk:ThreatMgr");
                        manager.processThreat(threat);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    public void setPendingView(String viewName, ShowCondition condition) {
        mPendingView = new PendingView();
        mPendingView.condition = condition;
        mPendingView.viewName = viewName;
    }

    /**
     * Takes effect once until stop2; the pending slot is emptied first, so a view set before
     * starting is discarded.
     */
    public void start2() {
        if (LogFacade.isLoggable("FloatingWindowManager", 3)) {
            LogFacade.debug("FloatingWindowManager", "start() mStarted = "
                + mStarted);
        }

        synchronized (lock) {
            if (!mStarted) {
                takePendingView();
                // The decider is started and observed, then an immediate refresh matches the icon
                // to the current screen without waiting for a change.
                HomeScreenDecider.getInstance(mContext).start();
                HomeScreenDecider.getInstance(mContext).addObserver(this);
                UIThreadHandler.runOnUiThread(refreshTask);
                mStarted = true;
            }
        }
    }

    /**
     * Icon removal is posted to the UI thread while unsubscribing happens at once; the pending
     * slot is emptied again.
     */
    public void stop2() {
        if (LogFacade.isLoggable("FloatingWindowManager", 3)) {
            LogFacade.debug("FloatingWindowManager", "stop() mStarted = "
                + mStarted);
        }

        synchronized (lock) {
            if (mStarted) {
                UIThreadHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeFloatingIcon();
                    }
                });
                HomeScreenDecider.getInstance(mContext).deleteObserver(this);
                HomeScreenDecider.getInstance(mContext).stop();
                mStarted = false;
                takePendingView();
            }
        }
    }

    public void showFloatingIcon() {
        if (LogFacade.isLoggable("FloatingWindowManager", 3)) {
            LogFacade.debug("FloatingWindowManager",
                "showFloatingIconWindow() mIsVisible = " + visible);
        }

        // Only the call that flips visible from false to true builds an icon, e.g. two RefreshTask
        // runs in a row create one icon.
        if (!visible.getAndSet(true)) {
            sustentionLock = new SustentionManagerDelegate(mContext)
                .acquireLock();
            floatingIcon = new FloatingIcon(mContext);
            floatingIcon.show();
            processThreats();

            if (floatingIcon instanceof FloatingIcon) {
                LogFacade.debug("Share_Trigger", "showFloatingIconWindow()");
                final AtomicBoolean shown = new AtomicBoolean(false);
                // shown is true only if the share callback ran before handleLastShareUri2
                // returned; otherwise the pending view is tried on a later UI-thread pass.
                ShareSessionUtils.handleLastShareUri2(mContext, new Runnable() {

                    @Override
                    public void run() {
                        shown.set(true);
                        LogFacade
                            .debug("Share_Trigger",
                                "call openBigWindow() from showFloatingIconWindow()");
                        FloatingViewManager
                            .getInstance(mContext)
                            .updateViewName(DetailsWindowManagerImpl.VIEW_NAME_SHARE);
                        ((FloatingIcon) floatingIcon).openPopupWindow();
                    }
                });

                if (!shown.get()) {
                    UIThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            openPendingView();
                        }
                    });
                }
            }
        }
    }

    /**
     * Acts only when visible was true, e.g. stop2 with no icon showing changes nothing here.
     */
    public void removeFloatingIcon() {
        if (LogFacade.isLoggable("FloatingWindowManager", 3)) {
            LogFacade.debug("FloatingWindowManager",
                "removeFloatingIconWindow() mIsVisible = " + visible);
        }

        if (visible.getAndSet(false)) {
            new SustentionManagerDelegate(mContext).releaseLock(sustentionLock);
            // Passes the cached height to the icon before it is dismissed.
            floatingIcon.setStatusBarHeight(statusBarHeight);
            floatingIcon.dismiss();
            floatingIcon = null;
        }
    }

    /**
     * Writes the flag off the calling thread; nothing in this class reads it back.
     */
    public void markWindowRemoved(){
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AssistantStorage
                    .putBoolean(mContext,
                        "float_window_removed",
                        true);
            }
        });
    }

    /**
     * Caches the first non-zero result; if the lookup fails it returns 0 and tries again on the
     * next call.
     */
    public int getStatusBarHeight() {
        if (statusBarHeight == 0) {
            try {
                // Read the hidden framework dimension resource for the status bar height
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                int x = (Integer) c.getField("status_bar_height").get(obj);
                statusBarHeight = mContext.getResources().getDimensionPixelSize(
                    x);
            } catch (Exception e1) {

            }
        }

        return statusBarHeight;
    }

    /**
     * Consumes the pending view whether or not it is ready, so one whose condition fails is
     * dropped, not retried. floatingIcon must be a showing FloatingIcon, as it is when called from
     * showFloatingIcon.
     */
    public boolean openPendingView() {
        PendingView pending = takePendingView();
        boolean ret = false;

        if (pending != null && pending.isReady()) {
            FloatingViewManager.getInstance(mContext).updateViewName(pending.viewName);
            ((FloatingIcon) floatingIcon).openPopupWindow();
            ret = true;
        }

        return ret;
    }

    public PendingView takePendingView() {
        PendingView ret = mPendingView;

        mPendingView = null;

        return ret;
    }

    @Override
    public void update(Observable observable, Object data) {
        UIThreadHandler.runOnUiThread(refreshTask);
    }

    /**
     * Given through setPendingView and asked only at open time, not when set.
     */
    public static interface ShowCondition {
        public abstract boolean canShow();
    }

    private static class PendingView {
        String viewName;
        ShowCondition condition;

        /**
         * Ready means a non-empty view name and a non-null condition that returns true now.
         */
        private boolean isReady() {
            return !TextUtils.isEmpty(viewName) && condition != null && condition.canShow();
        }
    }

    /**
     * Brings the icon in line with the home-screen state: shown on home, removed elsewhere, left
     * alone when they already agree.
     */
    private class RefreshTask implements Runnable {
        public void run() {
            boolean isHome = HomeScreenDecider.getInstance(mContext).isHome();
            boolean isShowing = visible.get();

            if (LogFacade.isLoggable("FloatingWindowManager", 3)) {
                LogFacade.debug("FloatingWindowManager",
                    "RefreshTask isHome = " + isHome + "isShowing = " + isShowing);
            }

            if (isHome && !isShowing) {
                showFloatingIcon();
            } else if (!isHome && isShowing) {
                removeFloatingIcon();
            }
        }
    }
}
