/*
 * Acquires one RefCounted when built and releases it on release or finalization; clearing the
 * reference makes repeat releases do nothing and makes get return null.
 */
package com.zenrivio.utils.listener;

public final class RefHolder<T extends RefCounted> {
	private T ref;
	
	public RefHolder(T ref) {
		this.ref = ref;
		if (ref != null)
			ref.acquire();
	}
	
	public void release() {
		if (ref != null) {
			ref.release();
			ref = null;
		}
	}
	
	public T get() {
		return ref;
	}
	
	@Override
	public void finalize() throws Throwable {
		release();
		super.finalize();
	}
}
