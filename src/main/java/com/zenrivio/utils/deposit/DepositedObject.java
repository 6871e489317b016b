package com.zenrivio.utils.deposit;

import com.intel.android.logging.LeakTracer;
import com.zenrivio.utils.listener.RefCounted;

/**
 * Base class for objects that can be stored in the registry and looked up by handle.
 */
public class DepositedObject implements RefCounted {

	/**
	 * Zero until deposited; withdraw leaves the old value in place.
	 */
	private int handle;

	/**
	 * Constructor.
	 */
	public DepositedObject() {
		LeakTracer.track(this, "DepositedObject");
	}

    /**
     * Returns the object associated with the specified handle.
     * @param handle Handle to the object.
     * @return Object associated with the handle.
     */
    public static DepositedObject fromHandle(int handle) {
        // Null for a handle that was never deposited or has been withdrawn.
        return DepositRegistry.get(handle);
    }

	/**
	 * Called by the registry when this object is removed from the store.
	 */
	@Override
	public void release() {
	}

	/**
	 * Called by the registry when this object is added to the store.
	 */
	@Override
	public void acquire() {
	}

	/**
	 * Sets the handle associated with this object.
	 * Note this is called by the registry.
	 * @param handle Handle to associate with this object.
	 */
	protected void setHandle(int handle) {
		this.handle = handle;
	}

	/**
	 * Gives up ownership of this object and stores it in the registry.
	 */
	public void deposit() {
		// Each deposit assigns a fresh handle. Depositing twice leaves the object under two
		// handles, and withdraw removes only the latest.
		DepositRegistry.put(this);
	}

	/**
	 * Gets back ownership from the registry and removes it from the registry.
	 */
	public void withdraw() {
		DepositRegistry.remove(handle);
	}

	/**
	 * Gets the handle associated with this object.
	 * @return Handle associated with this object.
	 */
	public int getHandle() {
		return handle;
	}
}
