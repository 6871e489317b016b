/*
 * Estimates remaining battery time in milliseconds from a simple current model and pushes fresh
 * estimates to listeners as device state changes. The constructor snapshots brightness, screen
 * timeout and battery level, and fills activeCurrents with the CPU current plus the profile
 * current of each radio that is on. After start(), broadcast receivers and settings observers turn
 * each change into a Message with a numeric code. MessageHandler applies that change to the shared
 * fields on the handler's thread, re-runs estimateRemainingTime and calls the listeners.
 * estimateTimeDelta runs the same formula on hypothetical states to report how far a change would
 * move the estimate.
 */
package com.zenrivio.batteryadvisor.estimate;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.intel.android.logging.LogFacade;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * @ingroup Estimate Default time calculator.
 * @mainpage
 *           <p>
 *           This module is the entity to estimate remaining time.
 *           </p>
 */
public class TimeCalculator extends TimeEstimator {

    private static final String TAG = "DefaultTimeCalculator";

    /**
     * Both hold milliseconds and are set in the constructor. estimateRemainingTime compares its
     * raw result against them.
     */
    private int saveModeThreshold;// 2 minutes
    private int criticalModeThreshold;// 1 minute

    /**
     * Maps power-profile keys to the current of each active component. Only keys present in the
     * map count toward the total drain, so adding or removing a key is how on/off state is
     * modelled. It is written by loadActiveCurrents and MessageHandler and read by both
     * estimators.
     */
    private HashMap<String, Double> activeCurrents;
    /**
     * Holds the EXTRA_LEVEL value, which the estimators treat as a percentage. lastBatteryLevel
     * only serves to drop repeated battery broadcasts in MessageHandler.
     */
    private int batteryLevel;
    private int lastBatteryLevel;
    /**
     * Brightness uses the 0..255 settings range and the timeout is in ms. Both stay 0 if the
     * settings lookup in the constructor fails.
     */
    private int screenBrightness;
    private int screenTimeout;
    /**
     * Milliseconds taken off every estimate, set from the save extra of the local app-killed
     * broadcast. It is 0 until such a broadcast arrives, and each new one overwrites the old
     * value.
     */
    private int appKilledSave;

    private Context context;
    private PowerProfileWrapper powerProfile;
    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Only forwards changes as Messages, so every field update happens in MessageHandler. The
     * codes are 0 for Wi-Fi, 1 for Bluetooth, 2 for mobile data and 7 for battery level.
     */
    private final BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogFacade.debug(TAG, "Received message:" + action);

            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // Wi-Fi state changed
                Message msg = Message.obtain(handler, 0);
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                // Transitional enabling and disabling states are dropped; the obtained message is
                // simply not sent.
                if (state == WifiManager.WIFI_STATE_DISABLED || state == WifiManager.WIFI_STATE_ENABLED) {
                    msg.arg1 = state;
                    msg.sendToTarget();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Bluetooth state changed
                Message msg = Message.obtain(handler, 1);
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    msg.arg1 = state;
                    msg.sendToTarget();
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Mobile data connection state changed
                Message msg = Message.obtain(handler, 2);
                ConnectivityManager connManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // On any connectivity change, whichever network triggered it, this reads the
                // mobile network's current state. It sends the NetworkInfo.State ordinal for
                // MessageHandler to compare.
                NetworkInfo ni = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (ni != null) {
                    msg.arg1 = ni.getState().ordinal();
                    msg.sendToTarget();
                }
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Battery level changed
                Message msg = Message.obtain(handler, 7);
                // Defaults to 0 when the extra is missing, and MessageHandler treats that like any
                // other level.
                msg.arg1 = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                msg.sendToTarget();
            }
        }
    };
    /**
     * Listens only on the in-process LocalBroadcastManager. Code 8 carries the save extra, which
     * defaults to 0.
     */
    private BroadcastReceiver localReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogFacade.debug(TAG, "Receviced local broadcast: action=" + action);

            if ("mfe_intent_action_app_killed".equals(action)) {
                // App killed
                Message msg = Message.obtain(handler, 8);
                msg.arg1 = intent.getIntExtra("save", 0);
                msg.sendToTarget();
            }
        }
    };

    /**
     * Order matters: powerProfile must exist before loadActiveCurrents queries it. The no-argument
     * Handler constructor binds MessageHandler to the calling thread's Looper, so this object has
     * to be built on a thread that has one.
     */
    public TimeCalculator(Context context) {
        // Initialize members
        this.context = context;
        ContentResolver cr = context.getContentResolver();
        // Both settings share one try block. If brightness is missing, the timeout is not read
        // either and both keep 0.
        try {
            this.screenBrightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
            this.screenTimeout = Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (SettingNotFoundException e) {
            LogFacade.verbose(TAG, "", e);
        }
        this.saveModeThreshold = 2 * 60 * 1000;
        this.criticalModeThreshold = 1 * 60 * 1000;
        this.powerProfile = new PowerProfileWrapper(this.context);
        this.activeCurrents = new HashMap<String, Double>();
        loadActiveCurrents(this.context);

        this.handler = new MessageHandler();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this.context);
        // Registering a null receiver just returns the current sticky battery broadcast without
        // subscribing, which gives an initial level before start().
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        this.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
    }

    /**
     * Takes a snapshot at construction time. The CPU is always entered; Bluetooth, Wi-Fi and
     * mobile data are entered only when they are on or connected at that moment. Later changes
     * arrive through MessageHandler.
     */
    private void loadActiveCurrents(Context context) {
        this.activeCurrents.put("cpu.active", this.powerProfile.averagePower("cpu.active"));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            this.activeCurrents.put("bluetooth.on", this.powerProfile
                    .averagePower("bluetooth.on"));
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            this.activeCurrents.put("wifi.on", this.powerProfile.averagePower("wifi.on"));
        }
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (ni != null && ni.isConnected()) {
            this.activeCurrents.put("radio.active", this.powerProfile
                    .averagePower("radio.active"));
        }
    }

    /**
     * Reads the current brightness setting and posts it as code 4. If the setting is missing,
     * nothing is posted and screenBrightness keeps its old value.
     */
    private void pushScreenBrightness() {
        // Screen brightness changed
        Message msg = Message.obtain(this.handler, 4);
        ContentResolver cr = context.getContentResolver();
        try {
            msg.arg1 = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
            msg.sendToTarget();
        } catch (SettingNotFoundException e) {
            LogFacade.debug(TAG, "Failed to get screen brightness.");
        }
    }

    /**
     * Works the same way as pushScreenBrightness, but for the screen-off timeout with code 5.
     */
    private void pushScreenTimeout() {
        // Screen timeout changed
        Message msg = Message.obtain(this.handler, 5);
        ContentResolver cr = context.getContentResolver();
        try {
            msg.arg1 = Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT);
            msg.sendToTarget();
        } catch (SettingNotFoundException e) {
            LogFacade.debug(TAG, "Failed to get screen timeout.");
        }
    }

    /**
     * Brightness changes and brightness-mode changes both re-read SCREEN_BRIGHTNESS, so a mode
     * switch also refreshes the stored value.
     */
    private ContentObserver brightnessObserver = new ContentObserver(this.handler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            LogFacade.debug(TAG, uri.toString());
            pushScreenBrightness();
        }
    };
    private ContentObserver brightnessModeObserver = new ContentObserver(this.handler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            LogFacade.debug(TAG, uri.toString());
            pushScreenBrightness();
        }
    };
    private ContentObserver timeoutObserver = new ContentObserver(this.handler) {
        @Override
        public void onChange(boolean selfChange) {
            pushScreenTimeout();
        }
    };

    /**
     * Posts code 3, which MessageHandler has no case for. It only triggers a recomputation and a
     * listener callback.
     */
    private ContentObserver changeObserverOne = new ContentObserver(this.handler) {
        @Override
        public void onChange(boolean selfChange) {
            Message.obtain(TimeCalculator.this.handler, 3).sendToTarget(); // TODO:get
                                                                           // the
                                                                           // details
                                                                           // about
                                                                           // changed
                                                                           // setting
        }
    };

    private ContentObserver changeObserverTwo = new ContentObserver(this.handler) {
        @Override
        public void onChange(boolean selfChange) {
            Message.obtain(TimeCalculator.this.handler, 3).sendToTarget(); // TODO:get
                                                                           // the
                                                                           // details
                                                                           // about
                                                                           // changed
                                                                           // setting
        }
    };

    /**
     * The battery-changed action is registered here through a real receiver. Because it is a
     * sticky broadcast, it is delivered right after registration, so a first code 7 message
     * follows start() promptly.
     */
    private void registerListeners() {
        IntentFilter appFilter = new IntentFilter();
        appFilter.addAction("mfe_intent_action_app_killed");
        this.localBroadcastManager.registerReceiver(this.localReceiver, appFilter);

        IntentFilter sysFilter = new IntentFilter();
        sysFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        sysFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        sysFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        sysFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(systemReceiver, sysFilter);

        ContentResolver cr = context.getContentResolver();
        cr.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), true,
                this.brightnessObserver);
        cr.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), true,
                this.brightnessModeObserver);
        cr.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT), true,
                this.timeoutObserver);
    }

    /**
     * Must only follow start(), because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    private void unregisterListeners() {
        this.localBroadcastManager.unregisterReceiver(localReceiver);
        this.context.unregisterReceiver(systemReceiver);
        ContentResolver cr = this.context.getContentResolver();
        cr.unregisterContentObserver(this.brightnessObserver);
        cr.unregisterContentObserver(this.brightnessModeObserver);
        cr.unregisterContentObserver(this.timeoutObserver);
        cr.unregisterContentObserver(this.changeObserverOne);
        cr.unregisterContentObserver(this.changeObserverTwo);
    }

    /**
     * Only logs call, cell, data-connection and signal changes; it touches no estimator state.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    LogFacade.debug(TAG, "Phone is idle");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    LogFacade.debug(TAG, "Phone is off hook");
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    LogFacade.debug(TAG, "Phone is ringing");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            LogFacade.debug(TAG, "Cell locaton changed. new locaton:" + location);

        }

        @Override
        public void onDataConnectionStateChanged(int state) {
            switch (state) {
                case TelephonyManager.DATA_CONNECTED:
                    LogFacade.debug(TAG, "Connected to network.");
                    break;
                case TelephonyManager.DATA_CONNECTING:
                    LogFacade.debug(TAG, "Connecting to network.");
                    break;
                case TelephonyManager.DATA_DISCONNECTED:
                    LogFacade.debug(TAG, "Network is disconnected.");
                    break;
                case TelephonyManager.DATA_SUSPENDED:
                    LogFacade.debug(TAG, "Network is suspended.");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            LogFacade.debug(TAG, "Signal strength changed.");
        }

    };

    @Override
    public long estimateRemainingTime() {
        // Remaining charge is the capacity times the level as a percentage; for example, 2000 at
        // level 50 gives 1000.
        double level = this.powerProfile.batteryCapacity() * this.batteryLevel / 100;
        StringBuffer sb = new StringBuffer("Active items:");
        double totalActiveCurrent = 0;
        for(Map.Entry<String, Double> item : this.activeCurrents.entrySet()) {
            totalActiveCurrent += item.getValue();
            sb.append("<" + item.getKey() + ", " + item.getValue() + "mA>, ");
        }
        sb.append("<brightness, " + this.screenBrightness + ">, ");
        sb.append("<screenTimeout, " + this.screenTimeout + ">");
        long readyLeftTime = 0;
        // With no usable current, for example when every profile lookup returned 0, the division
        // is skipped. readyLeftTime then stays 0 and is later replaced by the 3-minute floor.
        if (totalActiveCurrent < 0.001) {
            LogFacade.info(TAG, "active currents is zero");
        } else {
            // Reserves the charge the screen would draw over two hours plus one timeout at the
            // current brightness, then converts what remains to ms at totalActiveCurrent. Example:
            // screen.full 200, brightness 255 and timeout 60000 reserve 200*7260000/3600000 =
            // 403.33. That leaves 1000 - 403.33 = 596.67, and at 150 this gives 14,320,000 ms, or
            // 14,380,000 ms once the timeout is added.
            double currentBasePart = level
                    - this.powerProfile.averagePower("screen.full") * this.screenBrightness / 255
                    * (7200 * 1000L + this.screenTimeout) / 3600000;
            float coeff = 3600.0f * 1000;
            double timeLeft = currentBasePart / totalActiveCurrent * coeff;
            readyLeftTime = (long) (screenTimeout + timeLeft);
            LogFacade.info(TAG, sb.toString());
        }

        // A zero or negative estimate, as when the screen reservation exceeds the remaining
        // charge, becomes 180,000 ms.
        if (readyLeftTime <= 0) {
            readyLeftTime = 180 * 1000;// 3 mins
        }

        // Only results between 1 ms and saveModeThreshold reach this branch, since the floor above
        // lifts everything else to 180,000. Below criticalModeThreshold the target mode is
        // critical; otherwise it is saving.
        if (readyLeftTime < saveModeThreshold) {
            Intent modeChange = new Intent("mfe.action.CHANGE_MODE");
            modeChange.putExtra("target-mode", readyLeftTime < criticalModeThreshold ? "critical" : "saving");
            modeChange.putExtra("time", readyLeftTime);
        }

        // Subtracting appKilledSave can push the result below the floor or negative; for example,
        // 180,000 - 200,000 gives -20,000.
        return readyLeftTime - appKilledSave;
    }

    @Override
    public long estimateTimeDelta(Map<String, Object> currentStates) {
        long delta = 0;
        if (currentStates == null || currentStates.size() == 0) {
            return delta;
        }
        double totalCurrent = 0;
        Collection<Double> current = this.activeCurrents.values();
        for (Double value : current) {
            totalCurrent += value;
        }
        int nextTimeout = this.screenTimeout;
        int nextBrightness = this.screenBrightness;
        Set<Entry<String, Object>> states = currentStates.entrySet();
        Iterator<Entry<String, Object>> i = states.iterator();

        while (i.hasNext()) {
            Entry<String, Object> stateInfo = i.next();
            String key = stateInfo.getKey();
            Integer value = (Integer) stateInfo.getValue();
            if ("bt".equals(key)) {
                // A radio's current is subtracted only when it is counted now and the state turns
                // it off, and added only when it is absent and the state turns it on. Repeating
                // the present state therefore changes nothing.
                if (this.activeCurrents.containsKey("bluetooth.on") && value == 0) {
                    totalCurrent -= this.powerProfile.averagePower("bluetooth.on");
                } else if (!this.activeCurrents.containsKey("bluetooth.on") && value == 1) {
                    totalCurrent += this.powerProfile.averagePower("bluetooth.on");
                }
            } else if ("brightness".equals(key)) {
                nextBrightness = value;
            } else if ("data".equals(key)) {
                if (this.activeCurrents.containsKey("radio.active") && value == 0) {
                    totalCurrent -= this.powerProfile.averagePower("radio.active");
                } else if (!this.activeCurrents.containsKey("radio.active") && value == 1) {
                    totalCurrent += this.powerProfile.averagePower("radio.active");
                }
            } else if ("wifi".equals(key)) {
                if (this.activeCurrents.containsKey("wifi.on") && value == 0) {
                    totalCurrent -= this.powerProfile.averagePower("wifi.on");
                } else if (!this.activeCurrents.containsKey("wifi.on") && value == 1) {
                    totalCurrent += this.powerProfile.averagePower("wifi.on");
                }
            } else if ("timeout".equals(key)) {
                nextTimeout = value;
            } else if ("vibrate".equals(key)) {
                // Nothing todo
            }
        }

        // get the time left with new states
        double level = this.powerProfile.batteryCapacity() * this.batteryLevel / 100;
        // Uses the same formula as estimateRemainingTime, but with the hypothetical brightness,
        // timeout and current. In the earlier example, switching off a 50 mA Wi-Fi drops the total
        // from 150 to 100, giving 21,480,000 + 60,000 = 21,540,000 ms. With appKilledSave at 0,
        // that is a delta of 7,160,000.
        double currentBasePart = level
                - this.powerProfile.averagePower("screen.full") * nextBrightness / 255
                * (7200 * 1000L + nextTimeout) / 3600000;
        float coeff = 3600.0f * 1000;
        double timeLeft = currentBasePart / totalCurrent * coeff;
        long nextTimeLeft = (long) (nextTimeout + timeLeft);
        // Taking the absolute difference drops the sign, so callers cannot tell whether the change
        // lengthens or shortens the estimate.
        delta = Math.abs(nextTimeLeft - this.estimateRemainingTime());
        return delta;
    }

    /**
     * Applies each change on the handler's thread, then recomputes and notifies the listeners.
     * That shared tail runs for every code, including unlisted ones such as 3. The one exception
     * is a battery message with an unchanged level, which returns early.
     */
    private class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            LogFacade.debug(TAG, "Got new message:" + msg.what + ", arg1:" + msg.arg1);
            switch (msg.what) {
                // The two if-chains are independent. CONNECTING adds radio.scanning and only
                // DISCONNECTING removes it, so after CONNECTING then CONNECTED both keys count
                // toward the drain.
                case 2: { // Mobile data connection state
                    int connState = msg.arg1;
                    if (connState == NetworkInfo.State.CONNECTED.ordinal()) {
                        activeCurrents.put("radio.active", powerProfile
                                .averagePower("radio.active"));
                    } else if (connState == NetworkInfo.State.DISCONNECTED.ordinal()) {
                        activeCurrents.remove("radio.active");
                    }
                    if (connState == NetworkInfo.State.CONNECTING.ordinal()) {
                        activeCurrents.put("radio.scanning", powerProfile
                                .averagePower("radio.scanning"));
                    } else if (connState == NetworkInfo.State.DISCONNECTING.ordinal()) {
                        activeCurrents.remove("radio.scanning");
                    }
                    break;
                }
                case 1: { // Bluetooth state
                    int state = msg.arg1;
                    if (state == BluetoothAdapter.STATE_ON) {
                        activeCurrents.put("bluetooth.on", powerProfile
                                .averagePower("bluetooth.on"));
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        activeCurrents.remove("bluetooth.on");
                    }
                    break;
                }
                case 0: { // Wi-Fi state
                    int state = msg.arg1;
                    if (state == WifiManager.WIFI_STATE_DISABLED) {
                        activeCurrents.remove("wifi.on");
                    } else if (state == WifiManager.WIFI_STATE_ENABLED) {
                        activeCurrents.put("wifi.on", powerProfile
                                .averagePower("wifi.on"));
                    }
                    break;
                }
                case 4: { // Screen brightness
                    screenBrightness = msg.arg1;
                    break;
                }
                case 5: { // Screen timeout
                    screenTimeout = msg.arg1;
                    break;
                }
                case 8: // App killed
                    appKilledSave = msg.arg1;
                    break;
                // lastBatteryLevel starts at 0 while batteryLevel comes from the constructor, so
                // the first broadcast with a non-zero level always passes. Identical repeats
                // return before any listener is called.
                case 7: { // Battery level
                    int level = msg.arg1;
                    if (level != lastBatteryLevel) {
                        lastBatteryLevel = level;
                        batteryLevel = msg.arg1;
                    } else {
                        // For battery not changed
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
            // listeners is inherited from TimeEstimator, and every registered listener receives
            // this same value.
            long timeLeft = estimateRemainingTime();
            // Try to do callback
            for (TimeEstimator.Listener l : TimeCalculator.this.listeners) {
                l.onTimeChanged(timeLeft);
            }
        }
    };

    /**
     * Only registers; estimates start flowing once the sticky battery broadcast or another change
     * reaches MessageHandler.
     */
    @Override
    public void start() {
        registerListeners();
    }

    @Override
    public void stop() {
        unregisterListeners();
    }
}
