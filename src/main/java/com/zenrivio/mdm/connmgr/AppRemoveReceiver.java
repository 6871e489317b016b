/*
 * Turns package-removal broadcasts into callbacks. onReceive hands each non-null intent to
 * BackgroundExecutor, and the background task passes the removed package's name to every
 * registered RemovalListener. Listeners are added and removed under one lock, and notifyListeners
 * copies the list under that same lock before calling out, so a listener may register or
 * unregister during a callback without disturbing the loop.
 */
package com.zenrivio.mdm.connmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.intel.android.concurrent.BackgroundExecutor;

import java.util.LinkedList;
import java.util.List;

public class AppRemoveReceiver extends BroadcastReceiver {

	interface RemovalListener{
		public void onAppRemoved(String packageName);
	}
	
	protected List<RemovalListener> listeners = new LinkedList<AppRemoveReceiver.RemovalListener>();
	protected Object lock = new Object();
	
	protected void notifyListeners(Intent intent){
		List<RemovalListener> theListeners = null;
		synchronized (lock) {
			theListeners = new LinkedList<RemovalListener>(this.listeners);
		}
		for (RemovalListener l : theListeners) {
			l.onAppRemoved(extractPackageName(intent));
		}
	}
	
	public void addListener(final RemovalListener listener){
		synchronized (lock) {
			// A listener that is already present is not added a second time, so each listener is
			// called at most once per broadcast.
			if(!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public String extractPackageName(Intent intent) {
		String uri = intent.getDataString();
		// For example, "package:com.example.app" yields "com.example.app", and a data string
		// without the prefix is returned unchanged.
		if(uri.startsWith("package:"))
			uri = uri.substring("package:".length());
		return uri;
	}
	
	public void removeListener(final RemovalListener listener){
		synchronized (lock) {
			listeners.remove(listener);
		}
	}
	
	@Override
	public void onReceive(Context context, final Intent intent) {
		if (intent != null) {
			// Handle intent in another thread asynchronously
			BackgroundExecutor.execute(new Runnable() {

				@Override
				public void run() {
					notifyListeners(intent);
				}
			}, 1);
		}
	}
	
}
