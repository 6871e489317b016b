package com.zenrivio.capability.filesystemsecurity;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.logging.LogFacade;
import com.zenrivio.capability.Capability;

import java.util.Collection;

/**
 * Default file change monitor capability strategy class.
 *
 */
public class DefaultFileChangeMonitorCapabilityStrategy implements
		FileChangeMonitorStrategy{
	
	/**
	 * @brief constructor
	 */
	public DefaultFileChangeMonitorCapabilityStrategy(){
		
	}
	
	/**
	 * @brief constructor
	 * @param context context
	 * @param attrs attrs
	 */
	public DefaultFileChangeMonitorCapabilityStrategy(final Context context, final AttributeSet attrs){

	}
	
	/**
	 * @brief add watch directory and file
	 * @param decapabilities decapabilities
	 * @param path path
	 * @param observer observer
	 */
	@Override
	public void addWatch(Collection<Capability> decapabilities, String path, 
			FileChangeMonitor.FileChangeObserver observer){
		// A null or empty collection makes this a no-op.
		if(decapabilities == null || decapabilities.size() == 0)
			return;
			
		// Only the first usable FileChangeMonitor gets the watch. The break stops later monitors
		// from being asked.
		for(Capability decapability : decapabilities) {
			if( !(decapability instanceof FileChangeMonitor) || !decapability.isUsable())
				continue;
			if (LogFacade.isLoggable("DefaultFileChangeMonitorCapabilityStrategy", Log.DEBUG)) 
				LogFacade.debug("DefaultFileChangeMonitorCapabilityStrategy", "addWatch:" + path + " with observer: " + observer);

			((FileChangeMonitor) decapability).addWatch(path, observer);
			break;
		}
	}
	
	/**
	 * @brief checking whether is usable
	 * @param decapabilities decapabilities
	 * @return true or false
	 */
	@Override
	public boolean isUsable(Collection<Capability> decapabilities){
		boolean isUsable = false;
		if(decapabilities == null || decapabilities.size() == 0)
			return isUsable;
			
		for(Capability decapability : decapabilities) {
			// Once any usable FileChangeMonitor is seen, the flag stays true. Later entries never
			// reset it, so order does not matter.
			isUsable = (decapability instanceof FileChangeMonitor && decapability.isUsable()) ? true : isUsable;
		}
		return isUsable;
	}

	/**
	 * @brief remove all watches
	 * @param decapabilities decapabilities
	 */
	@Override
	public void removeAllWatches(Collection<Capability> decapabilities){
		if(decapabilities == null || decapabilities.size() == 0)
			return;
			
		// Like addWatch, this acts only on the first usable monitor, so both reach the same one as
		// long as usability does not change between calls.
		for(Capability decapability : decapabilities) {
			if( !(decapability instanceof FileChangeMonitor) || !decapability.isUsable())
				continue;
			LogFacade.debug("DefaultFileChangeMonitorCapabilityStrategy", "removeAllWatch:");
			((FileChangeMonitor) decapability).removeAllWatches();
			break;
		}
	}

}
