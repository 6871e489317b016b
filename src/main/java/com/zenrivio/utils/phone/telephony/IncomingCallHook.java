/*
 * Shares one call-state monitor per process, counted through RefHolder: getInstance creates it on
 * demand, and the last release stops it and clears the singleton. It builds one listener, or on
 * multi-SIM devices one per slot holding a subscription, and forwards ringing, off-hook and idle
 * events to handlers in descending priority, stopping at the first handler that returns false.
 * Listening and the UnblockedCallMonitor start when the first handler is added and stop when the
 * list empties. With silent ring on, the ringer is turned down as a call rings and restored when
 * no handler consumes the event, or at idle.
 */
package com.zenrivio.utils.phone.telephony;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.intel.android.logging.LogFacade;
import com.zenrivio.reminder.reject.UnblockedCallMonitor;
import com.zenrivio.utils.ReflectionUtils;
import com.zenrivio.utils.listener.RefCounted;
import com.zenrivio.utils.listener.RefHolder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.ListIterator;

class IncomingCallHook implements RefCounted {
    public interface CallStateHandler {
        int getPriority();

        /**
         * Triggered when subscription is ringing in.
         *
         * @param number the caller number
         * @return ::false to disallow other handlers to intercept this event.
         */
        boolean onRinging(String number);

        /**
         * Triggered when subscription answered a call (incoming or outgoing)
         *
         * @param number the human number of remote
         * @return ::false to disallow other handlers to intercept this event.
         */
        boolean onOffhook(String number);

        /**
         * Triggered when subscription come to idle.
         *
         * @param number the human number of remote
         * @return ::false to disallow other handlers to intercept this event.
         */
        boolean onIdle(String number);
    }

    private Context appContext;
    /**
     * Kept in descending priority order; guarded by this in add, remove and snapshot.
     */
    private final LinkedList<CallStateHandler> handlers = new LinkedList<CallStateHandler>();

    protected final TelephonyManager telephonyManager;
    protected final AudioManager audioManager;
    private boolean silentRingEnabled = false;
    private final UnblockedCallMonitor callRejecter;
    /**
     * Number of live RefHolders; reaching zero in release tears the hook down.
     */
    private int refCount = 0;
    private static IncomingCallHook instance = null;
    /**
     * True only while the values saved by silenceRing still have to be restored.
     */
    private boolean ringerSilenced = false;

    private int savedVibrate;
    /**
     * -1 until silenceRing first runs.
     */
    private int savedRingVolume = -1;

    /**
     * One slot per SIM; a slot stays null when it has no subscription or its setup failed, so
     * every loop over the array skips nulls.
     */
    private PhoneStateListener[] listeners;

    /**
     * Calls the hidden SubscriptionManager.getSubId through reflection and takes the first id for
     * the slot; above Lollipop it returns int[], and up to Lollipop it returns long[], narrowed
     * here to int. Exceptions go to the caller.
     */
    private final static int getSubIdForSlot(int slot) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            int[] subIds = (int[]) ReflectionUtils.invokeStaticMethod("android.telephony.SubscriptionManager", "getSubId",
                    new Class[]{ int.class }, new Object[]{ slot });
            return subIds[0];
        } else {
            long[] subIds = (long[]) ReflectionUtils.invokeStaticMethod("android.telephony.SubscriptionManager", "getSubId",
                    new Class[]{int.class}, new Object[]{slot});
            return (int) subIds[0];
        }
    }

    public static RefHolder<IncomingCallHook> getInstance(Context context) {
        // The class lock makes creation and handing out a reference one step; the RefHolder
        // constructor calls acquire, which raises refCount before the lock is dropped.
        synchronized (IncomingCallHook.class) {
            if (instance == null) {
                instance = new IncomingCallHook(context);
            }
            return new RefHolder<IncomingCallHook>(instance);
        }
    }

    protected IncomingCallHook(Context context) {
        appContext = context.getApplicationContext();
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        callRejecter = new UnblockedCallMonitor(appContext);
        initListeners(appContext);
    }

    private void initListeners(Context context) {
        int simCount = getSimCount(context);
        listeners = new PhoneStateListener[simCount];
        // A SIM count of zero leaves the array empty, so nothing listens.
        if (simCount == 1) {
            listeners[0] = new CallStateListener(this);
        } else if (simCount > 1) {
            for (int i = 0; i < listeners.length; i++) {
                try {
                    // Any reflective failure for a slot is logged below and leaves that slot
                    // without a listener.
                    final int subId = getSubIdForSlot(i);
                    String subcriberId = (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ?
                            (String) ReflectionUtils.invokeMethod(context.getSystemService(Context.TELEPHONY_SERVICE), "getSubscriberId", new Class[]{int.class}, subId)
                            : (String) ReflectionUtils.invokeMethod(context.getSystemService(Context.TELEPHONY_SERVICE), "getSubscriberId", new Class[]{long.class}, subId));
                    // only slots holding a subscription get a listener
                    if (!TextUtils.isEmpty(subcriberId)) {
                        listeners[i] = new CallStateListener(this, getSubIdForSlot(i));
                    }
                } catch (Exception e) {
                    LogFacade.verbose("IncomingCallHook", e.getMessage(), e);
                }
            }
        }
    }

    private static int getSimCount(Context context) {
        int simCount = 1;
        try {
            // Any failure, including a null result that fails to unbox, falls back to one SIM.
            simCount = (Integer) ReflectionUtils.invokeMethod(context.getSystemService(Context.TELEPHONY_SERVICE), "getSimCount", null);
        } catch (Exception e) {
            //return 1
        }
        return simCount;
    }

    private void startListening() {
        for (PhoneStateListener listener : listeners) {
            if (listener != null)
                telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    public void release() {
        synchronized (IncomingCallHook.class) {
            synchronized (this) {
                // Takes both locks, class then this, in the same order as getInstance, so
                // getInstance cannot hand out this instance while it is being torn down; clearing
                // instance makes the next getInstance build a fresh hook.
                if (--refCount == 0) {
                    stopListening();
                    if (this == instance)
                        instance = null;
                }
            }
        }
    }

    protected void stopListening() {
        // Skipped when the list is already empty, because removeHandler has then already
        // unregistered the listeners and stopped the monitor.
        if (!handlers.isEmpty()) {
            for (PhoneStateListener listener : listeners) {
                if (listener != null)
                    telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
            }
            handlers.clear();
            callRejecter.stop3();
        }
    }

    /**
     * Keeps handlers ordered by descending priority.
     */
    public void addHandler(CallStateHandler handler) {
        synchronized (this) {
            // Duplicates, by equals, are ignored.
            if (!handlers.contains(handler)) {
                ListIterator<CallStateHandler> iter = handlers.listIterator();
                while (iter.hasNext()) {
                    CallStateHandler t = iter.next();
                    // Inserts before the first handler whose priority is not higher. Example:
                    // priorities 5, 3, 1 plus a new 3 give 5, new 3, old 3, 1; if no handler
                    // qualifies, the new one goes last.
                    if (handler.getPriority() >= t.getPriority()) {
                        iter.previous();
                        break;
                    }
                }
                iter.add(handler);
                // A size of one means the list was empty before this add, so listening starts now.
                if (1 == handlers.size()) {
                    startListening();
                    callRejecter.start3();
                }
            }
        }
    }

    protected void onRinging(String number) {
        // The ringer is lowered before handlers run; if a handler consumes the event, it stays
        // lowered until dispatchIdle restores it.
        silenceRing();
        boolean incomingEventConsumed = false;
        CallStateHandler[] handlerArray = getHandlers();
        if (handlerArray != null) {
            for (CallStateHandler handler : handlerArray) {
                if (!handler.onRinging(number)) {
                    incomingEventConsumed = true;
                    break;
                }
            }
        }
        if (!incomingEventConsumed) {
            // No handler consumed the call, so the ringer is restored and the call is passed to
            // the monitor.
            resumeRing2();
            callRejecter.onCallIncoming2(number);
        }
    }

    /**
     * can be called from any thread. Multithread-safe.
     */
    public void setSilentRing(boolean silent) {
        synchronized (this) {
            // Takes effect at the next ringing call; clearing it does not restore a ringer that is
            // already lowered.
            silentRingEnabled = silent;
        }
    }

    @Override
    public void acquire() {
        synchronized (this) {
            ++refCount;
        }
    }

    public void removeHandler(CallStateHandler handler) {
        synchronized (this) {
            handlers.remove(handler);
            // Runs whenever the list ends up empty, even if the handler was not in it.
            if (handlers.isEmpty()) {
                for (PhoneStateListener listener : listeners) {
                    if (listener != null)
                        telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
                }
                callRejecter.stop3();
            }
        }
    }

    protected void dispatchOffhook(String number) {
        CallStateHandler[] handlerArray = getHandlers();
        if (handlerArray != null) {
            for (CallStateHandler handler : handlerArray) {
                if (!handler.onOffhook(number))
                    break;
            }
        }
    }

    protected void dispatchIdle(String number) {
        CallStateHandler[] handlerArray = getHandlers();
        // Restored before the handlers run, so it happens whatever they return.
        resumeRing2();
        if (handlerArray != null) {
            for (CallStateHandler handler : handlerArray) {
                if (!handler.onIdle(number))
                    break;
            }
        }
    }

    void reset() {
        // Drops the old listeners and rebuilds them for the current SIM set.
        for (PhoneStateListener listener : listeners) {
            if (listener != null)
                telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        }
        initListeners(appContext);
        if (1 == handlers.size()) {
            startListening();
        }
    }

    protected CallStateHandler[] getHandlers() {
        CallStateHandler[] bufferHandlers = null;
        synchronized (this) {
            // Returns a copy, or null when empty, so dispatch iterates without holding the lock
            // and handlers may add or remove themselves during a callback.
            CallStateHandler[] handlerArray = handlers.isEmpty() ? null : handlers.toArray(new CallStateHandler[handlers
                    .size()]);
            if (handlerArray != null) {
                bufferHandlers = handlerArray;
            }
        }
        return bufferHandlers;
    }

    public boolean endCall2() {
        boolean isEndCall = false;
        try {
            // Uses the hidden ITelephony through reflection; any failure yields false.
            isEndCall = getITelephony().endCall();
        } catch (Exception e) {
        }
        return isEndCall;
    }

    private static class CallStateListener extends PhoneStateListener {
        /**
         * Held weakly so registration with TelephonyManager does not keep the hook alive; events
         * that arrive after the hook is collected are ignored.
         */
        private final WeakReference<IncomingCallHook> outerRef;

        public CallStateListener(IncomingCallHook hook) {
            outerRef = new WeakReference<>(hook);
        }

        public CallStateListener(IncomingCallHook hook, int subId) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    // Sets the non-public subscription field on API 19 and up. If neither field
                    // name exists, the null field makes set throw and only a warning is logged, so
                    // the listener keeps its own subscription value.
                    getSubIdField().set(this, subId);
                } catch (Exception e) {
                   LogFacade.warn("IncomingCallHook", "Doesn't support phone state listener for multi-SIM yet");
                }
            }
            outerRef = new WeakReference<>(hook);
        }

        private Field getSubIdField() {
            Field field = null;
            try {
                field = PhoneStateListener.class.getDeclaredField("mSubId");
                field.setAccessible(true);
            } catch (NoSuchFieldException e) {}
            if (field == null) {
                try {
                    field = PhoneStateListener.class.getDeclaredField("mSubscription");
                    field.setAccessible(true);
                } catch (NoSuchFieldException e) {}
            }
            return field;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            IncomingCallHook outer = outerRef.get();
            if (outer != null) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        outer.dispatchIdle(incomingNumber);
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        outer.dispatchOffhook(incomingNumber);
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        outer.onRinging(incomingNumber);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void finalize() throws Throwable {
        // Unregisters listeners and stops the monitor if handlers remain when the hook is
        // collected.
        stopListening();
        super.finalize();
    }

    protected ITelephony getITelephony() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Throws to the caller when the hidden method is absent or fails; endCall2 turns that into
        // false.
        Method createMethod = telephonyManager.getClass().getDeclaredMethod("getITelephony");
        createMethod.setAccessible(true);
        return ITelephony.class.cast(createMethod.invoke(telephonyManager));
    }

    void silenceRing() {
        synchronized (this) {
            if (silentRingEnabled) {
                try {
                    savedVibrate = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
                    audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
                    savedRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    // A volume of 7 is saved and lowered to 1; volumes 0 and 1 are left as they
                    // are. ringerSilenced is set only after every change has succeeded.
                    if (savedRingVolume > 1) {
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
                    }
                    ringerSilenced = true;
                    if (LogFacade.isLoggable("IncomingCallHook", Log.DEBUG)) {
                        LogFacade.debug("IncomingCallHook", "slient ring: mVibrate = " + savedVibrate + " mRingVolume = "
                                + savedRingVolume);
                    }
                } catch (Exception e) {
                    LogFacade.verbose("IncomingCallHook", "slientRing()", e);
                }
            }
        }
    }

    void resumeRing2() {
        synchronized (this) {
            if (ringerSilenced) {
                try {
                    // Restores only the case silenceRing lowered; the flag is cleared before the
                    // vibrate setting, so a repeat call does nothing.
                    if (savedRingVolume > 1) {
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, savedRingVolume, 0);
                    }
                    ringerSilenced = false;
                    audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, savedVibrate);
                    if (LogFacade.isLoggable("IncomingCallHook", Log.DEBUG)) {
                        LogFacade.debug("IncomingCallHook", "slient ring: mVibrate = " + savedVibrate + " mRingVolume = "
                                + savedRingVolume);

                    }
                } catch (Exception e) {
                    LogFacade.verbose("IncomingCallHook", "resumeRing()", e);
                }
            }
        }
    }
}
