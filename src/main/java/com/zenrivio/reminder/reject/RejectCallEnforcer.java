/*
 * Decides whether an incoming call should be handled and runs the configured call actions for it.
 * Every CallFilter must match the number for handling to start; the CallActions then run in order
 * on a background executor until one returns false. Filters and actions are added under locks on
 * their lists, and each pass iterates over a copy, so adding does not disturb a check in progress.
 */
package com.zenrivio.reminder.reject;

import android.content.Context;
import android.util.Log;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.logging.LogFacade;

import java.util.ArrayList;
import java.util.Iterator;

class RejectCallEnforcer {
	private ArrayList<CallFilter> conditions = new ArrayList();
	private ArrayList<CallAction> actions = new ArrayList();

	public RejectCallEnforcer(Context context) {
	}

	/**
	 * This form registers the given filter plus a RejectCallAction, so a matching call goes
	 * straight to that action.
	 */
	public RejectCallEnforcer(Context context, CallFilter condition) {
		this(context);
		this.addCondition(condition);
		this.addAction(new RejectCallAction(context));
	}

	/**
	 * Returns true only when every filter matches; with no filters registered it returns true.
	 */
	private boolean shouldHandle(String phoneNumber) {
		boolean result = false;
		ArrayList conditionList;
		// The copy is made under the lock and iterated outside it, so filter calls never run while
		// the lock is held.
		synchronized (this.conditions) {
			conditionList = new ArrayList(this.conditions);
		}

		Iterator condition = conditionList.iterator();
		while (condition.hasNext()) {
			CallFilter filter = (CallFilter) condition.next();
			if (!filter.matches(phoneNumber)) {
				LogFacade.debug("RejectCallEnforcer", "shouldHandle() : false");
				return result;
			}
		}

		LogFacade.debug("RejectCallEnforcer", "shouldHandle() : true");
		result = true;
		return result;
	}

	/**
	 * Runs actions in the order they were added and stops at the first one whose perform returns
	 * false.
	 */
	private void invokeActions(String phoneNumber) {
		ArrayList actionList;
		synchronized (this.actions) {
			actionList = new ArrayList(this.actions);
		}

		Iterator iterator = actionList.iterator();
		while (iterator.hasNext()) {
			CallAction action = (CallAction) iterator.next();
			if (!action.perform(phoneNumber)) {
				LogFacade.debug("RejectCallEnforcer", "invokeActions() : break");
				return;
			}
		}

		LogFacade.debug("RejectCallEnforcer", "invokeActions() : finish");
	}

	public void addCondition(CallFilter condition) {
		synchronized (this.conditions) {
			// Duplicate filters, as judged by equals, are ignored; the same holds for actions in
			// addAction.
			if (!this.conditions.contains(condition)) {
				this.conditions.add(condition);
			}
		}
	}

	public void addAction(CallAction action) {
		synchronized (this.actions) {
			if (!this.actions.contains(action)) {
				this.actions.add(action);
			}
		}
	}

	public void handleIncomingCall(final String phoneNumber) {
		if (LogFacade.isLoggable("RejectCallEnforcer", Log.DEBUG)) {
			LogFacade.debug("RejectCallEnforcer", "handleIncomingCall() : " + phoneNumber);
		}

		// Filters run on the calling thread; only the actions are moved to the background
		// executor, so handleIncomingCall returns without waiting for them.
		if (this.shouldHandle(phoneNumber)) {
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					RejectCallEnforcer.this.invokeActions(phoneNumber);
				}
			});
		}

	}
}
