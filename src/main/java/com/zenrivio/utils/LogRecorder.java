package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.resources.ResourceIds;

import java.util.Locale;

public class LogRecorder {

    /**
     * Cap applied after each write, so the log holds at most 100 entries.
     */
    private static int maxRecords = 100;
    /**
     * Serializes open, write and trim calls made through this class within the process.
     */
    private final static Object lock = new Object();

    /**
     * Read the stored logs
     * 
     * @return cursor for read traversal
     */
    public static LogDatabase.LogCursor readLogs(Context context) {
        // The lock covers only opening the cursor; rows are read later without it.
        synchronized (lock) {
            return new LogDatabase(context, "LOGDB").readLogs();
        }
    }

    /**
     * Read logs, result is localized to desired Locale
     * 
     * @param context Current context
     * @param targetLocale Destination locale
     * @return cursor for read traversal.
     */
    public static LogDatabase.LogCursor readLogsLocalized(Context context, Locale targetLocale) {
        synchronized (lock) {
            return new LogDatabase(context, "LOGDB").readLogsLocalized(targetLocale);
        }
    }

    /**
     * Clear all logs
     */
    public static void clearLogs(Context context) {
        synchronized (lock) {
            new LogDatabase(context, "LOGDB").clear(context);
        }
    }

    /**
     * Write a general log entry
     * 
     * @param context Current context
     * @param resourceId Log message identifier
     * @param args Optional arguments
     */
    public static void writeLog(Context context, int resourceId, Object... args) {

        // A null context is ignored because the database cannot be opened without one.
        if (context == null) {
            return;
        }

        synchronized (lock) {
            LogDatabase db = new LogDatabase(context, "LOGDB");
            // Write then trim, so the new entry is stored before the oldest ones are removed.
            db.write(context, resourceId, args);
            db.trim(maxRecords);
        }
    }

    /**
     * Log file delete failed
     * 
     * @param context
     *            Resource context for formatting
     * @param file
     *            File name
     */
    public static void logFileDeleteFailed(Context context, String file) {
        // An Object[] fills the varargs parameter directly, so the file name is the only stored
        // argument.
        writeLog(context, ResourceIds.string.vsm_str_log_record_file_delete_failed, new Object[] {file});
    }

    /**
     * Log message delete failed
     * 
     * @param context
     *            Resource context for formatting
     * @param name
     *            The message source
     * @param message
     *            message name
     */
    public static void logMessageDeleteFailed(Context context, String name, String message) {
        // The source name is stored before the message and is formatted in that order.
        writeLog(context, ResourceIds.string.vsm_str_log_record_message_delete_failed, new Object[] {name, message});
    }

    /**
     * Log infected message
     * 
     * @param context
     *            Resource context for formatting
     * @param threat
     *            Threat name
     * @param display
     *            Message display name
     * @param sender
     *            Message sender
     */
    public static void logScanInfectedMsg(Context context, String threat, String display, String sender) {
        // Stored order is threat, display name, sender; String.format uses the same order.
        writeLog(context, ResourceIds.string.vsm_str_log_record_scan_infected_msg, new Object[] {threat, display, sender});
    }

    /**
     * Log infected message attachment
     * 
     * @param context
     *            Resource context for formatting
     * @param threat
     *            Threat name
     * @param attachment
     *            Attachment name
     * @param display
     *            Message display name
     * @param sender
     *            Message sender.
     */
    public static void logScanInfectedAttach(Context context, String threat, String attachment, String display,
            String sender) {
        // The plain varargs form stores the same four strings; order is threat, attachment,
        // display name, sender.
        writeLog(context, ResourceIds.string.vsm_str_log_record_scan_infected_attach, threat, attachment, display, sender);
    }

    /**
     * Log file deleted
     * 
     * @param context
     *            Resource context for formatting
     * @param file
     *            File name
     */
    public static void logFileDeleted(Context context, String file) {
        writeLog(context, ResourceIds.string.vsm_str_log_record_file_deleted, new Object[] {file});
    }

    /**
     * Log message deleted
     * 
     * @param context
     *            Resource context for formatting.
     * @param name
     *            The message source
     * @param message
     *            The warning message
     */
    public static void logMessageDeleted(Context context, String name, String message) {
        writeLog(context, ResourceIds.string.vsm_str_log_record_message_deleted, new Object[] {name, message});
    }

    /**
     * Log package deletion failure
     * 
     * @param context
     *            Resource context for formatting
     * @param file
     *            Package name
     */
    public static void logPackageDeleteFailed(Context context, String file) {
        writeLog(context, ResourceIds.string.vsm_str_log_record_package_delete_failed, new Object[] {file});
    }

    /**
     * Log infected file scan
     *
     * @param context
     *            Resource context for formatting
     * @param threat
     *            Threat name
     * @param file
     *            File name
     */
    public static void logScanInfectedFile(Context context, String threat, String file) {
        // Threat comes before file name, as in the other scan-infected helpers.
        writeLog(context, ResourceIds.string.vsm_str_log_record_scan_infected_file, new Object[] {threat, file});
    }

    /**
     * Log package deleted
     * 
     * @param context
     *            Resource context for formatting
     * @param file
     *            Package name
     */
    public static void logPackageDeleted(Context context, String file) {
        writeLog(context, ResourceIds.string.vsm_str_log_record_package_deleted, new Object[] {file});
    }

    /**
     * Log infected package scan
     * 
     * @param context
     *            Resource context for formatting
     * @param threat
     *            Threat name
     * @param pkg
     *            Package name
     */
    public static void logScanInfectedPkg(Context context, String threat, String pkg) {
        // Threat comes before package name.
        writeLog(context, ResourceIds.string.vsm_str_log_record_scan_infected_pkg, new Object[] {threat, pkg});
    }

    /**
     * Log package ignored
     * 
     * @param context
     *            Resource context for formatting
     * @param file
     *            Package name
     */
    public static void logPackageIgnored(Context context, String file) {
        writeLog(context, ResourceIds.string.vsm_str_log_record_package_ignored, new Object[] {file});
    }

    /**
     * Log pre-installation scan reject
     * 
     * @param context Resource context for formatting
     * @param appName Application name
     * @param threatName Threat name
     */
    public static void logPreinstallScanReject(Context context, String appName, String threatName) {
        // The application name is stored before the threat name, the reverse of the scan-infected
        // helpers.
        writeLog(context, ResourceIds.string.vsm_str_log_record_preinstall_scan_reject, new Object[] {appName, threatName});
    }

    /**
     * Log quarantine package success
     * 
     * @param context
     *            Resource context for formatting
     * @param pkg
     *            Package name
     */
    public static void logPackageQuarantineSuccess(Context context, String pkg) {
        writeLog(context, ResourceIds.string.vsm_str_log_record_package_quarantine_success, new Object[] {pkg});
    }

    /**
     * Log quarantine package failed
     * 
     * @param context
     *            Resource context for formatting
     * @param pkg
     *            Package name
     */
    public static void logPackageQuarantineFailed(Context context, String pkg) {
        writeLog(context, ResourceIds.string.vsm_str_log_record_package_quarantine_failed, new Object[] {pkg});
    }

    /**
     * Log delete quarantined package success
     * 
     * @param context
     *            Resource context for formatting
     * @param pkg
     *            Package name
     */
    public static void logDeleteQuarantineSuccess(Context context, String pkg) {
        writeLog(context, ResourceIds.string.vsm_str_log_record_delete_quarantine_success, new Object[] {pkg});
    }

    /**
     * Log delete quarantined package failed
     * 
     * @param context
     *            Resource context for formatting
     * @param pkg
     *            Package name
     */
    public static void logDeleteQuarantineFailed(Context context, String pkg) {
        writeLog(context, ResourceIds.string.vsm_str_log_record_delete_quarantine_failed, new Object[] {pkg});
    }

    /**
     * Log restored quarantined package success
     * 
     * @param context
     *            Resource context for formatting
     * @param pkg
     *            Package name
     */
    public static void logRestoreQuarantineSuccess(Context context, String pkg) {
        writeLog(context, ResourceIds.string.vsm_str_log_record_restore_quarantine_success, new Object[] {pkg});
    }

    /**
     * Log restored quarantined package failed
     * 
     * @param context
     *            Resource context for formatting
     * @param pkg
     *            Package name
     */
    public static void logRestoreQuarantineFailed(Context context, String pkg) {
        writeLog(context, ResourceIds.string.vsm_str_log_record_restore_quarantine_failed, new Object[] {pkg});
    }

    /**
     * Log pre-installation scan allow
     * 
     * @param context Resource context for formatting
     * @param appName Application name
     */
    public static void logPreinstallScanAllow(Context context, String appName) {
        writeLog(context, ResourceIds.string.vsm_str_log_record_preinstall_scan_allow, new Object[] {appName});
    }
}
