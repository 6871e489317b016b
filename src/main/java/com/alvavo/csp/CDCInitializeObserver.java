/*
 * Keeps one shared Observable that other components can watch to learn when a CDC Initialize
 * attempt has finished. The instance is created lazily on first request and reused after that.
 */
package com.alvavo.csp;

import android.content.Context;

import com.intel.android.logging.LogFacade;

import java.util.Observable;

public class CDCInitializeObserver extends Observable {

    private static final String TAG = "CDCInitializeObserver";
    private static CDCInitializeObserver sInstance = null;
    
    private CDCInitializeObserver(Context ctx) {
    }
    
    /**
     * Synchronized so that two threads asking at the same time cannot create two instances. The
     * context is passed to the constructor, which does not store it.
     */
    public synchronized static CDCInitializeObserver getInstance(Context ctx) {
    	if(sInstance == null) {
    		sInstance = new CDCInitializeObserver(ctx);
    	}
    	
    	return sInstance;
    }
    
    public void asyncNotifyObservers() {
    	// java.util.Observable only delivers notifications after setChanged, so without this call
    	// observers would never be told.
    	this.setChanged();
    	this.notifyObservers();
    	LogFacade.debug(CDCInitializeObserver.TAG, "Notified observers.");
    }
}
