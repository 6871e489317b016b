package com.zenrivio.capability.filesystemsecurity;

import com.zenrivio.capability.Capability;

/**
 * File change monitor capability interface.
 * 
 * This capability should watch the specific file or directory and notify the clients when there comes any changes in the watching file.
 * 
 *
 */
public interface FileChangeMonitor extends Capability{
	/**
	 * Observer interface for watching file system activity.
	 */
	public interface FileChangeObserver{
		/**
		 * Notify FILE_CREATED event.
		 * @param name filename
		 */
		public void onCreated(String name);
		
		/**
		 * Notify FILE_MODIFIED event.
		 * @param name filename
		 */
		public void onModified(String name);
		
		/**
		 * Notify FILE_DELETED event.
		 * @param name filename
		 */
		public void onDeleted(String name);
	}
	
	/**
	 * add a file watcher.
	 * 
	 * @param path directory or file to add
	 * @param observer file reference observer instance
	 */
	public void addWatch(final String path, FileChangeObserver observer);
	
	/**
	 * remove all watches.
	 */
	public void removeAllWatches();
	
}
