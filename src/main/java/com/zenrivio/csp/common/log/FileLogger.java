package com.zenrivio.csp.common.log;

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

/**
 * Saves the messages to a file.
 *
 * <p>A log file is rotated once it reaches {@code 1mb}; the number of files
 * kept is given to the constructor and is at least {@code 2}.
 *
 * <p>{@code FileLogger} creates a daemon {@code Thread} that saves the log at
 * most about every {@code 5} seconds.
 */
public class FileLogger implements LogListener, Closeable, Runnable {
	
    /**
     * Single capital letters
     */
	private static final String [] levelNames = {"V","D","I","W","E","A"}; 
	
	/**
	 * Converts Android log level value to capital letter
	 * @param android_level Integer value corresponds to Android log level
	 * @return Single capital letter corresponds the log value
	 * @see android.util.Log
	 */
	private static String levelName(int android_level) {
		// Android levels start at VERBOSE = 2, so 2 maps to "V" and 7 to "A". Anything else, e.g.
		// 8, prints as its number.
		int i = android_level - 2;
		return (i >= 0 && i < levelNames.length) ? levelNames[i] : String
				.valueOf(android_level);
	}

	/**
	 * Thread lock object
	 */
	private final Object lock = new Object();
	
	/**
	 * Working directory 
	 */
	private final String directory;
	
	/**
	 * Log file base name
	 */
	private final String fileBaseName;
	
	/**
	 * Maximum number of log files
	 */
	private final int maxFiles;
	
	/**
	 * Buffer to hold recent log items
	 */
	private StringBuffer buffer;
	
	/**
	 * Flag to signal the writer thread is closed
	 */
	private volatile boolean closed = false;
	

	/**
	 * Create new object with parameters
	 * @param directory
	 * @param file_name_base
	 * @param file_count
	 */
	public FileLogger(String directory, String file_name_base, int file_count) {
		// Counts up to 2 become 2, so rotation always keeps the current file and at least one
		// backup.
		if (file_count <= 2) {
			file_count = 2;
		}
		this.directory = directory;
		this.fileBaseName = file_name_base;
		this.maxFiles = file_count;
	}
	
	/**
	 * Creates and starts buffer writer thread
	 */
	private void startWriterThread() {
		// This runs under the lock from writeLog, so only one writer thread and buffer are ever
		// created.
		if (buffer == null) {
			buffer = new StringBuffer(5 * 1024);
			Thread thread = new Thread(this, "FileLogger");
			thread.setDaemon(true);
			thread.setPriority(Thread.NORM_PRIORITY - 1);
			thread.start();
		}
	}

	/**
	 * Form a single log line 
	 * @param android_level
	 * @param tag
	 * @param format
	 * @param tr
	 */
	private static String formatLine(int android_level, String tag,
			CharSequence format, Throwable tr) {
		StringBuilder sb = new StringBuilder();
		sb.append(DateFormat.format("MM/dd/yyyy kk:mm:ss",
				System.currentTimeMillis()));
		sb.append('\t');
		sb.append(levelName(android_level));
        sb.append('\t');		
        sb.append(tag);
		sb.append('\t');
		sb.append("Thread: ");
		sb.append(Thread.currentThread().getId());
		sb.append('\t');
		sb.append(format);
		if (tr != null) {
			sb.append('\n');
			sb.append(Log.getStackTraceString(tr));
		}
		sb.append('\n');
		return sb.toString();
	}

	/**
	 * Saves the buffer to log file.
	 * 
	 * <p>This operation is likely involves with I/O to the disk.</p>
	 */
	private void flushBuffer() {
		Writer writer = null;
		try {
			writer = openWriter();
			String data;
			// The text is taken out under the lock and written outside it, so loggers are not
			// blocked by disk I/O.
			synchronized (lock) {
				data = buffer.toString();
				buffer.setLength(0);
			}
			writer.write(data);
			writer.flush();
		} catch (Exception exc) {
			// Clear buffer if it gets too big
			synchronized (lock) {
				// If opening the file fails, the buffer keeps its text for the next try and is
				// dropped only beyond 10 KB. Text already taken out when the write fails is lost.
				if (buffer.length() > 10 * 1024) {
					buffer.setLength(0);
				}
			}
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception exc) {
			}
		}
	}

	/**
	 * Opens log file for writing 
	 * 
	 * @return Writer for log file 
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 */
	private final Writer openWriter() throws FileNotFoundException,
			UnsupportedEncodingException {
		// Ensure that the log directory exists
		File base_dir = new File(directory);
		if (!base_dir.exists()) {
			base_dir.mkdirs();
		}

		// Rotate the log files once the current one reaches 1mb
		File file = new File(directory, fileBaseName + ".log");
		// Rotation with base "csp" and maxFiles 3: csp2.log is deleted, csp1.log becomes csp2.log,
		// csp.log becomes csp1.log, and a fresh csp.log is opened below.
		if (file.exists() && file.length() >= 1024 * 1024) {
			new File(directory, fileBaseName + (maxFiles - 1) + ".log")
					.delete();
			for (int i = maxFiles - 2; i > 0; i--) {
				File src = new File(directory, fileBaseName + i + ".log");
				if (src.exists()) {
					src.renameTo(new File(directory, fileBaseName + (i + 1)
							+ ".log"));
				}
			}
			file.renameTo(new File(directory, fileBaseName + "1.log"));
		}

		// The file is opened in append mode and closed again after every flush.
		Writer writer = new OutputStreamWriter(new FileOutputStream(directory
				+ File.separator + fileBaseName + ".log", true), "UTF-8");
		return writer;
	}

	/**
	 * Appends new data to the log buffer.
	 * 
	 * <p>This callback enables sub-classes to save more information.
	 * @param levelName
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	protected void writeLog(int levelName, String tag, String msg, Throwable tr) {
		// closed is checked before formatting to skip the work. It is checked again under the lock
		// because close may run in between.
		if (!closed) {
			String textline = formatLine(levelName, tag, msg, tr);
			synchronized (lock) {
				if (!closed) {
					startWriterThread();
					buffer.append(textline);
					// Wakes the writer thread waiting in run.
					lock.notifyAll();
				}
			}
		}
	}

	/**
	 * Records a message at the Android debug level.
	 */
	@Override
	public void verbose(String tag, String msg) {
		writeLog(Log.DEBUG, tag, msg, null);
	}

	/**
	 * Records a message at the Android info level.
	 */
	@Override
	public void debug(String tag, String msg) {
		writeLog(Log.INFO, tag, msg, null);
	}

	/**
	 * Records a message at the Android warning level.
	 */
	@Override
	public void info(String tag, String msg) {
		writeLog(Log.WARN, tag, msg, null);
	}

	/**
	 * Stops the writer thread; further messages are dropped.
	 */
	@Override
	public void close() {
		synchronized (lock) {
			closed = true;
			lock.notifyAll();
		}
	}

	/**
	 * Records a message at the Android error level.
	 */
	@Override
	public void error(String tag, String msg) {
		writeLog(Log.ERROR, tag, msg, null);
	}

	/**
	 * Background thread to write the buffer to disk. See
	 * {@link FileLogger#startWriterThread()}.
	 */
	@Override
	public void run() {
		// Starting at 0 makes the first wait negative once the device has been up more than 5
		// seconds, so the first batch flushes at once.
		long last_update = 0;
		for (;;) { // infinite loop until the logger is closed
			synchronized (lock) {
				// waits for new data
				while (!closed && buffer.length() == 0) {
					try {
						lock.wait();
					} catch (InterruptedException ex) {
					}
				}
				// Closing ends the loop without another flush.
				if (closed) {
					break;
				}
			}
			// flush about every 5 seconds
			long wait_time = last_update + 5000 - SystemClock.elapsedRealtime();
			// Messages arriving during the sleep join the same flush, so flushes are at least 5
			// seconds apart.
			if (wait_time > 0) {
				try {
					Thread.sleep(wait_time);
				} catch (InterruptedException ignore) {
				}
			}
			try {
				flushBuffer();
			} finally {
				// This is set in finally, so a failed flush still counts and the next try waits
				// the full interval.
				last_update = SystemClock.elapsedRealtime();
			}
		}
		buffer = null;
	}
}
