/*
 * Presents NetworkScheduler syncing as an Integer state, 1 when enabled and 0 otherwise, and
 * starts or stops syncing in setState. canSetTo and setStateIfOptimizable accept only the move
 * from 0 to 1.
 */
package com.zenrivio.batteryadvisor.switches;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.zenrivio.batteryadvisor.networkschedule.NetworkScheduler;

import java.io.IOException;

public class SmartDataSetting extends Setting {

	private Context context;

	public SmartDataSetting(Context context, String name) {
		super(name);
		this.context = context.getApplicationContext();
	}
	
	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public boolean canSetTo(final Object state) {
		// Casts the target directly, so a non-Integer throws ClassCastException here rather than
		// the exception checkState would raise.
		return (((Integer) getState()).intValue() == 0) && ((Integer) state).intValue() == 1;
	}

	@Override
	public Object getState() {
		return NetworkScheduler.getInstance(context).isEnabled() ? 1 : 0;
	}

	@Override
	public synchronized Object setState(final Object state) throws IOException {
		checkState(state);
		final Object oldState = getState();
		// Only the low 16 bits count: 1 and 65537 start syncing, while 0 or 2 stop it.
		if(((Integer)state & 0xffff) == 1) {
			LogFacade.debug("SmartData", "----badebug----setState startSyncData");
			NetworkScheduler.getInstance(context).startSyncData();
		} else {
			NetworkScheduler.getInstance(context).stopSyncData();
		}
		
		return oldState;
	}

	@Override
	public synchronized Object setStateIfOptimizable(Object target) throws IOException {
		// Stays null unless the move is from 0 to 1, so in that case callers get null instead of a
		// previous state.
		Object state = null;
		if((((Integer) getState()).intValue() == 0) && 
				((Integer)target).intValue() == 1) {
			LogFacade.debug("SmartData", "----badebug----isOptimizable state=" 
		+ target +",getState()=" + getState());
			state = setState(target);
		}
		
		return state;
	}
	
	protected void checkState(final Object state) throws IOException {
		// isSupported always returns true here, so only the type check can fail.
		if (!isSupported()) {
			throw new IOException("The wifi is not supported!");
		}

		if (!(state instanceof Integer)) {
			throw new IllegalArgumentException(
					"Please use Integer to set Wifi state!");
		}
	}
}
