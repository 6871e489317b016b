/*
 * Base for the file-info services: an Observable that runs posted Runnables one at a time on a
 * single worker thread it creates on demand. post pushes onto the head of a deque and the worker
 * polls the head, so the most recently posted task runs next. The thread exits when the deque is
 * empty or stop() has run, and the next post creates a new one. start() registers with the
 * cleaner's service monitor and calls onStart the first time, then onRestart on later calls;
 * stop() unregisters and calls onStop only once.
 */
package com.zenrivio.sc.fileinfo;

import android.content.Context;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.intel.android.concurrent.BackgroundExecutor;
import com.zenrivio.sc.SecurityCenter;

import java.util.Observable;
import java.util.concurrent.ConcurrentLinkedDeque;

public class BaseFilesInfoService extends Observable {

    private final String serviceName;
    protected final Context context;
    /**
     * started and stopped are guarded by lock and never reset, so a stopped instance stays stopped
     * even if start() is called again.
     */
    private boolean started = false;
    private boolean stopped = false;
    private Object lock = new Object();
    /**
     * Read only when a worker thread is created, so a change applies to the next thread.
     */
    protected int priority = Thread.MIN_PRIORITY;
    private ConcurrentLinkedDeque<Runnable> taskQueue
    = new ConcurrentLinkedDeque<Runnable>();

    private Object queueLock = new Object();
    private Thread workerThread = null;
    /**
     * Updated only while timing logs are enabled, so it measures the gap between logged runs.
     */
    private long lastRunTime = System.currentTimeMillis();

    public BaseFilesInfoService(Context context, String name) {
        this.serviceName = name;
        this.context = context;
    }

    protected void onStart()
    {

    }

    /**
     * Example: posting A and then B before the worker polls makes B run before A. The push happens
     * outside queueLock; the thread check and creation happen inside it.
     */
    public void post(final Runnable task) {
        this.taskQueue.push(task);
        synchronized (queueLock) {
            if (null == this.workerThread) {
                this.workerThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        for (;;) {
                            Runnable t;
                            synchronized (queueLock) {
                                t = taskQueue.poll();
                                // Once stop() has set stopped, queued tasks are dropped at the
                                // next poll and the thread ends.
                                if (null == t || stopped) {
                                    taskQueue.clear();
                                    workerThread = null;
                                    break;
                                }
                            }

                            long runTime = 0;
                            final boolean loggable = LogFacade.isLoggable(
                                    "FilesInfoService", Log.DEBUG);
                            if (loggable) {
                                runTime = System.currentTimeMillis();
                            }

                            t.run();

                            if (loggable) {
                                long diff = System.currentTimeMillis() - runTime;
                                long currentTime = System.currentTimeMillis();
                                long timeInterval = currentTime
                                        - lastRunTime;
                                lastRunTime = currentTime;
                                LogFacade
                                        .debug("FilesInfoService_Test_Time",
                                                "The time from last run is "
                                                        + timeInterval
                                                        +", and cost time of "
                                                        + diff);
                            }
                        }
                    }
                });
                this.workerThread.setPriority(this.priority);
                this.workerThread.start();
            }
        }
    }

    /**
     * Delays on the BackgroundExecutor handler for the given number of milliseconds, then queues
     * the task for the worker thread through post.
     */
    public void postDelayed2(final Runnable task, long delay) {
        BackgroundExecutor.getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                post(task);
            }
        }, delay);
    }

    protected void onStop() {

    }

    protected void onRestart() {

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (LogFacade.isLoggable("FilesInfoService",
                Log.DEBUG)) {
            LogFacade.debug("FilesInfoService",
                    "finalized! " + "this is " + this);
        }
    }

    /**
     * The first call registers and runs onStart; each later call runs onRestart instead. Both run
     * while holding lock.
     */
    public final void start()
    {
        synchronized (this.lock)
        {
            if (!this.started)
            {
                this.started = true;
                SecurityCenter.getInstance(context).getCleaner().getServiceMonitor().register(this);
                this.onStart();

            }
            else
            {
                this.onRestart();
            }
        }
    }

    /**
     * Only the first call unregisters and runs onStop; later calls do nothing.
     */
    public final void stop()
    {
        synchronized (this.lock)
        {
            if (!this.stopped)
            {
                this.stopped = true;
                SecurityCenter.getInstance(context).getCleaner().getServiceMonitor().unregister(this);
                this.onStop();
            }
        }
    }

    public String getName() {
        return this.serviceName;
    }
}
