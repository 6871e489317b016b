/*
 * Joins the shared call monitor as a handler on construction and passes every event on to
 * lower-priority handlers. unregister removes the handler and releases its reference, after which
 * the holder is empty and the other methods would fail on a null hook, so unregister must be the
 * last call.
 */
package com.zenrivio.utils.phone.telephony;

import android.content.Context;

import com.zenrivio.utils.listener.RefHolder;

/**
 * Call state handler whose priority is the subscription id.
 */
public class SimCallHandler implements IncomingCallHook.CallStateHandler {
    private final RefHolder<IncomingCallHook> monitorRef;

    private final int subId;

    public SimCallHandler(Context context) {
        // Id 0 sorts behind handlers with positive ids.
        this(context, 0);
    }

    public SimCallHandler(Context context, int subId) {
        this.subId = subId;
        monitorRef = IncomingCallHook.getInstance(context);
        monitorRef.get().addHandler(this);
    }

    @Override
    public int getPriority() {
        return subId;
    }

    public void setSilentRing(boolean silent) {
        monitorRef.get().setSilentRing(silent);
    }

    @Override
    public boolean onRinging(String number) {
        return true;
    }

    public void unregister() {
        monitorRef.get().removeHandler(this);
        // Must follow removeHandler, since release empties the holder through which removeHandler
        // is reached.
        monitorRef.release();
    }

    @Override
    public boolean onOffhook(String number) {
        return true;
    }

    public boolean endCall3() {
        boolean isEndCall = false;
        isEndCall = monitorRef.get().endCall2();
        return isEndCall;
    }

    @Override
    public boolean onIdle(String number) {
        return true;
    }
}
