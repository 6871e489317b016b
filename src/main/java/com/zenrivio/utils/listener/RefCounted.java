/*
 * Contract for shared objects: acquire adds one reference, release drops one.
 */
package com.zenrivio.utils.listener;

public interface RefCounted {
	public void acquire();
    public void release();
}
