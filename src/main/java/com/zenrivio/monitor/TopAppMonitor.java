/*
 * Tracks which application is in the foreground and tells registered callbacks when it changes. A
 * single daemon worker thread runs every check through handleMessage, which asks resolveStrategy
 * for the current top app using the strategy the monitor policy selects: running tasks with
 * OOM-adj observers per process, running processes, the last accessibility event, or nothing.
 * Results are copied into the shared topAppInfo under the lock. Callbacks then fire in priority
 * order, and the next check is scheduled with a backoff. Screen state, accessibility events,
 * service status and adj changes all feed in by scheduling a check. When the screen is off or
 * nobody is listening, the monitor tears down its process observers and clears its state.
 */
package com.zenrivio.monitor;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.PopupWindow;

import com.intel.android.logging.LogFacade;
import com.intel.android.util.SnapshotList;
import com.intel.android.concurrent.MainThreadHandler;
import com.intel.android.util.SortedSnapshotList;
import com.zenrivio.monitor.AppMonitorPolicy.MonitorPolicy;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A general purpose singleton class to monitor foreground
 * application.
 */
public final class TopAppMonitor implements Handler.Callback,
        MMSAccessibilityService.AccessibilityListener, OomAdjObserver.AdjChangeListener,
        ScreenStateMonitor.ScreenStateListener {

    /**
     * Listener for monitor policy changes.
     */
    public interface PolicyListener {
        /**
         * Receives the policy held in the shared top-app info, which onServiceStatusChanged sets
         * to POLICY_UNAVAILABLE or POLICY_ACCESSIBILITY_SERVICE.
         */
        void onPolicyChanged(MonitorPolicy policy);
    }

    /**
     * Top application change listener.
     * @see TopAppMonitor#requestTopApp
     */
    public interface TopAppCallback {
        /** Called every time the top-application changes
         * @param topAppInfo information about the top application.
         * @return true to stop delivering the change to further callbacks, or false otherwise */
        boolean onTopAppChanged(TopAppInfo topAppInfo);
    }

    /**
     * Value object which holds information of the top application.
     */
    public final static class TopAppInfo {
        /** Package name of the top application. */
        public String packageName;
        /** Task info of the top application, if any. */
        public RunningTaskInfo task;
        /** True if the top package is known for sure. */
        boolean resolved;
        /** The monitor policy. */
        public MonitorPolicy policy;

        public TopAppInfo() {
        }

        /**
         * Copies field by field, so the task reference is shared with the source, not duplicated.
         */
        public TopAppInfo(final TopAppInfo other) {
            packageName = other.packageName;
            task = other.task;
            resolved = other.resolved;
            policy = other.policy;
        }
    }

    /**
     * Queue entry that pairs a callback with its stored priority; ordering uses the priority,
     * while equality and hashing use only the callback.
     */
    private static class PendingRequest implements Comparable {
        final TopAppCallback callback;
        final int priority;

        public PendingRequest(final TopAppCallback callback, final int priority) {
            this.callback = callback;
            this.priority = priority;
        }

        public int comparePriority(final PendingRequest another) {
            // Ascending by stored priority: an entry stored at -10 compares below one stored at
            // -5.
            return priority - another.priority;
        }

        @Override
        public int compareTo(final Object another) {
            return comparePriority((PendingRequest) another);
        }

        @Override
        public boolean equals(final Object another) {
            // Equality ignores priority, so removeTopAppCallback can build a probe with priority 0
            // and still match the registered entry.
            return this == another
                    || (another instanceof PendingRequest
                    && callback.equals(((PendingRequest) another).callback));
        }

        @Override
        public int hashCode() {
            return callback.hashCode();
        }
    }

    /**
     * Per-pid cache entry: its adj observer, the check generation that last touched it, and the
     * elapsed-realtime moment its observation was last restarted.
     */
    private static class ProcessEntry {
        OomAdjObserver monitor;
        int generation;
        long lastChecked;
    }

    private static volatile TopAppMonitor instance;
    private final TopAppInfo topAppInfo = new TopAppInfo();
    private final SortedSnapshotList<PendingRequest> requestQueue = new SortedSnapshotList<>(4);
    private final SnapshotList<PolicyListener> policyListeners = new SnapshotList<>(4);
    /**
     * How long a cached process observation is trusted before resolveProcessState restarts it: 4 s
     * below SDK 13 and 60 s otherwise.
     */
    private final static long cacheTimeoutMs = (Build.VERSION.SDK_INT < 13 ? 4 : 60) * 1000L;
    /**
     * Base polling delay: 2 s on SDK 13 to 19 and 1 s elsewhere.
     */
    private final static long pollIntervalMs = (Build.VERSION.SDK_INT >= 13
            && Build.VERSION.SDK_INT <= 19 ? 2 : 1) * 1000L;
    /**
     * Upper end of the backoff range: 8 times the base (16 s on SDK 13 to 19, 8 s below 13) up to
     * SDK 19, and 2 times the base (2 s) after it.
     */
    private final static long maxPollIntervalMs = (Build.VERSION.SDK_INT <= 19 ? 8 : 2)
            * pollIntervalMs;

    private Context context;
    private String packageName;
    @SuppressLint("UseSparseArrays")
    private final HashMap<Integer, ProcessEntry> processCache = new HashMap<Integer, ProcessEntry>();
    /**
     * Incremented once per queryRunningTasks pass; entries not stamped with the current value are
     * treated as stale.
     */
    private int generation = 0;
    /**
     * Serves as the monitor guarding topAppInfo and enabled, and also as the reusable result
     * object that queryRunningTasks fills and returns.
     */
    private final TopAppInfo lock = new TopAppInfo();
    /**
     * Delay used for the most recent rescheduled check; handleMessage derives the next delay from
     * it.
     */
    private long backoffMs = 0;

    private final HandlerThread workerThread;
    private final Handler workerHandler;

    /**
     * Screen state reported by ScreenStateMonitor, read and written under the lock.
     */
    private boolean enabled;

    /**
     * Package and class of the last accepted accessibility event; the accessibility strategy
     * builds its result from them.
     */
    private String accessibilityPackage = "";
    private String accessibilityClass = "";
    /**
     * Marks that the running-processes scan has not yet taken a package from a foreground process.
     */
    private boolean firstPackagePending = false;

    /**
     * Keeps the application context rather than the one passed in, because the instance lives as a
     * process-wide singleton.
     */
    private TopAppMonitor(final Context context) {
        this.context = context.getApplicationContext();
        this.packageName = this.context.getPackageName();

        workerThread = new HandlerThread("appMonitor.worker");
        // Daemon, so the worker thread does not keep the process alive.
        workerThread.setDaemon(true);
        workerThread.start();
        // Every message is delivered to handleMessage on the worker thread, since the handler is
        // bound to that thread's looper with this object as callback.
        workerHandler = new MainThreadHandler(workerThread.getLooper(), this);

        synchronized (lock) {
            // The initial enabled state is whatever registering the screen listener returns.
            enabled = ScreenStateMonitor.getInstance(this.context).addListener(this);
        }

        // Accessibility handling is only set up when the policy needs it.
        if (AppMonitorPolicy.getInstance(this.context).needsAccessibility()) {
            // Register the accessibility event listener
            AccessibilityStateHelper.getInstance(this.context).addListener(this);
            // If the policy already uses the accessibility service at startup, the grant is
            // reported right away.
            MonitorPolicy policy = AppMonitorPolicy.getInstance(this.context).getPolicy();
            if (MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE.equals(policy)) {
                reportAccessibilityGranted(true);
            }
        }
    }

    /**
     * Register a listener for policy changing.
     *
     * @param listener The interface {@link PolicyListener}
     * @return The initial monitoring policy.
     */
    public MonitorPolicy registerPolicyListener(final PolicyListener listener) {
        // Listeners are stored only when the policy needs accessibility; otherwise the call just
        // returns the current policy.
        if (AppMonitorPolicy.getInstance(this.context).needsAccessibility() && listener != null) {
            policyListeners.add(listener);
        }
        // Returns the policy freshly read from AppMonitorPolicy, not the cached one in topAppInfo.
        return AppMonitorPolicy.getInstance(this.context).getPolicy();
    }

    /**
     * Unregister a listener for policy changing.
     *
     * @param listener The interface {@link PolicyListener}
     * @return The monitoring policy.
     */
    public MonitorPolicy unregisterPolicyListener(final PolicyListener listener) {
        if (AppMonitorPolicy.getInstance(this.context).needsAccessibility() && listener != null) {
            policyListeners.remove(listener);
        }
        return AppMonitorPolicy.getInstance(this.context).getPolicy();
    }

    /**
     * Returns the singleton instance of the application monitor.
     * @param context the {@link Context}
     */
    public static TopAppMonitor getInstance(final Context context) {
        // Double-checked locking over the volatile field, so at most one monitor and one worker
        // thread are ever created.
        if (instance == null) {
            synchronized (TopAppMonitor.class) {
                if (instance == null) {
                    instance = new TopAppMonitor(context);
                }
            }
        }
        return instance;
    }

    /**
     * Registers a callback for the top-app change event.
     *
     * @param cb            The callback implementation of {@link TopAppCallback}
     * @param priority      The priority of the callback
     * @return              A copy of the current top-app info
     * @see TopAppCallback
     */
    public TopAppInfo requestTopApp(final TopAppCallback cb, final int priority) {
        // The caller's priority is negated before storing, so under PendingRequest's ascending
        // order a higher requested priority sorts earlier: priority 10 is stored as -10 and sorts
        // before priority 5 stored as -5. A check runs at once only when add returns 1.
        if (1 == requestQueue.add(new PendingRequest(cb, - priority))) {
            scheduleCheck(0);
        }
        // The returned copy is taken under the lock and leaves resolved false whatever the cached
        // value is.
        final TopAppInfo info = new TopAppInfo();
        synchronized (lock) {
            info.packageName = topAppInfo.packageName;
            info.task = topAppInfo.task;
            info.policy = topAppInfo.policy;
        }
        return info;
    }

    /**
     * Unregisters a callback previously registered with {@link #requestTopApp}.
     *
     * @param cb            The callback implementation of {@link TopAppCallback}
     * @see TopAppCallback
     */
    public void removeTopAppCallback(final TopAppCallback cb) {
        // When remove returns 0 a check is scheduled; if no policy listeners remain either, that
        // check takes the disabled branch of handleMessage and clears all state.
        if (requestQueue.remove(new PendingRequest(cb, 0)) == 0) {
            scheduleCheck(0);
        }
    }

    /**
     * Returns top application info (package name, policy and task), resolving it
     * first if the package name is not known yet.
     * @return the top-app info
     */
    public TopAppInfo getTopAppInfo() {
        // Resolves synchronously on the caller's thread only while no package is cached. On
        // failure it returns a blank TopAppInfo and caches nothing.
        if (this.topAppInfo != null && this.topAppInfo.packageName == null) {
            TopAppInfo topApp = null;
            try {
                topApp = resolveStrategy();
            } catch (Exception e) {
                LogFacade.info("TopAppMonitor", "applyStrategy: ", e);
            }
            if (topApp == null) {
                return new TopAppInfo();
            }
            this.topAppInfo.packageName = topApp.packageName;
            this.topAppInfo.task = topApp.task;
            this.topAppInfo.resolved = topApp.resolved;
            this.topAppInfo.policy = topApp.policy;
        }
        if (LogFacade.isLoggable("TopAppMonitor", Log.DEBUG)) {
            LogFacade.debug("TopAppMonitor", "[G]Final top package: " + this.topAppInfo.packageName);
            if (this.topAppInfo.task != null) {
                LogFacade.debug("TopAppMonitor", "[G]Final top activity = " + this.topAppInfo.task.topActivity);
            }
        }
        // Returns the shared live instance, not a copy, so the worker thread can change its fields
        // later.
        return this.topAppInfo;
    }

    private void notifyTopAppListeners() {
        // Delivers the shared info in queue order and stops at the first callback that returns
        // true. A callback that throws is logged and the next one is still called.
        for (final PendingRequest request : requestQueue.getSnapshot()) {
            try {
                if (request.callback.onTopAppChanged(this.topAppInfo)) {
                    break;
                }
            } catch (Throwable t) {
                LogFacade.info("TopAppMonitor", "notifyTopAppChanged()", t);
            }
        }
    }

    private void notifyPolicyListeners() {
        if (LogFacade.isLoggable("TopAppMonitor", Log.DEBUG)) {
            LogFacade.debug("TopAppMonitor", "notifyMonitorPolicyChanged into: " + this.topAppInfo.policy);
        }
        // Every listener receives the cached policy; one that throws does not stop the rest.
        for (final PolicyListener listener : policyListeners.getSnapshot()) {
            try {
                listener.onPolicyChanged(this.topAppInfo.policy);
            } catch (Throwable t) {
                LogFacade.info("TopAppMonitor", "notifyMonitorPolicyChanged ()", t);
            }
        }
    }

    private void scheduleCheck(final long initialDelay) {
        // Every check uses message code 0, so handleMessage and rescheduleCheck can drop pending
        // checks with removeMessages(0).
        workerHandler.sendEmptyMessageDelayed(0, initialDelay);
    }

    /**
     * Reports that the accessibility permission has been granted.
     */
    private void reportAccessibilityGranted(final boolean isActive) {
        // Sends the grant event only when the report sink is available; isActive affects only the
        // debug log.
        final ReportSink report = new ReportManagerDelegate(context.getApplicationContext());
        if (report.isAvailable()) {
            final Report event = ReportBuilder.createReport("event");
            event.putField("event", "accessibility_granted");
            event.putField("category", "Application");
            event.putField("action", "Accessibility - Granted");
            event.putField("feature", "General");
            event.putField("interactive", String.valueOf(true));
            event.putField("userInitiated", String.valueOf(true));
            event.putField("desired", String.valueOf(true));
            event.putField("&cd29", "On");
            report.report(event);
            if (LogFacade.isLoggable("TopAppMonitor", Log.DEBUG)) {
                LogFacade.debug("TopAppMonitor", "accessibility_activate_success: " + isActive);
            }
        }
    }

    /**
     * Runs on the worker thread: refreshes the top-app info, notifies the callbacks
     * on a change and reschedules polling if the policy needs it.
     */
    @Override
    public boolean handleMessage(final Message msg) {
        // Drops any other queued checks first, so a burst of triggers such as accessibility events
        // or adj changes collapses into one pass, and each pass queues at most one follow-up.
        workerHandler.removeMessages(0);

        boolean enabled;
        synchronized (lock) {
            // Monitoring stays active only while the screen state is enabled and at least one
            // top-app callback or policy listener is registered.
            enabled = this.enabled && (requestQueue.size() != 0
                    || policyListeners.size() != 0);
        }

        if (enabled) {
            try {
                // The flag is reused to mean a change was detected; if resolveStrategy throws, it
                // stays false and the cached info is left as it was.
                enabled = false;
                TopAppInfo topApp = resolveStrategy();
                synchronized (lock) {
                    // The change is judged before the new values overwrite the cached ones. With
                    // the running-tasks policy, topApp is the lock object itself, so its fields
                    // must be copied out here before the next pass reuses it.
                    enabled = hasTopAppChanged(topAppInfo, topApp);
                    topAppInfo.packageName = topApp.packageName;
                    topAppInfo.task = topApp.task;
                    topAppInfo.policy = topApp.policy;
                }
                topAppInfo.resolved = topApp.resolved;
            } catch (Throwable t) {
                LogFacade.info("TopAppMonitor", "handleMessage()", t);
            }

            if (LogFacade.isLoggable("TopAppMonitor", Log.DEBUG)) {
                LogFacade.debug("TopAppMonitor", "[H]Final top package: " + this.topAppInfo.packageName);
                if (this.topAppInfo.task != null) {
                    LogFacade.debug("TopAppMonitor", "[H]Final top activity = " + this.topAppInfo.task.topActivity);
                }
            }

            // Callbacks run only on a real change, on the worker thread, after the new info is in
            // place.
            if (enabled) {
                LogFacade.debug("TopAppMonitor", "Top application changed to: "
                        + this.topAppInfo.packageName);
                notifyTopAppListeners();
            }

            // Only the polling policies reschedule the check.
            boolean needPolling = topAppInfo.policy != MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE
                    && topAppInfo.policy != MonitorPolicy.POLICY_UNAVAILABLE;

            // The accessibility and unavailable policies get no follow-up poll here; their checks
            // come from accessibility events and service status changes.
            if (needPolling) {
                if (!topAppInfo.resolved) {
                    // An unresolved result is retried quickly after 300 ms instead of waiting for
                    // the full interval.
                    backoffMs = 300;
                } else if (!enabled && topAppInfo.policy != MonitorPolicy.POLICY_GET_RUNNING_PROCESSES) {
                    // No change: back off, restarting from the base interval when out of range.
                    if (pollIntervalMs > backoffMs || maxPollIntervalMs <= backoffMs) {
                        backoffMs = pollIntervalMs;
                    }
                    backoffMs <<= 1;
                } else {
                    // A detected change, or the running-processes policy, polls again at the base
                    // interval.
                    backoffMs = pollIntervalMs;
                }

                scheduleCheck(backoffMs);
            }
        } else {
            // Monitoring disabled or nobody listening: stop observing and clear the state.
            for (ProcessEntry x : processCache.values()) {
                // Stops every adj observer before the cache is dropped, so no observer keeps
                // reporting for a forgotten pid.
                x.monitor.stopObserving();
            }
            processCache.clear();
            synchronized (lock) {
                topAppInfo.packageName = null;
                topAppInfo.task = null;
                topAppInfo.resolved = false;
                topAppInfo.policy = null;
            }
            // Listeners receive the cleared info, with all fields null or false, so they learn
            // that no top app is known.
            notifyTopAppListeners();
        }

        return true;
    }


    /**
     * Returns the top running task if it belongs to the given package, to this
     * application or is the emergency dialer; null otherwise.
     * @param topPackage the given package name
     */
    private RunningTaskInfo findTopTask(final String topPackage) {
        // An empty or null package cannot be matched, so no task lookup is made.
        if (TextUtils.isEmpty(topPackage)) {
            return null;
        }
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }

        // Fetches two tasks, but only the first is examined; the loop below only logs both.
        final List<RunningTaskInfo> taskList = am.getRunningTasks(2); // Top two.
        if (taskList == null || taskList.size() <= 0) {
            return null;
        }

        LogFacade.debug("TopAppMonitor", "topPackage: " + topPackage);
        RunningTaskInfo debugInfo;
        for (int i = 0; i < taskList.size(); i ++) {
            debugInfo = taskList.get(i);
            if (LogFacade.isLoggable("TopAppMonitor", Log.DEBUG)) {
                LogFacade.debug("TopAppMonitor", i + " running " + debugInfo.baseActivity.getPackageName() + ", " + debugInfo.topActivity.getClassName());
            }
        }

        final RunningTaskInfo info = taskList.get(0);
        if (info == null) {
            return null;
        }

        // The top task is accepted if its base activity belongs to the expected package or to this
        // application, or if its top activity is the emergency dialer class.
        if (!info.baseActivity.getPackageName().equals(topPackage)
                && !info.baseActivity.getPackageName().equals(packageName)
                && !info.topActivity.getClassName().equals("com.android.phone.EmergencyDialer")) {
            // Unmatched. It might be ambiguous, forget it.
            return null;
        }

        return info;
    }

    /**
     * Builds a fresh result according to the current policy. An unknown policy yields an empty
     * info with a null policy, which the polling check in handleMessage treats as a polling
     * policy.
     */
    private TopAppInfo resolveStrategy() {
        TopAppInfo topApp = new TopAppInfo();
        MonitorPolicy policy = AppMonitorPolicy.getInstance(context).getPolicy();
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        switch (policy) {
            case POLICY_GET_RUNNING_TASKS:
                LogFacade.debug("TopAppMonitor", "Policy: T");
                topApp = queryRunningTasks();
                break;
            case POLICY_GET_RUNNING_PROCESSES:
                LogFacade.debug("TopAppMonitor", "Policy: P");
                if (am != null && am.getRunningAppProcesses() != null) {
                    firstPackagePending = true;
                    // Starts with the first package of the first running process as a fallback,
                    // used if no process is in the foreground.
                    topApp.packageName = am.getRunningAppProcesses().get(0).pkgList[0];
                    for (final RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
                        if (processInfo.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            continue;
                        }
                        // The first foreground process found supplies the package. Before
                        // Lollipop, later foreground processes are skipped, so that package is
                        // kept.
                        if (firstPackagePending) {
                            firstPackagePending = false;
                            topApp.packageName = processInfo.pkgList[0];
                        }
                        if (AppMonitorPolicy.isPreLollipop()) {
                            continue;
                        }
                        try {
                            // processState is a hidden field, read via reflection.
                            Field f = RunningAppProcessInfo.class.getDeclaredField("processState");
                            Integer state = f.getInt(processInfo);
                            // A process whose hidden state is 1 puts its process name in place.
                            // Only state 2 ends the scan, with that process's first package; other
                            // states move on to the next foreground process.
                            if (state.intValue() == 1) {
                                topApp.packageName = processInfo.processName;
                            }
                            if (state.intValue() != 2) {
                                continue;
                            }
                            topApp.packageName = processInfo.pkgList[0];
                        } catch (Exception e) {
                            LogFacade.info("TopAppMonitor", "process exception", e);
                        }
                        // Reached only after state 2 or a reflection failure; after a failure, the
                        // package already chosen is kept.
                        break;
                    }
                    if (LogFacade.isLoggable("TopAppMonitor", Log.DEBUG)) {
                        LogFacade.debug("TopAppMonitor", "Original top package: "
                                + topApp.packageName);
                    }
                    topApp.resolved = true;
                    topApp.policy = MonitorPolicy.POLICY_GET_RUNNING_PROCESSES;
                    // Any process-based result counts as resolved; the matching task, if there is
                    // one, is attached only for its activity details.
                    topApp.task = findTopTask(topApp.packageName);

                    // The emergency dialer on top is reported as this application.
                    if (topApp.task != null
                            && topApp.task.topActivity.getClassName().equals(
                                    "com.android.phone.EmergencyDialer")) {
                        // When the emergency dialer is on top, the package is reported as this
                        // application's own.
                        topApp.packageName = packageName;
                    }
                }
                break;
            case POLICY_ACCESSIBILITY_SERVICE:
                LogFacade.debug("TopAppMonitor", "Policy: A");
                topApp = new TopAppInfo();
                // A result is resolved only when both parts of the last event are non-empty.
                // Otherwise packageName stays null, which hasTopAppChanged never reports as a
                // change.
                if (!TextUtils.isEmpty(accessibilityPackage) && !TextUtils.isEmpty(accessibilityClass)) {
                    topApp.packageName = accessibilityPackage;
                    // Builds a synthetic task whose only filled field is the top activity, so
                    // change detection can compare class names as it does for real tasks.
                    RunningTaskInfo task = new RunningTaskInfo();
                    task.topActivity = new ComponentName(accessibilityPackage, accessibilityClass);
                    topApp.task = task;
                    topApp.resolved = true;
                }
                topApp.policy = MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE;
                break;
            case POLICY_UNAVAILABLE:
                LogFacade.debug("TopAppMonitor", "Policy: U");
                topApp.policy = MonitorPolicy.POLICY_UNAVAILABLE;
                break;
            default:
                LogFacade.warn("TopAppMonitor", "Invalid policy");
                break;
        }

        return topApp;
    }

    /**
     * Takes the top four tasks, treats the first task's top package as the candidate, and uses the
     * OOM adj of that package's process to decide whether it is truly in front.
     */
    private TopAppInfo queryRunningTasks() {
        // Reuses the shared lock object as the result holder, so the returned object is the same
        // instance on every call.
        final TopAppInfo ti = lock;
        ti.packageName = null;
        ti.task = null;
        ti.resolved = false;
        ti.policy = MonitorPolicy.POLICY_GET_RUNNING_TASKS;
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        short tasksNum = 4;
        final List<RunningTaskInfo> taskList = am.getRunningTasks(tasksNum); // Get top four.
        final HashSet<String> tasksCache = new HashSet<String>();
        boolean assigned = false;
        for (RunningTaskInfo info : taskList) {
            // Only the first, topmost task supplies the candidate; the packages of all four tasks
            // are collected for process matching.
            if (!assigned) {
                ti.packageName = info.topActivity.getPackageName();
                ti.task = info;
                assigned = true;
            }
            tasksCache.add(info.topActivity.getPackageName());
            if (LogFacade.isLoggable("TopAppMonitor", Log.DEBUG)) {
                LogFacade.debug("TopAppMonitor", "RunningTask: " + info.topActivity);
            }
        }
        if (LogFacade.isLoggable("TopAppMonitor", Log.DEBUG)) {
            LogFacade.debug("TopAppMonitor", "Top task is: " + ti.task.topActivity);
        }
        // Starts a new generation, so entries touched in this pass can be told apart from stale
        // ones.
        ++generation;
        boolean matched = false;
        for (RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            boolean interested = true;
            int adj = -1;
            // For each process that runs a package from the top tasks, the adj is resolved once
            // per process. Only the first such process that runs the candidate package sets
            // resolved, true exactly when its adj is 0. After that match, later processes are
            // still observed, but their package scan stops early.
            for (String pkg : info.pkgList) {
                if (tasksCache.contains(pkg)) {
                    if (interested) {
                        adj = resolveProcessState(info.pid);
                        interested = false;
                        if (LogFacade.isLoggable("TopAppMonitor", Log.DEBUG)) {
                            LogFacade.debug("TopAppMonitor", "Monitoring: " + pkg + "(" + info.pid + ")");
                        }
                    }
                    if (matched) {
                        break;
                    }
                    if (pkg.equals(ti.packageName)) {
                        ti.resolved = adj == 0;
                        matched = true;
                        break;
                    }
                }
            }
        }
        // Drop observers of processes not seen in this pass.
        for (final Iterator<Map.Entry<Integer, ProcessEntry>> iterator = processCache.entrySet().iterator(); iterator.hasNext();) {
            ProcessEntry entry = iterator.next().getValue();
            if (entry.generation != generation) {
                entry.monitor.stopObserving();
                iterator.remove();
            }
        }
        return ti;
    }

    /**
     * Returns the adj for a pid and keeps its observer cached. A negative adj from startObserving
     * drops the entry.
     */
    private int resolveProcessState(int pid) {
        ProcessEntry p = processCache.get(pid);
        if (p == null) {
            p = new ProcessEntry();
            p.monitor = new OomAdjObserver(pid, this);
            p.lastChecked = SystemClock.elapsedRealtime();
            processCache.put(pid, p);
        } else if (p.generation == generation) {
            return p.monitor.getAdj();
        } else if (SystemClock.elapsedRealtime() > p.lastChecked + cacheTimeoutMs) {
            //Force refresh the status in the OOM list.
            p.monitor.stopObserving();
            p.lastChecked = SystemClock.elapsedRealtime();
        }
        int adj = p.monitor.startObserving();
        if (adj < 0) {
            p.monitor.stopObserving();
            processCache.remove(pid);
        } else {
            // Stamping the current generation keeps the entry from being pruned at the end of
            // queryRunningTasks.
            p.generation = generation;
        }
        return adj;
    }

    @Override
    public void onAdjChanged() {
        // An adj change triggers a check after 100 ms; several changes close together collapse
        // into one pass through handleMessage.
        scheduleCheck(100);
    }

    @Override
    public void onServiceStatusChanged(final boolean enabled) {
        // Policy listeners hear about service changes only under an accessibility-based policy;
        // the policy set here lasts until the next check overwrites it from resolveStrategy.
        if (AppMonitorPolicy.getInstance(context).needsAccessibility()) {
            if (!enabled) {
                topAppInfo.policy = MonitorPolicy.POLICY_UNAVAILABLE;
            } else {
                topAppInfo.policy = MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE;
                reportAccessibilityGranted(true);
            }
            notifyPolicyListeners();
        }
        // Losing the service schedules a check, because the accessibility policy does not poll by
        // itself.
        if (!enabled) {
            scheduleCheck(100);
        }
    }

    /**
     * Check if top-app information has changed.
     * @param oldApp the cached old top-app information
     * @param newApp the newly retrieved top-app information
     * @return true if has been changed meaning it should trigger a change event
     */
    private boolean hasTopAppChanged(final TopAppInfo oldApp, final TopAppInfo newApp) {
        // Reports a change only when the new info has a package and the old one has none, a
        // different package, or a top activity with a different class name. For example, same
        // package with MainActivity changing to SettingsActivity counts, but nothing counts if
        // either side lacks a task or top activity.
        boolean isTopAppChanged = (newApp != null) && (newApp.packageName != null);

        if (isTopAppChanged) {
            isTopAppChanged = oldApp == null || oldApp.packageName == null
                    || !oldApp.packageName.equals(newApp.packageName)
                    || (oldApp.task != null && newApp.task != null
                    && oldApp.task.topActivity != null
                    && newApp.task.topActivity != null
                    && !oldApp.task.topActivity.getClassName()
                    .equals(newApp.task.topActivity.getClassName()));
        }

        return isTopAppChanged;
    }

    /**
     * Check if the first seen view is actually a dialog or a popup window
     * of this application, so it can be ignored.
     */
    private boolean isDialogOrPopup(final String pkg, final String cls) {
        // Only this application's own classes are checked, because Class.forName here resolves
        // names through this application's class loader.
        if (context.getPackageName().equals(pkg)) {
            try {
                final Class<?> targetClass = Class.forName(cls);

                return Dialog.class.isAssignableFrom(targetClass)
                        || PopupWindow.class.isAssignableFrom(targetClass);
            } catch (ClassNotFoundException e) {
                // Unknown class: not treated as a dialog.
            }
        }
        return false;
    }

    private boolean isViewClass(final String pkg, final String cls) {
        boolean result = false;
        try {
            // Any class name that loads here and extends View counts as a view, so events coming
            // from view widgets rather than windows are ignored.
            result = View.class.isAssignableFrom(Class.forName(cls));
        } catch (ClassNotFoundException e) {
            // Unknown class: not treated as a view.
        }
        return result;
    }

    @SuppressLint("NewApi")
    @Override
    public void onAccessibilityEvent(final AccessibilityEvent event) {
        try {
            // All failures below are caught and logged so a bad event never propagates into the
            // accessibility service.
            if (event == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= 14) {
                if (LogFacade.isLoggable("TopAppMonitor", Log.DEBUG)) {
                    LogFacade.debug("TopAppMonitor",
                            "AEventReceived "
                                    + AccessibilityEvent.eventTypeToString(event.getEventType()));
                }
            }
            final CharSequence pkgSeq = event.getPackageName();
            final CharSequence clsSeq = event.getClassName();
            if (pkgSeq == null || clsSeq == null) {
                return;
            }
            String pkg = pkgSeq.toString();
            String cls = clsSeq.toString();
            // An event is kept only if it is not from a view class, not empty in both package and
            // class, and not one of this application's dialogs or popups. Kept events replace the
            // stored pair and trigger a check after 100 ms.
            if (!isViewClass(pkg, cls) && !("".equals(pkg) && "".equals(cls))
                    && !isDialogOrPopup(pkg, cls)) {
                accessibilityPackage = pkg;
                accessibilityClass = cls;
                scheduleCheck(100);
            } else if (LogFacade.isLoggable("TopAppMonitor", Log.DEBUG)) {
                LogFacade.debug("TopAppMonitor", "Ignored AccessibilityEvent: " + event);
            }
        } catch (Exception e) {
            if (LogFacade.isLoggable("TopAppMonitor", Log.ERROR)) {
                LogFacade.warn("TopAppMonitor", "Exception", e);
            }
        }
    }

    public boolean isPolicyAvailable() {
        // Reads the policy from AppMonitorPolicy each time instead of using the cached one.
        return AppMonitorPolicy.getInstance(context).getPolicy() != MonitorPolicy.POLICY_UNAVAILABLE;
    }

    /**
     * Drops any pending check and schedules a new one after the given delay.
     */
    public void rescheduleCheck(long delay) {
        // Unlike scheduleCheck, this drops any pending check first, so the new delay replaces an
        // earlier or later one.
        workerHandler.removeMessages(0);
        scheduleCheck(delay);
    }

    @Override
    public void onScreenChanged(final boolean state) {
        synchronized (lock) {
            // After the state is stored, an immediate check either resumes polling or, when the
            // screen is off, stops observers and clears the info.
            enabled = state;
        }
        scheduleCheck(0);
    }
}
