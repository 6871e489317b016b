/*
 * Process-wide singleton that passes extend-time events to listeners added from any thread.
 * notifyExtendTime sends each event to every listener registered when it takes its snapshot.
 */
package com.zenrivio.appdata;

import com.intel.android.logging.LogFacade;

import java.util.ArrayList;
import java.util.List;

public class AppDataServer {
	/**
	 * Volatile so that threads skipping the synchronized block in getInstance still see a fully
	 * constructed instance.
	 */
	private static volatile AppDataServer instance = null;
	private static String TAG = "HogAppDataServer";
	
	public static AppDataServer getInstance(){
		if(null == instance){
			synchronized (AppDataServer.class){
				if(null == instance){
					instance = new AppDataServer();
				}
			}
		}
		return instance;
	}
	
	public void notifyExtendTime(int extendTime, int size){
		if (LogFacade.isLoggable(TAG, 3)) {
			LogFacade.debug("updatehogApps", "extendTime=" + extendTime + ";size = " + size);
		}
		// Callbacks run on a snapshot copied under the lock, so a listener may add or remove
		// listeners during onExtendTime, and no lock is held while callbacks run.
		List<ExtendTimeListener> copy;
		synchronized(listeners){
			copy = new ArrayList<ExtendTimeListener>(listeners);	
		}
		
		for(ExtendTimeListener listener: copy){
			listener.onExtendTime(extendTime, size);
		}	
	}
	
	private List<ExtendTimeListener> listeners = new ArrayList<ExtendTimeListener>();  
	   
    public void addListener(ExtendTimeListener listener) {   
    	synchronized(listeners){
    		listeners.add(listener);   
    	}
    }   
    public void removeListener(ExtendTimeListener listener) {   
    	synchronized(listeners){
    		listeners.remove(listener);
    	}  
    }   
	
	private AppDataServer() {
	}

	public interface ExtendTimeListener {   
        public void onExtendTime(int extendTime, int size);   
    }   
}
