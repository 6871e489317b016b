package com.zenrivio.capability.filesystemsecurity;

import com.zenrivio.capability.Capability;
import com.zenrivio.capability.CapabilityStrategy;

import java.util.Collection;

/**
 * File change monitor capability strategy interface file.
 *
 */
public interface FileChangeMonitorStrategy extends CapabilityStrategy {
	/**
	 * @brief add watch directory and file
	 * @param decapabilities decapabilities
	 * @param path path
	 * @param observer observer
	 */
	public void addWatch(Collection<Capability> decapabilities, String path, 
			FileChangeMonitor.FileChangeObserver observer);
	/**
	 * @brief remove all watches
	 * @param decapabilities decapabilities
	 */
	public void removeAllWatches(Collection<Capability> decapabilities);
}
