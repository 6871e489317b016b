/*
 * Base for services that keeps the application context and an initialized flag set by initialize3;
 * onLowMemory and reset do nothing.
 */
package com.intel.android.service;

import android.content.Context;
import android.util.Log;

import com.intel.android.logging.LogFacade;

public abstract class BaseService implements Service2
{
	private boolean initialized = false;
	private final Context context;

	public BaseService(Context context) {
		this.context = context.getApplicationContext();
	}
	
	@Override
	public void onLowMemory() {
		// NOTHING TO DO
	}
	
	protected final Context getContext() {
		return context;
	}

	/**
	 * Logs a stack trace, at info level, when called before initialize3, and returns the flag
	 * either way.
	 */
	protected final boolean checkInitialized() {
		if((!this.initialized) && LogFacade.isLoggable("GenericDelegable", Log.WARN)) {
			LogFacade.info("GenericDelegable", "initializationCheck()", new Exception(this.getName2() + " hasn't been initialized yet!"));
		}
		return this.initialized;
	}

	@Override
	public void initialize3() {
		this.initialized = true;
	}

	@Override
	public void reset() {
		// NOTHING TO DO
	}
}
