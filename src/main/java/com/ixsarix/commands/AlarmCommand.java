/*
 * Starts the device alarm in response to a remote command and answers over the channel the command
 * came from. onExecute first checks the feature switch and then takes one of two paths. If the
 * phone is marked locked, it binds to the lock service and swaps in a lock intent that asks the
 * lock screen to play the alarm. Otherwise, when no call is active, it launches the StopAlarm
 * activity directly. Either way it then sends a server ACK, an SMS reply or nothing, and records a
 * start-alarm event naming the trigger. getAckMessage reads the lockScreenAlarm, isAlarmPlaying
 * and telephonyManager fields set during execution, so its text depends on onExecute having run.
 */
package com.ixsarix.commands;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCallback;
import com.zenrivio.command.CommandFactory;
import com.zenrivio.commandService.CommandSender;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.activities.StopAlarm;
import com.ixsarix.core.services.LockPhoneService;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.sms.SmsSender;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Iterator;
import java.util.Map;

public class AlarmCommand extends WSBaseCommand {
    /**
     * Each create call returns a new instance bound to the given context and token.
     */
    public static final CommandFactory commandFactory = new CommandFactory() {
        @Override
        public Command create(Context context, String token) {
            return new AlarmCommand(context, token);
        }
    };

    private static final String TAG = AlarmCommand.class.getSimpleName();
    /**
     * Stays null until onExecute runs, which is why getAckMessage checks it before reading the
     * call state.
     */
    private TelephonyManager telephonyManager = null;
    /**
     * Set in onExecute from the stored lock state; it chooses both the alarm path and the ack
     * wording.
     */
    private boolean lockScreenAlarm;
    /**
     * Written only inside onServiceConnected, which runs after bindService returns; until that
     * callback has run it keeps its default of false.
     */
    private boolean isAlarmPlaying;

    protected AlarmCommand(Context context, String token) {
        super(token, context);
    }

    /**
     * A report is built only when the report manager says it is available; otherwise nothing is
     * recorded. The trigger is the command source passed from onExecute, for example "Web", "Text
     * Command" or "Wearable".
     */
    private void reportAlarmStart(Context context, String trigger){
        ReportManager reportManagerDelegate = new ReportManagerDelegate(context);
        if(reportManagerDelegate.isAvailable3()){
            Report report = ReportBuilder.createReport("event");
            report.addField("event", "find_device_alarm_start");
            report.addField("feature", "Security");
            report.addField("trigger", trigger);
            report.addField("category", "Find Device");
            report.addField("action", "Start Alarm");
            report.addField("interactive", "true");
            report.addField("userInitiated", "true");
            report.addField("desired", "true");
            reportManagerDelegate.report2(report);
            LogFacade.debug("REPORT", "reportEventAlarmStart. " + trigger);
        }
    }

    /**
     * bindService is called with flags 0, without BIND_AUTO_CREATE, so the connection callback
     * fires only if the lock service is already running; the bind itself does not start it.
     */
    private void playAlarmOnLockScreen2() {
        LogFacade.debug(TAG, "playAlarmOnLockScreen()");

        ServiceConnection conn = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogFacade.debug(TAG, "service disconnected");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast to LocalBinder requires the lock service to run in this process and
                // hand back its local binder.
                final LockPhoneService lockService = ((LockPhoneService.LocalBinder) service).getService();


                //Check if alarm is already playing.  If it is, don't set off a new alarm, just return and we're done
                isAlarmPlaying = lockService.getLockIntent().getStringExtra(LockCommand.Keys.a.toString())
                        .equals("1");

                if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                    LogFacade.debug(TAG, "Playing alarm from alarm command");
                }

                // A new alarm is set up only when the current lock intent does not already carry
                // "1" under the a key; st defaults to "1" when the command lacks it.
                if (!isAlarmPlaying) {
                    String st = getField(AlarmCommand.Keys.st.toString());
                    if (st == null)
                        st = "1";

                    // The extras are changed on a clone, so the live lock intent is untouched
                    // until the posted runnable swaps it in.
                    final Intent i = (Intent) lockService.getLockIntent().clone();

                    i.putExtra(LockCommand.Keys.a.toString(), "1");
                    i.putExtra(LockCommand.Keys.st.toString(), st);
                    i.putExtra(LockCommand.Keys.fac.toString(), "1");

                    // setLockIntent must come before updateLock so that the update works from the
                    // intent carrying the new extras.
                    lockService.post(new Runnable() {
                        @Override
                        public void run() {
                            lockService.setLockIntent(i);
                            lockService.updateLock();
                        }
                    });

                }

            }

        };

        context.bindService(QuaveVexIntents.LOCK.createIntent(context), conn, 0);
        
        if ( LogFacade.isLoggable(TAG, Log.DEBUG) ) {
        	LogFacade.debug(TAG, "Service connection object = " + conn);
        }
        
    }
    
    /**
     * Builds the token followed by " -key value" pairs with lowercased keys. For example, token
     * ALARM with fields st=2 and pin=1234 gives "ALARM -st 2" unmasked and just "ALARM" when
     * masked.
     */
    @Override
    public String toCommandString(boolean masked) {
        StringBuilder sb = new StringBuilder(20);
        sb.append(getToken());
        
        Iterator<Map.Entry<String, String>> it = getFields().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            // The PIN is never written; when masked for logging no field is written
            if (!entry.getKey().equals("pin") && !masked) {
                sb.append(" -").append(entry.getKey().toLowerCase()).append(" ").append(entry.getValue());
            }
        }
        
        return sb.toString();
    }
    
    @Override
    protected void onExecute() {
    	// The alarm is only played when the feature is enabled.
    	if ( !MSSComponentConfig.EWS.isEnabled(context) ) {
    		LogFacade.debug(TAG, "Alarm feature not enabled");
    		return;
    	}
    	
        // The stored lock state decides the path: locked phones get the alarm through the lock
        // service, unlocked ones through StopAlarm.
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        lockScreenAlarm = AppConfigStore.initBuddyUri(context).isPhoneLocked();

        if (lockScreenAlarm) {
            playAlarmOnLockScreen2();
        } else {
            // While a call is off-hook or ringing, the empty branch starts no alarm, but execution
            // still falls through to the ack and the report below; getAckMessage then picks the
            // busy text.
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK
                    || telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
            } else {
                String st = getField(AlarmCommand.Keys.st.toString());
                if (st == null)
                    st = "1";
                // NEW_TASK allows the start from a non-activity context, and CLEAR_TASK clears any
                // existing task for the activity first. The st extra gets the same "1" default as
                // on the lock-screen path.
                Intent i = QuaveVexIntents.ALARM.createIntent(context);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra(AlarmCommand.Keys.st.toString(), st);
                i.setClass(context, StopAlarm.class);
                context.startActivity(i);
            }
        }
        // Server commands are answered with a queued ACK that uses this object as its callback.
        // Plain-text commands get an SMS reply to sourceAddress. Wearable commands are only
        // reported, and any other direction is neither acknowledged nor reported.
        switch(direction){
        case INCOMING_FROM_SERVER:
        {
        	//Continue by sending ACK
            setSuccess(true);
            // The direction is switched before the command is queued, so this same object goes out
            // as the acknowledgment.
            direction = Command.Direction.OUTGOING_SERVER_ACK;
            CommandSender sender = new CommandSender(context, true);
            sender.setCallback((CommandCallback)AlarmCommand.this);
            sender.addCommand((Command)AlarmCommand.this);
            sender.send();
            reportAlarmStart(context, "Web");
            break;
        }
        case INCOMING_PLAIN_TEXT:
            String ackMsg = getAckMessage();
            SmsSender.sendSmsToAddress(ackMsg, sourceAddress, context, false);
            reportAlarmStart(context, "Text Command");
            break;
        case WEARABLES:
            reportAlarmStart(context, "Wearable");
            break;
        default:
            break;
        }
    }

    /**
     * Checks in priority order: locked and already playing, then locked, then a call in progress,
     * then the default text. Called before onExecute, the null telephonyManager makes it return
     * the default alarm ack.
     */
    @Override
    public String getAckMessage() {
        String ackMsg = null;

        if (lockScreenAlarm && isAlarmPlaying) {
            ackMsg = context.getString(R.string.ws_sms_plain_text_alarm_phone_lock_alarm_ack);
        } else if (lockScreenAlarm) {
            ackMsg = context.getString(R.string.ws_sms_plain_text_alarm_phone_lock_ack);
        } else {
            if (telephonyManager != null
                    && (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK
                            || telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING)) {
                ackMsg = context.getString(R.string.ws_sms_plain_text_alarm_phone_busy_ack);
            } else {
                ackMsg = context.getString(R.string.ws_sms_plain_text_alarm_ack);
            }
        }

        return ackMsg;
    }
    
    /**
     * Constant names are used as field keys through toString.
     */
    public enum Keys {
        a,
        st
        };

	/**
	 * No default values are filled in, so every field comes from the received command.
	 */
	@Override
	public void populateKeys() {
	}
}
