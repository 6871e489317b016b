/*
 * Builds and sends a data upload record. onExecute stamps the app version into the ver field.
 * sendDataRecord, for non-test records, appends an XML-style metadata block to the inherited byte
 * buffer, fills the transfer fields and queues the command on a CommandSender. appendData grows
 * that buffer as needed. The l field reports bufferLength at send time, so any data must be
 * appended before sendDataRecord is called.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.command.CommandCallback;
import com.zenrivio.commandService.CommandSender;
import com.zenrivio.mss.registration.commands.BaseRegistrationCommand;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.Date;

public class BaseDataPostCommand extends BaseRegistrationCommand {

    protected BaseDataPostCommand(String token, Context context) {
        super(context, token);
        // Turned off at construction, so these records are sent without encryption.
        setEncrypted(false);
    }

    /**
     * Overridden empty, so the inherited execute flow does nothing for this command.
     */
    @Override
    public void execute() {

    }

    @Override
    public void onExecute() {
        // Uses the package's versionName; if the package manager cannot find this package, it
        // falls back to the version code from ConfigManager.
        String sVersion;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            sVersion = ConfigManager.getAppVersionCode(context);
        }
        putField(Keys.ver.toString(), sVersion);
    }

    /**
     * Emits a single File element with a fixed child order in which CRC and Action are always
     * empty. For example, id 7, name a.jpg and size 2048 give <Id>7</Id> through <Size>2048</Size>
     * between the File tags.
     */
    private String buildFileMetaData(String id, String name, String path, String time, long size) {
        StringBuilder buf = new StringBuilder(100);
        buf.append("<File>\n");
        buf.append("<Id>").append(id).append("</Id>\n");
        buf.append("<Name>").append(name).append("</Name>\n");
        buf.append("<Path>").append(path).append("</Path>\n");
        buf.append("<Time>").append(time).append("</Time>\n");
        buf.append("<Size>").append(size).append("</Size>\n");
        buf.append("<CRC>").append("").append("</CRC>\n");
        buf.append("<Action>").append("").append("</Action>\n");
        buf.append("</File>\n");
        return buf.toString();
    }

    public void sendDataRecord(boolean bTest, String id, String name, String path,
                               long size, int tries, int counter, String ctspPrefix, String location, String ctspSuffix, CommandCallback commandCallback) {

        // Test records carry no metadata, only the fields below with t set to "1".
        if (!bTest) {
            String strTime = (new Date(System.currentTimeMillis())).toString();
            String strMetaData = buildFileMetaData(id, name, path, strTime, size);
            if (LogFacade.isLoggable("BaseDataPostCommand", Log.DEBUG)) {
                LogFacade.debug("BaseDataPostCommand", "DL, metaData = " + strMetaData);
            }

            appendData(strMetaData.getBytes());
        }

        putField(Keys.t.toString(), bTest ? "1" : "0");
        putField(Keys.f.toString(), "" + id);
        putField(Keys.o.toString(), "0");
        // l counts every buffered byte, including the metadata just appended.
        putField(Keys.l.toString(), "" + bufferLength);
        putField(Keys.at.toString(), "" + tries);

        // ci is sent only for a positive counter and loc only when it is non-empty. ctsp is sent
        // only when both parts are non-empty, joined with no separator.
        if (counter > 0)
            putField(Keys.ci.toString(), "" + counter);

        if (!TextUtils.isEmpty(location)) {
            putField(Keys.loc.toString(), location);
        }

        if (!TextUtils.isEmpty(ctspPrefix) && !TextUtils.isEmpty(ctspSuffix))
            putField(Keys.ctsp.toString(), ctspPrefix + ctspSuffix);

        // The caller's callback, not this command, receives the send result.
        CommandSender sender = new CommandSender(context, false);
        sender.addCommand(BaseDataPostCommand.this);
        sender.setCallback(commandCallback);
        sender.sendWithOptions(true, false, false, false);
    }

    public void appendData(byte[] data) {
        // Null or empty input leaves the buffer and bufferLength unchanged.
        if (data == null || data.length <= 0)
            return;

        int newBufferLength = bufferLength + data.length;
        if (newBufferLength > buffer.length) {
            // The buffer either doubles or grows exactly to fit. For example, with 100 bytes used
            // of 128, appending 50 needs 150, so the new size is max(200, 150) = 200; from an
            // empty buffer, appending 10 gives max(0, 10) = 10.
            int newSize = Math.max(bufferLength << 1, newBufferLength);
            byte[] newBuffer = new byte[newSize];
            System.arraycopy(buffer, 0, newBuffer, 0, bufferLength);
            buffer = newBuffer;
        }
        System.arraycopy(data, 0, buffer, bufferLength, data.length);
        bufferLength = newBufferLength;
    }

    public enum Keys {
        t, f, o, l, at, ver, loc, ctsp, ci
    }
}
