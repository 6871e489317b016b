package com.zenrivio.csp.common.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.csp.common.log.CloudEventLogger;
import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.sdk.CspGeneralException;
import com.zenrivio.csp.util.AppUtils;
import com.zenrivio.csp.util.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is class where the tasks are managed.
 */
public class CspScheduledTaskManager extends BroadcastReceiver
{

    /**
     * Static state shared by every caller. getInstance builds the list, map and single-thread
     * executor only when instance is null, so after stop() the next getInstance starts with no
     * tasks and a new executor.
     */
    private static CspScheduledTaskManager instance = null;
    private static ArrayList<SchedulerTask> tasks = null;
    /**
     * Fair lock guarding tasks and nextTask. It must be reentrant because runDueTasks holds it
     * while executeTask can call removeTask, which locks again.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);
    private static SchedulerTask nextTask = null;
    private static HashMap<String, Long> lastRunTimes = null; // key :: Task name, Value:: epoc for last run time
    private static ExecutorService executor;

    public static CspScheduledTaskManager getInstance()
    {

        if (instance == null) {
            instance = new CspScheduledTaskManager();
            tasks = new ArrayList<SchedulerTask>();
            lastRunTimes = new HashMap<String, Long>();
            // One worker thread, so queued runDueTasks calls run one after another, never in
            // parallel.
            executor = Executors.newFixedThreadPool(1);
        }

        return instance;
    }

    /**
     * initializeTasks
     * 
     * This method load last execution times for tasks and initialize them to current time if they are not available
     * 
     * @param context
     *            - application context
     * @return void
     */
    public void initializeTasks(Context context)
    {
        // Stored run times replace the map. Any registered task with no stored time, or a stored
        // zero, gets the current time and is persisted. A new task therefore waits one full
        // frequency before its first run instead of running at once.
        if (tasks != null) {
            TaskStore taskstore = new TaskStore(context);
            lastRunTimes = taskstore.loadLastExecutions();

            long currentTime = AppUtils.getCurrentTime();

            for (SchedulerTask task : tasks) {
                String name = task.getName();
                if (!lastRunTimes.isEmpty() && lastRunTimes.containsKey(name)) {
                    long lastTaskRunTime = lastRunTimes.get(name).longValue();
                    if (lastTaskRunTime == 0) {
                        lastRunTimes.put(name, currentTime);
                        taskstore.storeLastExecution(name, currentTime);
                    }
                } else {
                    lastRunTimes.put(name, currentTime);
                    taskstore.storeLastExecution(name, currentTime);
                }
            }
        }
    }

    /**
     * Initialize next task delay and launch all the Tasks come due.
     * 
     * @param context
     *            - Context
     * @param intent
     *            - Intent used to trigger scheduler
     */
    public void startScheduler(Context context, Intent intent)
    {
        /*
         * Initialize task and fill last execution times
         */
        initializeTasks(context);

        executeNextTaskAsync(context, intent);
    }

    /**
     * scheduleAlarm
     * 
     * Thie method sets alarm with the delay that is provides so a new alram will come in that time
     * 
     * @param context
     *            - application context
     * @param intent
     *            - Intent used to trigger scheduler
     * @param delaySec
     *            seconds to delay
     * @return void
     */
    public void scheduleAlarm(Context context, Intent intent, long delaySec)
    {
        // Seconds to milliseconds, added to wall-clock time. For example, 3600 gives 3,600,000 ms.
        long delay = (delaySec) * 1000;
        intent.setAction("com.zenrivio.csp.intent.action.SCHEDULER");
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending scheduler alarm, and each
        // call replaces it. cancelAlarm builds its PendingIntent with the same request code.
        PendingIntent pendingScheduledIntent = PendingIntent
                .getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager;

        if (pendingScheduledIntent != null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP fires even if the device is asleep. set() may be delivered later than the
            // given time on newer platform versions.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay,
                    pendingScheduledIntent);
            LogRouter.debug("CspScheduledTaskManager", "Scheduler will come back in "
                    + delaySec + " secondsfor next task " + nextTask.getName());
        }
    }

    /**
     * registerTask
     * 
     * Register a task
     * 
     * @param context
     *            - context
     * @param intent
     *            - intent that used to trigger scheduler
     * @param tasktype
     *            - ETaskType
     * @return void
     */
    public void registerTask(Context context, Intent intent, ETaskType tasktype)
    {
        lock.lock();
        try {

            boolean isfound = false;

            if (tasks != null) {
                for (int i = 0; i < tasks.size(); i++) {

                    // A type that is already registered only gets its reference count raised, so
                    // the list never holds two tasks of one type.
                    if (tasktype.matches(tasks.get(i).getTaskType().toString())) {
                        tasks.get(i).incrementRefCount();
                        isfound = true;
                        break;
                    }
                }
            }

            if (!isfound) {
                // createTask returns null for types it does not build, and those registrations are
                // dropped.
                SchedulerTask schedulerTask = TaskFactory.createTask(context, tasktype);
                if (schedulerTask != null)
                    tasks.add(schedulerTask);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * executeTask
     * 
     * Calls execute on SchedulerTask
     * 
     * @param context
     *            - Context
     * @param schedulerTask
     *            - task to execute
     * @return void
     */
    public void executeTask(Context context, SchedulerTask schedulerTask)
            throws CspGeneralException
    {

        if (schedulerTask != null) {
            LogRouter.debug("CspScheduledTaskManager", "Launching task " + schedulerTask.getName());
            ETaskStatus retVal = schedulerTask.execute();
            // Counted for every status, including removal and network error.
            schedulerTask.setExecutionCount(schedulerTask.getExecutionCount() + 1);
            // TaskRemove drops one reference. NetworkError throws so runDueTasks stops without
            // recording a run. Succeeded, Failed and DBError all record the current time, so a
            // failed task also waits a full frequency. Any other status leaves the time unchanged,
            // so the task stays due.
            if (retVal == ETaskStatus.TaskRemove)
                removeTask(schedulerTask.getTaskType());
            else if (retVal == ETaskStatus.NetworkError) {
                throw new CspGeneralException("Network Error while executing task",
                        "Network Error while executing task, there is not need to proceed further now");
            } else if (retVal == ETaskStatus.TaskSucceeded || retVal == ETaskStatus.TaskFailed
                    || retVal == ETaskStatus.TaskDBError) {
                long currentTime = AppUtils.getCurrentTime();
                String taskName = schedulerTask.getName();
                TaskStore taskstore = new TaskStore(context);
                taskstore.storeLastExecution(taskName, currentTime);
                lastRunTimes.put(taskName, currentTime);
            }
            /*
             * else ignoring if task have not executed
             */
        }
    }

    /**
     * removeTask
     * 
     * removes the task
     * 
     * @param taskType
     *            - task to be removed
     * @return void
     */
    public void removeTask(ETaskType taskType)
    {
        lock.lock();
        try {
            // The task leaves the list only when its reference count reaches zero. Only the first
            // match is handled.
            for (int i = 0; i < tasks.size(); i++) {
                if (taskType.matches(tasks.get(i).getTaskType().toString())) {
                    int refCount = tasks.get(i).decrementRefCount();
                    if (refCount == 0) {
                        tasks.remove(i);
                    }
                    break;
                }
            }
        } finally {
            lock.unlock();
        }

    }

    /**
     * getNextDelay
     * 
     * Finds the task that is due next and stores it as the next task to execute
     * 
     * @return seconds, delay time for next task
     */
    public long getNextDelay()
    {
        // Zero doubles as "nothing chosen yet", and a zero return with nextTask null means nothing
        // is pending. For example, frequency 3600 with 1000 elapsed since the last run gives 2600,
        // while 4000 elapsed gives 0.
        long nextDelay = 0;

        if (tasks != null) {
            long elapsedTime;
            nextTask = null;

            for (SchedulerTask schedulerTask : tasks) {
                SchedulerTask taskToExecute = schedulerTask;
                long delay = taskToExecute.getFrequency();
                // A negative frequency means the task is skipped entirely. A zero frequency is due
                // now and ends the search.
                if (delay < 0) {
                    LogRouter.debug("CspScheduledTaskManager", "Ignoring task=" + schedulerTask.getName()
                            + ", freq=" + delay);
                    continue;
                } else if (delay == 0) {
                    nextDelay = 0;
                    nextTask = taskToExecute;
                    break;
                }

                boolean lastExecutionReq = taskToExecute.usesLastExecution();
                if (lastExecutionReq) {
                    long lastExecutionTime = 0;
                    String taskName = taskToExecute.getName();
                    // A task with no recorded time is skipped, not treated as due. initializeTasks
                    // records a time for every task registered before it runs.
                    if (lastRunTimes.get(taskName) == null) {
                        continue;
                    }
                    lastExecutionTime = lastRunTimes.get(taskName).longValue();

                    // A stored zero leaves the delay at the full frequency.
                    if (lastExecutionTime != 0) {
                        elapsedTime = AppUtils.getCurrentTime() - lastExecutionTime;

                        if (elapsedTime > delay) {
                            elapsedTime = delay = 0;
                        } else {
                            elapsedTime = delay - elapsedTime;
                        }
                        delay = elapsedTime;
                    }
                }

                // Because zero means unset, the first task that is not skipped is always taken,
                // and later tasks replace it only with a smaller delay.
                if ((0 == nextDelay) || (delay < nextDelay)) {
                    nextDelay = delay;
                    nextTask = taskToExecute;
                }

                // A due task was found, and no shorter delay exists.
                if (nextDelay == 0) {
                    break;
                }
            }
        }

        return nextDelay;
    }

    /**
     * cancelAlarm
     * 
     * This method cancel the alarm for scheduler so scheduler can stop firing.
     * 
     * @param context
     *            - application context
     * @param intent
     *            - Intent used to trigger scheduler
     * @return void
     */
    public void cancelAlarm(Context context, Intent intent)
    {
        PendingIntent pendingScheduledIntent = PendingIntent
                .getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager;

        if (pendingScheduledIntent != null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingScheduledIntent);
        }

        LogRouter.debug("CspScheduledTaskManager", "Scheduler cancelled");
    }

    /**
     * stop
     * 
     * All stored tasks in scheduler will be cleared and the alarm that launches scheduler will also cancelled
     * 
     * @param context
     *            - application context
     * @param intent
     *            - Intent used to trigger scheduler
     * @return void
     */
    public void stop(Context context, Intent intent)
    {
        cancelAlarm(context, intent);
        clearTasks();
        // Only the executor is shut down here. Clearing instance makes the next getInstance
        // replace the executor, list and run-time map.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        instance = null;
    }

    /**
     * clearTasks
     * 
     * CLears all the tasks that stored in scheduler task manager
     * 
     * @return void
     */
    public void clearTasks()
    {
        lock.lock();
        try {
            if (tasks != null) {
                tasks.clear();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * resume
     * 
     * This method runs the stored tasks that are due
     * 
     * @param context
     *            - application context
     * @param intent
     *            - Intent used to trigger scheduler
     * @return void
     */
    public void resume(Context context, Intent intent)
    {
        executeNextTaskAsync(context, intent);
    }

    public void executeNextTaskAsync(final Context context, final Intent intent)
    {
        // Nothing is queued while offline. runDueTasks checks again before each task because the
        // network can drop during a run.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            LogRouter.error("CspScheduledTaskManager", "ExecuteNextTaskAsync() fails, network not available");
            return;
        }

        Runnable worker = new Runnable()
        {
            @Override
            public void run()
            {
                // Register the worker thread with the event logger while tasks run.
                CloudEventLogger.getInstance(context).setDisabledThreadId(Thread.currentThread().getId());

                /*
                 * Calculate next delay and fire alarm as per the delay
                 */
                runDueTasks(context, intent);

                // Reset the registered thread id.
                CloudEventLogger.getInstance(context).setDisabledThreadId(-1);
            }
        };
        if (executor != null && !executor.isShutdown() && worker != null) {
            executor.execute(worker);
        }
    }

    public void runDueTasks(Context context, Intent intent)
    {
        // The lock is held for the whole run, so register, remove and clear wait until the due
        // tasks finish and the next alarm is set.
        lock.lock();
        try {
            long delay = getNextDelay();

            LogRouter.debug("CspScheduledTaskManager", "Next task to run after " + delay +
                    " seconds.");

            /*
             * Run each due task as long as its delay is 0 stop when a task's delay is not zero or when there is no task
             * left
             */
            while (nextTask != null && delay == 0) {
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    LogRouter.error("CspScheduledTaskManager", "network not available, will not execute tasks");
                    return;
                }
                try {
                    executeTask(context, nextTask);
                } catch (CspGeneralException e) {
                    // A network error ends the run without setting an alarm. Work restarts only on
                    // another scheduler broadcast, resume or startScheduler.
                    return;
                }
                // Cleared so that getNextDelay chooses afresh, which may pick the same task again
                // if it is still due.
                nextTask = null;
                delay = getNextDelay();
            }

            // No alarm is set when nothing is pending, so the scheduler stays idle until triggered
            // again.
            if (nextTask != null && delay > 0) {
                scheduleAlarm(context, intent, delay);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * onReceive
     * 
     * @param context
     *            - application context
     * @param intent
     *            - Intent used to trigger scheduler
     * @return void
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {

        if (((intent != null) && (intent.getAction() != null))) {
            // Only the action that scheduleAlarm sets starts a run. Other broadcasts are ignored.
            if (intent.getAction().compareTo("com.zenrivio.csp.intent.action.SCHEDULER") == 0) {
                LogRouter.debug("CspScheduledTaskManager", "execute next task if any");
                executeNextTaskAsync(context, intent);
            }
        }
    }

}
