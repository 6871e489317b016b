/*
 * Once the service manager reports ready, flushes the events that EventPostponer held back, then
 * unregisters itself so the flush runs once for each registration.
 */
package com.zenrivio.framework;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.service.ServiceManager;

/**
 * Flush all postponed events on Services initialization.
 */
public final class EventFlusher implements ServiceManager.Listener {
    private final Context appContext;

    public EventFlusher(Context context) {
        this(context, null);
    }

    public EventFlusher(Context context, AttributeSet attrs) {
        appContext = context.getApplicationContext();
    }

    @Override
    public void onReady() {
        EventPostponer.flush(appContext);

        ServiceManager.getInstance(appContext).removeListener(this);
    }
}
