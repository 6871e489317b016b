package com.zenrivio.monitor;

import android.os.FileObserver;

import com.intel.android.logging.Analyzer;
import com.intel.android.logging.LogFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Watches /proc/<pid>/oom_adj. The listener fires only when the level moves into or out of 0.
 */
public final class OomAdjObserver
        extends FileObserver {
    /**
     * The interface for the callback that handles events brought about by a change in the OOM adjustment level.
     */
    public static interface AdjChangeListener {
        /**
         * Called when the OOM adjustment level changes for a monitored process.
         */
        public void onAdjChanged();
    }

    private final AdjChangeListener listener;
    private final String path;
    private boolean watching = false;
    private int currentAdj;

    public OomAdjObserver(int pid, AdjChangeListener listener) {
        // These two event bits must stay in step with the mask tested in onEvent.
        super(buildPath(pid), FileObserver.CLOSE_WRITE | FileObserver.DELETE_SELF);
        this.listener = listener;
        this.path = buildPath(pid);
    }

    /**
     * Reads the oom_adj attribute and returns an integer result.
     *
     * @param path The path to the process OOM_adj file.
     * @return The level or {@link Integer#MIN_VALUE} if indeterminate.
     */
    private static final int readAdj(String path) {
        final File adjFile = new File(path);
        if (adjFile.exists()) {
            FileInputStream stream = null;

            try {
                stream = new FileInputStream(adjFile);
                // Only one read of at most 16 bytes is made; anything longer is cut off.
                byte[] buffer = new byte[16];
                final int count = stream.read(buffer);
                stream.close();
                stream = null;
                if (0 < count) {
                    // 0x2D is the ASCII minus sign.
                    boolean neg = (0x2D == buffer[0]);
                    int i = neg ? 1 : 0;
                    int result = 0;
                    // A lone minus sign is treated as indeterminate.
                    if (neg && 1 == count)
                        return Integer.MIN_VALUE;
                    // Parsing stops at the first non-digit. For example, "-17\n" gives -17, "15\n"
                    // gives 15, and "\n" gives 0.
                    for (; i < count; ++i) {
                        int value = Character.digit(buffer[i], 10);
                        if (-1 == value)
                            break;
                        result *= 10;
                        result += value;
                    }
                    return neg ? -result : result;
                }
            } catch (Exception e) {
                // Log the exception and close the stream if still open.
                if (LogFacade.isLoggable("ForegroundStateMonitor", 3))
                    LogFacade.verbose("ForegroundStateMonitor", "getAdj(" + path + ")", e);
                if (null != stream) {
                    try {
                        stream.close();
                    } catch (IOException e2) {
                    }
                    stream = null;
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Creates the path to the process adjustment file.
     *
     * @param pid The process identifier.
     * @return The path.
     */
    private static final String buildPath(int pid) {
        return "/proc/" + pid + "/oom_adj";
    }

    /**
     * Gets the current OOM level.
     *
     * @return The current OOM adjustment level or {@link Integer#MIN_VALUE} if indeterminate.
     */
    public int getAdj2() {
        synchronized (this) {
            return this.currentAdj;
        }
    }

    /**
     * Watching starts before the first read. An event that arrives during the read waits on the
     * lock, then reads again.
     */
    public int startObserving() {
        synchronized (this) {
            super.startWatching();
            this.watching = true;
            this.currentAdj = readAdj(this.path);
            return this.currentAdj;
        }
    }

    public void stopObserving() {
        synchronized (this) {
            super.stopWatching();
            this.watching = false;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.FileObserver#onEvent(int, java.lang.String)
     */
    @Override
    public void onEvent(final int event, final String path) {
        /* Has something changed? */
        if (0 != (event & (FileObserver.CLOSE_WRITE | FileObserver.DELETE_SELF))) {
            boolean changed = false;
            final long token = Analyzer.start("ForegroundStateMonitor.onEvent()");
            synchronized (this) {
                if (this.watching) {
                    final int prev = this.currentAdj;
                    // A deleted file, meaning the process is gone, counts as indeterminate.
                    this.currentAdj = (0 != (event & FileObserver.DELETE_SELF)) ? Integer.MIN_VALUE : readAdj(this.path);
                    // For example, 0 to 6 fires, 6 to 9 does not, 9 to 0 fires, and 0 to MIN_VALUE
                    // fires.
                    if (prev != this.currentAdj && (0 == prev || 0 == this.currentAdj))
                        changed = true;
                }
            }
            // The listener is called outside the lock.
            if (changed)
                this.listener.onAdjChanged();
            Analyzer.stop("ForegroundStateMonitor.onEvent()", token);
        }
    }
}
