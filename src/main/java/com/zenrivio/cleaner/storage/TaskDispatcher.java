/*
 * Runs StorageTask objects one at a time on a minimum-priority background thread and tells each
 * registered TaskListener when a task starts and finishes. submit starts a DispatchThread when
 * none exists or the last one has finished, then hands it the task. The thread drains its queue,
 * then waits up to 60 seconds for more work and exits if none arrives, so a later submit starts a
 * new thread. currentTask holds the task most recently taken from the queue until the thread
 * exits, and enqueue rejects a task equal to it.
 */
package com.zenrivio.cleaner.storage;

import com.intel.android.logging.LogFacade;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

final class TaskDispatcher {
    private StorageTask currentTask = null;
    private DispatchThread dispatchThread = null;
    /**
     * Guards writes to currentTask; the request flags are guarded by the dispatch thread's own
     * monitor instead.
     */
    private Object lock = new Object();
    private ArrayList<StorageCleaner.TaskListener> listeners = new ArrayList<StorageCleaner.TaskListener>();

    private class DispatchThread extends Thread {
        private final String threadName = "TaskDispatchThread";
        /**
         * How long an idle thread waits for a submission before ending.
         */
        private final int waitTimeoutMs = 60000;
        /**
         * Set by enqueue and cleared by run under the thread's monitor, so a task submitted while
         * others are executing is seen on the next round instead of being missed by a wait.
         */
        private boolean taskRequested = false;
        private boolean exitRequested = false;
        private boolean finished = false;
        /**
         * A concurrent queue, because enqueue's contains check and run's poll happen outside the
         * monitor.
         */
        private Queue<StorageTask> pendingTasks = new ConcurrentLinkedQueue<StorageTask>();

        public boolean isFinished() {
            synchronized (this) {
                return finished;
            }
        }

        /**
         * Returns false for the current task or one already queued. Otherwise it queues the task,
         * raises taskRequested and wakes the waiting thread.
         */
        public boolean enqueue(StorageTask task) {
            boolean ret = true;

            LogFacade.debug(threadName, "submitTask");
            if (currentTask != task && !pendingTasks.contains(task)) {
                synchronized (this) {
                    pendingTasks.add(task);
                    taskRequested = true;
                    notify();
                }
            } else {
                LogFacade.debug(threadName, "discard duplicate submit task");
                ret = false;
            }
            return ret;
        }

        @Override
        public void run() {
            try {
                LogFacade.debug(threadName, "start");
                finished = false;
                StorageTask task;
                // Each round either consumes a pending request or waits; waking with no request,
                // including after the timeout, ends the thread.
                while (true) {
                    synchronized (this) {
                        if (exitRequested) {
                            LogFacade.debug(threadName, "exit requested");
                            exitRequested = false;
                            break;
                        }
                        if (taskRequested) {
                            LogFacade.debug(threadName, "requested");
                            taskRequested = false;
                        } else {
                            LogFacade.debug(threadName, "wait...");
                            wait(waitTimeoutMs);
                            if (exitRequested || taskRequested) {
                                continue;
                            } else {
                                LogFacade.debug(threadName,
                                        "WAIT_DURATION without task submited, exit now");
                                break;
                            }
                        }
                    }

                    // Drains the queue in FIFO order, running each task synchronously between
                    // START and FINISH notices. An exception from a task or listener escapes to
                    // the outer catch and ends the thread.
                    while (true) {
                        task = pendingTasks.poll();
                        if (task == null) {
                            break;
                        }

                        synchronized (lock) {
                            currentTask = task;
                        }
                        notifyListeners(task, StorageCleaner.TaskState.START);
                        LogFacade.debug(threadName, "execute task +++");
                        task.execute();
                        LogFacade.debug(threadName, "execute task ---");
                        notifyListeners(task, StorageCleaner.TaskState.FINISH);
                    }
                }
            } catch (Exception ex) {
                LogFacade.error(threadName, "exception: " + ex);
            } finally {
                // Clears currentTask and drops any still-queued tasks, then marks the thread
                // finished and wakes waiters so the next submit creates a fresh thread.
                synchronized (lock) {
                    currentTask = null;
                }
                try {
                    pendingTasks.clear();
                } catch (Exception e) {
                    LogFacade.verbose(threadName, "clear queue exception: ", e);
                }
                synchronized (this) {
                    finished = true;
                    notifyAll();
                }
                LogFacade.debug(threadName, "exited.");
            }
        }
    }

    private void notifyListeners(StorageTask task, StorageCleaner.TaskState state) {
        ArrayList<StorageCleaner.TaskListener> callbacks;
        synchronized (listeners) {
            callbacks = new ArrayList<StorageCleaner.TaskListener>(listeners);
        }

        for (StorageCleaner.TaskListener l : callbacks) {
            l.onStateChanged(task, state);
        }
    }

    /**
     * Synchronized on the dispatcher so two callers cannot both start a thread. A null task
     * returns false.
     */
    public synchronized boolean submit(final StorageTask task) {
        boolean ret = false;
        if (task != null) {
            if (dispatchThread == null || dispatchThread.isFinished()) {
                dispatchThread = new DispatchThread();
                dispatchThread.setPriority(Thread.MIN_PRIORITY);
                dispatchThread.start();
            }
            ret = dispatchThread.enqueue(task);
        }
        return ret;
    }
}
