/*
 * Runs a remotely requested backup of selected data types under a process-wide lock and a partial
 * wake lock. The command's fields, which populateKeys defaults to "0", are read as on only when
 * they equal "1". If any requested contact, message, call log or media flag lacks its matching
 * read permission, the whole backup is abandoned, and a server command is answered with a
 * permission-denied error code. Otherwise, with a network connection, contacts, SMS and call logs
 * are passed to BackupManager and a server command is acknowledged. The appointment, picture and
 * video flags are read, but only the picture and video flags have any effect here, and only on the
 * permission check.
 */
package com.ixsarix.commands;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCallback;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.commandService.CommandSender;
import com.zenrivio.utils.PermissionUtils;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.sms.ServerRequestSender;

public class BackupCommand extends WSBaseCommand {
    /**
     * One static lock is shared by every instance, so concurrent backup commands run their checks
     * and backups one after another.
     */
    public static Object backupLock = new Object();
    public static final CommandFactory commandFactory = new CommandFactory() {
        @Override
        public Command create(Context context, String token) {
            return new BackupCommand(token, context);
        }
    };
    private Context appContext;
    private String[] requiredPermissions = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    protected BackupCommand(String token, Context context) {
        super(token, context);
        this.appContext = context;
        setLongRunning(true);
    }

    @Override
    protected void onExecute() {

        // The "server" marker is written on every execution, before the feature check, so it is
        // stored even when backup is disabled; commit writes it synchronously.
        SharedPreferences sharedPref = appContext.getSharedPreferences("server_init", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("server", "server");
        editor.commit();

        if (!WSFeatureConfig.EMainMenu_BackupData.isEnabled(context)) {
            LogFacade.debug("BackupCommand", "Backup feature not enabled");
            return;
        }

        synchronized (backupLock) {
            PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may be off. Each of the
            // two branches below releases it at its end.
            PowerManager.WakeLock wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BaseService");
            wakeLock.acquire();
            // A flag is on only when its value is exactly "1"; any other value skips that data
            // type.
            boolean bBackupContacts = getValue(Keys.c.toString()).equals("1");
            boolean bBackupAppts = getValue(Keys.a.toString()).equals("1");
            boolean bBackupMessages = getValue(Keys.m.toString()).equals("1");
            boolean bBackupCallLogs = getValue(Keys.cl.toString()).equals("1");
            boolean bBackupPictures = getValue(Keys.p.toString()).equals("1");
            boolean bBackupVideos = getValue(Keys.v.toString()).equals("1");
            if (LogFacade.isLoggable("BackupCommand", Log.DEBUG)) {
                LogFacade.debug("BackupCommand", "bBackupContacts: " + bBackupContacts);
                LogFacade.debug("BackupCommand", "bBackupAppts = " + bBackupAppts);
                LogFacade.debug("BackupCommand", "bBackupMessages = " + bBackupMessages);
                LogFacade.debug("BackupCommand", "bBackupCallLogs = " + bBackupCallLogs);
                LogFacade.debug("BackupCommand", "bBackupPictures = " + bBackupPictures);
                LogFacade.debug("BackupCommand", "bBackupVideos = " + bBackupVideos);
            }

            // For example, c=1 without READ_CONTACTS aborts the backup even if m=1 and READ_SMS is
            // granted. The appointment flag takes no part in this check.
            boolean backupAborted = (bBackupContacts && !PermissionUtils.hasPermission(context, Manifest.permission.READ_CONTACTS))
                                        || (bBackupMessages && !PermissionUtils.hasPermission(context, Manifest.permission.READ_SMS))
                                        || (bBackupCallLogs && !PermissionUtils.hasPermission(context, Manifest.permission.READ_CALL_LOG))
                                        || ((bBackupPictures || bBackupVideos) && !PermissionUtils.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE));

            if (backupAborted) {
                // send ack

                if (direction == Command.Direction.INCOMING_FROM_SERVER) {
                    LogFacade.debug("BackupCommand", "Send the ack with error code.");
                    setErrorCode(Command.ErrorCode.PermissionDenied.getEnumValue());
                    direction = Command.Direction.OUTGOING_SERVER_ACK;
                    CommandSender sender = new CommandSender(context, true);
                    sender.addCommand((Command) this);
                    sender.setCallback((CommandCallback) this);
                    sender.send();
                }

                if (wakeLock != null && wakeLock.isHeld())
                    wakeLock.release();
            } else {
                // Without a network no backup starts and the command is marked unsuccessful, but a
                // server command is still acknowledged below with that result.
                if (!ServerRequestSender.isNetworkConnected(context)) {
                    setSuccess(false);
                    LogFacade.debug("BackupCommand", "Data not available");

                } else {

                    // Backups start in the order contacts, SMS, call logs, and success is set once
                    // these calls return.
                    BackupManager backupManager = BackupManager.getInstance(context, null);

                    if (bBackupContacts) backupManager.startBackup(DataTypes.CONTACTS, true);
                    if (bBackupMessages) backupManager.startBackup(DataTypes.SMS, true);
                    if (bBackupCallLogs) backupManager.startBackup(DataTypes.CALL_LOGS, true);
                    LogFacade.debug("BackupCommand", "All data sent");
                    setSuccess(true);
                }
                switch (direction) {
                    case INCOMING_FROM_SERVER: {
                        direction = Command.Direction.OUTGOING_SERVER_ACK;
                        CommandSender sender = new CommandSender(context, true);
                        sender.addCommand((Command) this);
                        sender.setCallback((CommandCallback) this);
                        sender.send();
                        break;
                    }
                    default:
                        break;
                }
                if (wakeLock != null && wakeLock.isHeld())
                    wakeLock.release();
            }
        }
    }
    /**
     * Returns an empty string as the ack message.
     */
    @Override
    protected String getAckMessage() {
        return "";
    }
    /**
     * Every flag defaults to "0", so a key the server omits reads as off.
     */
    @Override
    public void populateKeys() {
        putKeyValue(Keys.c.toString(), "0");
        putKeyValue(Keys.a.toString(), "0");
        putKeyValue(Keys.m.toString(), "0");
        putKeyValue(Keys.cl.toString(), "0");
        putKeyValue(Keys.p.toString(), "0");
        putKeyValue(Keys.v.toString(), "0");
    }
    public enum Keys {
        c,
        a,
        m,
        cl,
        p,
        v,
    };
}
