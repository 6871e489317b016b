/*
 * Writes formatted log entries to rotating text files through one background thread. write appends
 * to a shared StringBuffer under lock and wakes that thread. run waits until text is pending and
 * the flush interval has passed. flush then takes the text out under the lock and appends it to
 * the current file, rotating first when the file has reached its size limit. close sets a flag
 * that stops new writes and ends the thread after one last flush.
 */
package com.intel.android.logging;

import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class FileLogger implements Logger, Closeable, Runnable {
    /**
     * Indexed by Android priority minus 2: 2 gives "V", 6 gives "E" and 7 gives "A".
     */
    private static final String[] LEVEL_NAMES = { "V", "D", "I", "W", "E", "A" };
    /**
     * Size in bytes at which the current file is rotated; run also flushes at once when the buffer
     * reaches this many characters.
     */
    private static final int MAX_SIZE = 1048576;
    private static final int MAX_BUFFER_SIZE = 10240;
    /**
     * Minimum number of milliseconds between flushes while text is pending.
     */
    private static final int MAX_TIMEWAIT_INTERVAL = 5000;

    private final Object lock = new Object();
    private final String directory;
    private final String baseName;
    private volatile boolean closed = false;
    private final int maxFiles;
    /**
     * Created together with the writer thread on the first write, and guarded by lock.
     */
    private StringBuffer buffer;

    public FileLogger(String directory, String baseName, int maxFiles) {
        this.directory = directory;
        this.baseName = baseName;
        // At least 2, so there is always room for the current file and one rotated file.
        this.maxFiles = 2 < maxFiles ? maxFiles : 2;
    }

    private static String getLevelName(int level) {
        int index = level - 2;
        // Out-of-range levels print as their number, so 8 gives "8".
        return 0 <= index && index < LEVEL_NAMES.length ? LEVEL_NAMES[index] : String.valueOf(level);
    }

    private void startWriterThread() {
        // Called only under lock from write, so the thread starts once, on the first entry.
        if (buffer == null) {
            buffer = new StringBuffer(MAX_BUFFER_SIZE);
            Thread t = new Thread(this, "FileLogger");
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            t.start();
        }
    }

    private static String format(int level, String tag, String msg, Throwable e) {
        StringBuilder buffer = new StringBuilder();
        // One tab-separated line: timestamp, level letter, tag, thread id and message, with any
        // stack trace on the lines that follow.
        buffer.append(DateFormat.format("MM/dd/yyyy kk:mm:ss", System.currentTimeMillis()));
        buffer.append('\t');
        buffer.append(getLevelName(level));
        buffer.append('\t');
        buffer.append(tag);
        buffer.append('\t');
        buffer.append("Thread: ");
        buffer.append(Thread.currentThread().getId());
        buffer.append('\t');
        buffer.append(msg);
        if (e != null) {
            buffer.append('\n');
            buffer.append(Log.getStackTraceString(e));
        }
        buffer.append('\n');
        return buffer.toString();
    }

    private void flush() {
        Writer writer = null;
        try {
            // If opening fails, the buffer is left as it is and retried on the next flush; if the
            // write itself fails, the snapshot already taken is lost.
            writer = openWriter();
            String text;
            synchronized (lock) {
                text = buffer.toString();
                // Clearing the buffer before the unlocked file write lets callers keep appending
                // while the disk is busy.
                clearBuffer();
            }
            writer.write(text);
            writer.flush();
        } catch (Throwable e) {
            // the write failed: drop the pending text once it has grown too large
            synchronized (lock) {
                if (buffer.length() > MAX_BUFFER_SIZE) {
                    clearBuffer();
                }
            }
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    /* do nothing */
                }
            }
        }
    }

    private void clearBuffer() {
        buffer.setLength(0);
        // Capacity above 81920 characters, left behind by a large burst, is released; smaller
        // buffers keep their capacity for reuse.
        if (buffer.capacity() > MAX_BUFFER_SIZE * 8) {
            buffer.trimToSize();
        }
    }

    private Writer openWriter() throws FileNotFoundException, UnsupportedEncodingException {
        File directory = new File(this.directory);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File file = new File(this.directory, baseName + ".log");
        // Rotation example with maxFiles 5 and base name ts: ts4.log is deleted, ts3 becomes ts4,
        // ts2 becomes ts3, ts1 becomes ts2 and ts.log becomes ts1.log, which leaves at most five
        // files.
        if (file.exists() && file.length() >= MAX_SIZE) {
            (new File(this.directory, baseName + (maxFiles - 1) + ".log")).delete();
            for (int i = maxFiles - 2; i > 0; i--) {
                File existsFile = new File(this.directory, baseName + i + ".log");
                if (existsFile.exists()) {
                    existsFile.renameTo(new File(this.directory, baseName + (i + 1) + ".log"));
                }
            }
            file.renameTo(new File(this.directory, baseName + "1.log"));
        }
        return new OutputStreamWriter(new FileOutputStream(this.directory + File.separator + baseName + ".log", true), "UTF-8");
    }

    protected void write(int level, String tag, String msg, Throwable e) {
        // The unlocked check skips formatting after close; the second check under lock stops an
        // entry from slipping in while close runs.
        if (!closed) {
            String text = format(level, tag, msg, e);
            synchronized (lock) {
                if (!closed) {
                    startWriterThread();
                    try {
                        buffer.append(text);
                        lock.notifyAll();
                    } catch (Throwable e1) {
                        /* do nothing */
                    }
                }
            }
        }
    }

    @Override
    public void verbose(String tag, String msg) {
        write(2, tag, msg, null);
    }

    @Override
    public void verbose(String tag, String msg, Throwable e) {
        write(3, tag, msg, e);
    }

    @Override
    public void setEnabled(boolean enabled) {
        return;
    }

    @Override
    public boolean isLoggable(String tag, int level) {
        return true;
    }

    @Override
    public void debug(String tag, String msg) {
        write(3, tag, msg, null);
    }

    @Override
    public void debug(String tag, String msg, Throwable e) {
        write(4, tag, msg, e);
    }

    @Override
    public void info(String tag, String msg) {
        write(4, tag, msg, null);
    }

    @Override
    public void info(String tag, String msg, Throwable e) {
        write(5, tag, msg, e);
    }

    @Override
    public void close() {
        // Notifying wakes the writer thread so it sees the flag, flushes what is left and exits.
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
    }

    @Override
    public void warn(String tag, String msg) {
        write(5, tag, msg, null);
    }

    @Override
    public void warn(String tag, String msg, Throwable e) {
        write(6, tag, msg, e);
    }

    @Override
    public void error(String tag, String msg) {
        write(6, tag, msg, null);
    }

    @Override
    public void run() {
        long lastFlushTime = 0L;
        while (true) {
            synchronized (lock) {
                int bufferSize = buffer.length();
                // lastFlushTime starts at 0, so the first pending text normally gives a negative
                // timeLeft and is flushed without waiting.
                long timeLeft = lastFlushTime + MAX_TIMEWAIT_INTERVAL - SystemClock.elapsedRealtime();
                // wait until closed, the buffer is full, or pending text has waited long enough
                while (!closed && (MAX_SIZE > bufferSize) && (bufferSize == 0 || 0 < timeLeft)) {
                    try {
                        // With nothing pending the thread sleeps until a write or close notifies
                        // it; otherwise it waits only for the rest of the interval.
                        lock.wait((bufferSize == 0) ? Long.MAX_VALUE : timeLeft);
                    } catch (InterruptedException e) {
                        /* do nothing */
                    }
                    bufferSize = buffer.length();
                    timeLeft = lastFlushTime + MAX_TIMEWAIT_INTERVAL - SystemClock.elapsedRealtime();
                }
                if (closed) {
                    break;
                }
            }
            flush();
            lastFlushTime = SystemClock.elapsedRealtime();
        }
        flush();
        buffer = null;
    }
}
