/*
 * Receives unregistration, message and registration events from the messaging service, each tagged
 * with a channel type string.
 */
package com.zenrivio.messaging;

import android.os.Bundle;

public interface MessageObserver {

	public abstract void onUnregistered(String type);

	public abstract void onMessage2(String type, Bundle data);

	public abstract void onRegistered(String type, String regId);
}
