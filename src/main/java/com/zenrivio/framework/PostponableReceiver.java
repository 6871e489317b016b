/*
 * Subclasses implement handleReceive. onReceive is final, so every intent first passes through
 * EventPostponer. If postponeIfNeeded takes the intent, nothing more happens now; otherwise an
 * intent marked as postponed is unwrapped with restoreIntent before it is handed on.
 */
package com.zenrivio.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.intel.android.logging.LeakTracer;
import com.intel.android.logging.LogFacade;

/**
 * The base class of BroadcastReceiver, that provides the ability to postpone
 * intents delivery.
 */
public abstract class PostponableReceiver extends BroadcastReceiver {
    /**
     * Creates a new PostponableReceiver instance
     */
    public PostponableReceiver() {
        // Registers each instance with LeakTracer under this tag.
        LeakTracer.track(this, "PostponalbeReceiver");
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!EventPostponer.postponeIfNeeded(context, this, intent)) {
            try {
                if (EventPostponer.isPostponed(intent)) {
                    intent = EventPostponer.restoreIntent(intent);

                    if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                        LogFacade.debug(TAG, "Received postponed intent: " + (intent != null ? intent.toUri(0) : intent));
                    }
                }
            } catch (Exception e) {
                // A failure while restoring is only logged, and handleReceive still runs with
                // whatever intent the variable holds at that point.
                LogFacade.info(TAG, "onReceive()", e);
            }

            handleReceive(context, intent);
        }
    }

    /**
     * Processes an intent object
     * 
     * @param context
     * @param intent
     */
    abstract protected void handleReceive(Context context, Intent intent);

    static final String TAG = "PostponalbeReceiver";
}
