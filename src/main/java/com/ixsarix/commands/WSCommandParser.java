/*
 * Turns incoming SMS text into commands. In parseCommands3, build-tagged text goes to
 * CommandParser.parseCommands2. Other text goes to parsePlainTextCommands when isEncrypted is true
 * and fails with code 4 otherwise. The plain-text path expects a keyword that maps to "SECURE",
 * then a command word, then fields. It checks activation, licensing and features, then the rate
 * limit, then the PIN, and updates LimitWSCommand's counter along the way. shouldCancelBroadcast
 * makes its own lighter test for hiding the incoming message.
 */
package com.ixsarix.commands;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.CommandParser;
import com.zenrivio.commands.Commands;
import com.zenrivio.exceptions.SMSCommandException;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.StringUtils;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Parses incoming SMS text into commands.
 */
public class WSCommandParser {

    /**
     * Tells whether the broadcast of an incoming message should be cancelled
     * because the message is a command.
     */
    public static boolean shouldCancelBroadcast(final Context context, String msg) {
        // Stays false unless the text is build-tagged, or EWS is licensed and enabled and the
        // first word maps to "secure" with more text after it.
        boolean bRet = false;

        // Build-tagged commands always cancel the broadcast, others only if EWS is enabled
        //
        if (CommandParser.startsWithBuildTag(context, msg)) {
            LogFacade.debug("WSCommandParser", "WS Command. Cancel Broadcast");
            bRet = true;
        } else if (MSSComponentConfig.EWS.isLicensed(context) && MSSComponentConfig.EWS.isEnabled(context)) {
            // Parse the command
            //
            CommandKeywordMap map = CommandKeywordMap.create(context);
            String szCmd = StringUtils.firstWord(msg);
            String id = map.lookup(szCmd);

            // The match is case-insensitive here, unlike the exact "SECURE" test in
            // parsePlainTextCommands. The substring drops the keyword and one separator character.
            if (id != null && id.toLowerCase(Locale.US).equals("secure") && msg.length() > szCmd.length()) {
                msg = msg.substring(szCmd.length() + 1);
                szCmd = StringUtils.firstWord(msg);
                String szCommand = map.lookup(szCmd);

                try {
                    if (szCommand != null) {
                        // The valueOf result only decides whether the debug line is logged. Its
                        // exception is swallowed.
                        SMSCommands.valueOf(szCommand);
                    }
                    LogFacade.debug("WSCommandParser", "WS Command. Cancel Broadcast");
                } catch (IllegalArgumentException iae) {
                }
                // Any message starting with the secure keyword cancels the broadcast
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Error codes as thrown in order: 0 not activated, 6 EWS disabled, 5 not licensed or feature
     * off, 7 plain-text commands disabled or rate limited, 1 or 4 for an unknown command, 2
     * missing or wrong PIN, 3 SMS PIN used for UNLOCK. The order of these checks decides which
     * code a sender sees.
     */
    private static Command[] parsePlainTextCommands(final Context context, final String from,
            final String msg)
            throws SMSCommandException {

        String passCode = null;
        boolean is_blackberry_user = false;
        // Sanity checks
        //
        CommandKeywordMap map = CommandKeywordMap.create(context);
        String szCmd = StringUtils.firstWord(msg);
        String id = map.lookup(szCmd);
        is_blackberry_user = ConfigManager.getInstance(context).isMssb();

        // Exact, case-sensitive match, while shouldCancelBroadcast ignores case.
        if (id == null || !id.equals("SECURE")) {
            // Return bad syntax
            throw new SMSCommandException(4);
        }

        // When nothing follows the keyword, this substring throws. parseCommands3 turns that into
        // code 4.
        String str = msg.substring(szCmd.length() + 1);

        // Check if user registered
        //
        if (StateManager.getInstance(context).isActivated() == false) {
            throw new SMSCommandException(0);
        }
        // Check if EWS enabled
        //
        if (MSSComponentConfig.EWS.isEnabled(context) == false) {
            throw new SMSCommandException(6);
        }
        // Check if EWS licensed
        //
        if (!MSSComponentConfig.EWS.isLicensed(context)) {
            throw new SMSCommandException(5);
        }
        if (WSFeatureConfig.ESystem_PlainTextCommands.isEnabled(context) == false) {
            if (StateManager.getInstance(context).isPtCommandsDisabled()) {
                throw new SMSCommandException(7);
            } else {
                throw new SMSCommandException(5);
            }
        }

        szCmd = StringUtils.firstWord(str);
        // A command word with nothing after it also throws here, which likewise ends as code 4.
        String szTokens = str.substring(szCmd.length() + 1);
        // Check if its a WS command
        //
        String szCommand;
        SMSCommands ws_cmd;
        try {
            szCommand = map.lookup(szCmd);
            if (szCommand == null)
                throw new IllegalArgumentException();
            ws_cmd = SMSCommands.valueOf(szCommand);
        } catch (IllegalArgumentException iae) {
            // Check if request is targeted to WS and return bad syntax error
            //
            StringTokenizer st = new StringTokenizer(szTokens);
            // Example: for an unknown command word followed by "1234" there is one token, giving
            // code 1. Followed by "a b c" there are three tokens, giving code 4.
            if (st.countTokens() > 2) {
                throw new SMSCommandException(4);
            } else {
                throw new SMSCommandException(1);
            }
        }

        if ((ws_cmd == SMSCommands.LOCK || ws_cmd == SMSCommands.UNLOCK) &&
                !WSFeatureConfig.ELock_Device.isEnabled(context))
        {
            throw new SMSCommandException(
                    5,
                    SMSCommandException.Feature.FEATURE_LOCK.getFeatureName());
        }
        if ((ws_cmd == SMSCommands.WIPE || ws_cmd == SMSCommands.RESET) &&
                !WSFeatureConfig.EMainMenu_SecurePhone.isEnabled(context))
        {
            throw new SMSCommandException(
                    5,
                    SMSCommandException.Feature.FEATURE_WIPE.getFeatureName());
        }
        if (ws_cmd == SMSCommands.LOCATE &&
                !WSFeatureConfig.ETrack_Location.isEnabled(context))
        {
            throw new SMSCommandException(
                    5,
                    SMSCommandException.Feature.FEATURE_LOCATE.getFeatureName());
        }
        if (ws_cmd == SMSCommands.MESSAGE &&
                !WSFeatureConfig.EMugshot.isEnabled(context))
        {
            // On mssb devices a disabled MESSAGE feature returns null with no error, and
            // parseCommands3 passes that null to its caller.
            if (!is_blackberry_user) {
                throw new SMSCommandException(
                        5,
                        SMSCommandException.Feature.FEATURE_MUGSHOT.getFeatureName());
            } else {
                // Do nothing
                // Blackberry device should not get any error for Mugshot
                // command
                return null;
            }
        }

        // Rate limiting of plain text commands
        //
        if (LimitWSCommand.getInstance(context).isRateLimited(from, context)) {
            // The rate-limit check comes before any PIN check, so a blocked sender gets code 7
            // even with a correct PIN. It also records whether the sender is a buddy, which
            // incrementCount and resetCount below rely on.
            throw new SMSCommandException(7);
        }

        // Built from the enum's Commands name in lower case, so RESET creates the same WIPE
        // command as WIPE.
        WSBaseCommand smsCmd = (WSBaseCommand) CommandManager
                .getInstance(context)
                .createCommand(ws_cmd.m_cmd.name().toLowerCase());

        smsCmd.setSender(from);
        smsCmd.setDirection(Command.Direction.INCOMING_PLAIN_TEXT);
        // Splits the remaining text into fields named by the enum's pipe-separated list, for
        // example pin then m for LOCK.
        smsCmd.parseFields(szTokens, ws_cmd.m_strTokens);

        passCode = smsCmd.getField("pin");
        if (passCode == null) {
            // A missing PIN fails with code 2 without counting as a wrong attempt.
            throw new SMSCommandException(2);
        } else {
            PINUtils.PIN_CHECK pcRet = PINUtils.checkPin(passCode);
            // The SMS PIN is accepted for every command except UNLOCK. For UNLOCK it counts as a
            // wrong attempt and fails with code 3. CORRECT_PIN and TEMP_PIN_CORRECT pass; any
            // other result counts as wrong and fails with code 2.
            if (pcRet == PINUtils.PIN_CHECK.CORRECT_SMS_PIN) {
                if (ws_cmd == SMSCommands.UNLOCK) {
                    LimitWSCommand.getInstance(context).incrementCount();
                    throw new SMSCommandException(3);
                }
                LimitWSCommand.getInstance(context).resetCount();
            } else if (pcRet != PINUtils.PIN_CHECK.CORRECT_PIN &&
                    pcRet != PINUtils.PIN_CHECK.TEMP_PIN_CORRECT)
            {
                LimitWSCommand.getInstance(context).incrementCount();
                throw new SMSCommandException(2);
            }
        }

        // Reset the count
        //
        LimitWSCommand.getInstance(context).resetCount();

        if (ws_cmd.m_cmd.name().equalsIgnoreCase(SMSCommands.WIPE.m_cmd.name())) {
            smsCmd.putField("bu", "0"); // Wipe data
            smsCmd.putField("wbf", "1"); // Wipe external sd
            // szCommand keeps the mapped name, which is the only thing that tells RESET from WIPE.
            // RESET sets frt to "1", and WIPE sets it to "0".
            if (SMSCommands.RESET.name().equalsIgnoreCase(szCommand)) {
                smsCmd.putField("frt", "1"); // Wipe factory reset
            } else {
                smsCmd.putField("frt", "0"); // Not factory reset
            }
        }

        Command[] cmds = new Command[] {
                smsCmd
        };

        return cmds;
    }

    public static Command[] parseCommands3(
            final Context context,
            final String msg,
            final String from,
            final boolean isEncrypted)
            throws SMSCommandException
    {
        // Parse WS commands
        //
        try {
            // Build-tagged text is parsed before isEncrypted is considered.
            if (CommandParser.startsWithBuildTag(context, msg)) {
                return CommandParser.parseCommands2(context, msg, from, isEncrypted);
            }

            if (isEncrypted) {
                return parsePlainTextCommands(context, from, msg);
            }
        } catch (Exception e) {
            // SMSCommandException passes through unchanged. Any other exception is logged and
            // replaced by code 4, the same code used when neither branch applies.
            if (e instanceof SMSCommandException)
                throw (SMSCommandException) e;

            LogFacade.warn("WSCommandParser", "parseCommands()", e);
        }

        throw new SMSCommandException(4);
    }

    /**
     * Each constant pairs a Commands value with the field list passed to parseFields. valueOf
     * needs the keyword lookup to return a constant name exactly. RESET and WIPE share
     * Commands.WIPE and differ only by name.
     */
    private static enum SMSCommands {
        LOCK(Commands.LK, "pin|m"),
        LOCATE(Commands.u, "pin"),
        WIPE(Commands.WIPE, "pin"),
        UNLOCK(Commands.ULK, "pin"),
        RESET(Commands.WIPE, "pin"), // Factory Reset same as WIPE
        ALARM(Commands.AL, "pin"),
        MESSAGE(Commands.SK, "pin|m");

        public final String m_strTokens;
        public final Commands m_cmd;

        SMSCommands(final Commands cmd, final String strTokens) {
            this.m_strTokens = strTokens;
            this.m_cmd = cmd;
        }
    }
}
