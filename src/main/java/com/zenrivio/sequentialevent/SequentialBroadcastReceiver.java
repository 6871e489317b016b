package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver that takes part in sequential broadcasts. Delivered by SequentialReceiverManagerImpl
 * through onSequentialReceive; when the system delivers an intent to it (as the "port" component
 * of a subscription) it hands the intent to the sequential dispatcher under its own class name.
 */
public abstract class SequentialBroadcastReceiver extends BroadcastReceiver {

    /**
     * The broadcast being delivered to one receiver.
     */
    public interface BroadcastSession {

        public Intent getIntent();

        /**
         * Receivers of lower priority do not get this broadcast.
         */
        public void abortBroadcast();

        /**
         * Called during onSequentialReceive: the receiver goes on asynchronously and the next
         * receivers wait until it calls resumeBroadcast().
         */
        public void holdBroadcast();

        /**
         * Ends a hold; delivery goes on with the next receiver.
         */
        public void resumeBroadcast();
    }

    public abstract void onSequentialReceive(Context context, BroadcastSession session);

    @Override
    public void onReceive(Context context, Intent intent) {
        new SequentialReceiverManagerDelegate(context).dispatch(this, intent);
    }
}
