/*
 * Hands Runnables to thread pools so the work leaves the calling thread. Unnumbered work goes to
 * one shared four-thread pool, numbered work goes to a single-thread executor for each lane, and
 * delayed or looper work goes to one HandlerThread that is started lazily. A lane's executor is
 * created on first use and kept in a map, so a given lane number always reaches the same executor.
 */
package com.intel.android.concurrent;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs work off the UI thread: a shared pool, serial lanes keyed by number, and one background
 * Handler thread for delayed work.
 */
public final class BackgroundExecutor {
    private static final ThreadPoolExecutor pool = newThreadPool(4, "BackgroundExecutor");
    /**
     * Guarded by synchronizing on the map itself. Entries are never removed, so a lane keeps its
     * ordering across calls.
     */
    private static final Map<Integer, ExecutorService> lanes = new HashMap<Integer, ExecutorService>();
    private static HandlerThread handlerThread;
    private static Handler handler;

    private BackgroundExecutor() {
    }

    public static void execute(Runnable task) {
        pool.execute(task);
    }

    /**
     * Tasks given the same lane run one at a time, in the order they were given.
     */
    public static void execute(Runnable task, int lane) {
        ExecutorService executor;
        synchronized (lanes) {
            executor = lanes.get(lane);
            // The first task for lane 7 creates the executor, and its threads are named
            // BackgroundExecutor-7#1, BackgroundExecutor-7#2 and so on.
            if (executor == null) {
                executor = create(1, "BackgroundExecutor-" + lane);
                lanes.put(lane, executor);
            }
        }
        // Called outside the lock. One thread plus a FIFO queue is what keeps the lane's order.
        executor.execute(task);
    }

    public static Future<?> submit(Runnable task) {
        // Unlike execute, an exception thrown by the task is kept in the returned Future rather
        // than reaching the pool thread.
        return pool.submit(task);
    }

    public static synchronized HandlerThread getHandlerThread() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("BackgroundHandler");
            handlerThread.start();
        }
        return handlerThread;
    }

    public static synchronized Handler getHandler() {
        if (handler == null) {
            // Uses the same class-level lock as getHandlerThread, so only one thread and one
            // Handler are ever made.
            handler = new Handler(getHandlerThread().getLooper());
        }
        return handler;
    }

    public static ExecutorService create(int threads, String name) {
        return newThreadPool(threads, name);
    }

    /**
     * Idle threads end after 30 seconds and come back with the next task.
     */
    public static ThreadPoolExecutor newThreadPool(int threads, final String name) {
        // Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait in the
        // queue instead of adding threads.
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    private final AtomicInteger count = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, name + "#" + count.incrementAndGet());
                    }
                });
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
