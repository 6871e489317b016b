/*
 * Reports objects that stay reachable. track records a description and a weak reference for an
 * object. A background daemon thread, started lazily by the first track call, logs each object
 * when the garbage collector clears its reference. dump logs every object still tracked, oldest
 * first, with its age in milliseconds. Nothing happens while the static flag is off, and close
 * interrupts the thread.
 */
package com.intel.android.logging;

import android.os.SystemClock;

import java.io.Closeable;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public final class LeakTracer extends Thread implements Closeable {
    private static volatile LeakTracer instance;
    private static volatile boolean enabled = false;

    /**
     * Keyed by the weak references themselves, which compare by identity, so each track call gets
     * its own entry even for the same object; guarded by this.
     */
    private final HashMap<Reference<Object>, LeakRecord> records;
    private final ReferenceQueue<Object> queue;

    public static <T> T track(T obj, String description) {
        if (enabled) {
            LeakTracer i = instance;
            if (null == i) {
                // Double-checked creation: the volatile read avoids locking once the thread
                // exists, and the recheck under the class lock ensures only one thread is started.
                synchronized (LeakTracer.class) {
                    if (enabled && null == instance) {
                        instance = new LeakTracer();
                        instance.setDaemon(true);
                        instance.setPriority(NORM_PRIORITY - 1);
                        instance.start();
                    }
                    i = instance;
                }
            }
            if (null != i) {
                i.add(obj, description);
            }
        }
        // Returns its argument so that calls can wrap an expression.
        return obj;
    }

    public static void dump() {
        if (enabled) {
            LeakTracer i = instance;
            if (null != i) {
                i.writeReport();
            }
        }
    }

    private LeakTracer() {
        super("LeakTracer");
        this.records = new HashMap<Reference<Object>, LeakRecord>();
        this.queue = new ReferenceQueue<Object>();
    }

    private void writeReport() {
        ArrayList<LeakRecord> report;
        synchronized (this) {
            // The records are copied under the lock and then sorted and logged without holding it,
            // so the reference thread is not blocked.
            report = new ArrayList<LeakRecord>(records.values());
        }
        Collections.sort(report, new Comparator() {
            public int compare(LeakRecord x, LeakRecord y) {
                // Orders records by creation time, oldest first; testing the sign avoids the
                // overflow that casting the long difference to int could cause.
                long d = x.timestamp - y.timestamp;
                return d > 0 ? 1 : d < 0 ? -1 : 0;
            }

            @Override
            public int compare(Object x, Object y) {
                return compare((LeakRecord) x, (LeakRecord) y);
            }
        });
        for (LeakRecord record : report) {
            if (LogFacade.isLoggable("LeakTracer", 4)) {
                LogFacade.info("LeakTracer", "[Dump] [d: " + (SystemClock.elapsedRealtime() - record.timestamp) + "ms] " + record.description);
            }
        }
    }

    private void add(Object obj, String description) {
        // The record holds the class name plus hashCode, such as "[java.lang.Object(12345)]
        // description", instead of the object, so the record does not keep the object alive.
        LeakRecord r = new LeakRecord("[" + obj.getClass().getName() + "(" + obj.hashCode() + ")] " + description);
        synchronized (this) {
            records.put(new WeakReference<Object>(obj, queue), r);
        }
        if (LogFacade.isLoggable("LeakTracer", 4)) {
            LogFacade.info("LeakTracer", "[Add] " + r.description);
        }
    }

    @Override
    public void close() {
        interrupt();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Reference<? extends Object> ref;
                // Blocks until the collector enqueues a cleared reference; every enqueued
                // reference came from add, so a record exists for it.
                ref = queue.remove();
                LeakRecord r;
                synchronized (this) {
                    r = records.remove(ref);
                }
                if (LogFacade.isLoggable("LeakTracer", 4)) {
                    LogFacade.info("LeakTracer", "[Finalize] [d: " + (SystemClock.elapsedRealtime() - r.timestamp) + "ms] " + r.description);
                }
            }
        } catch (InterruptedException e) {
            /* do nothing */
        }
    }

    private static final class LeakRecord {
        public long timestamp = SystemClock.elapsedRealtime();
        public String description;

        public LeakRecord(String description) {
            this.description = description;
        }
    }
}
