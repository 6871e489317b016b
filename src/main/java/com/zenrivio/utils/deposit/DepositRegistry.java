package com.zenrivio.utils.deposit;

import java.util.Date;
import java.util.HashMap;

/**
 * Registry for DepositedObjects.
 */
class DepositRegistry {

	/**
	 * Seeded from the clock in ms, cut to int, so handles differ between process starts;
	 * increments wrap on overflow.
	 */
	private static int nextHandle = (int) (new Date().getTime());
	
	/**
	 * Holds strong references; objects stay reachable until removed.
	 */
	private static final HashMap<Integer, DepositedObject> objects = new HashMap<Integer, DepositedObject>();
	
	/**
	 * Returns the object associated with the specified handle.
	 * @param handle Handle to the object.
	 * @return Object associated with the handle.
	 */
	public static synchronized DepositedObject get(int handle) {
		return objects.get(Integer.valueOf(handle));
	}
	
	/**
	 * Adds an object to the store.
	 * @param object Object to add to the store.
	 */
	public static synchronized void put(DepositedObject object) {
		// The handle is set before the store, and acquire runs after it, all under the registry
		// lock.
		object.setHandle(nextHandle++);
		objects.put(Integer.valueOf(object.getHandle()), object);
		object.acquire();
	}
	
	/**
	 * Removes an object from the store.
	 * @param handle Handle to the object to remove from the store.
	 */
	public static synchronized void remove(int handle) {
		// An unknown handle is ignored; release runs after removal, still under the lock.
		DepositedObject object = objects.remove(Integer.valueOf(handle));
		if (object != null) {
			object.release();
		}
	}
}
