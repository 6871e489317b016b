/*
 * Composite device control capability built by the inflater. addChild collects
 * DeviceControlCapability children in arrival order and may replace the strategy. Every interface
 * method passes that child list to the current strategy, which decides whether one child or all of
 * them are used. With the default strategy, the order in which children are added decides which
 * child answers.
 */
package com.zenrivio.capability.devicecontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;

import com.intel.android.inflate.Inflater;
import com.intel.android.logging.LogFacade;
import com.zenrivio.capability.Capability;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DeviceControlCapabilityImpl implements Inflater.Callback<Object>, DeviceControlCapability {
	private static final String TAG = "DeviceControlCapabilityImpl";

	/**
	 * Shared by all calls; children added after a listener was set do not receive that listener.
	 */
	private final List<Capability> capabilities = new LinkedList<Capability>();
	/**
	 * Picks the first active child for most calls until addChild receives another strategy; the
	 * last one added wins.
	 */
	private DeviceControlStrategy strategy = new DefaultDeviceControlStrategy();

	public DeviceControlCapabilityImpl(Context context) {
		super();
	}

	public DeviceControlCapabilityImpl(Context context, AttributeSet attributeSet) {
		super();
	}

	@Override
	public void onInflateFinished() {

	}

	@Override
	public SparseIntArray getValues(String category) {
		return (strategy != null) ? strategy.getValues(capabilities, category) : null;
	}

	@Override
	public void setValue(int id, String value) {
		if (strategy != null) {
			strategy.setValue(capabilities, id, value);
		}
	}

	@Override
	public void setFlag(int id, boolean flag) {
		if (strategy != null) {
			strategy.setFlag(capabilities, id, flag);
		}
	}

	@Override
	public void setListener(DeviceControlCapability.ValueChangeListener callback) {
		if (strategy != null) {
			strategy.setListener(capabilities, callback);
		}
	}

	@Override
	public boolean isActive() {
		// Active as soon as the strategy finds an active child; with either shown strategy and no
		// children, it reports false.
		return (strategy != null) ? strategy.isActive(capabilities) : false;
	}

	@Override
	public boolean isEnabled(int id) {
		return (strategy != null) ? strategy.isEnabled(capabilities, id) : false;
	}

	@Override
	public String getName() {
		return "mfe:DeviceControlCapability";
	}

	@Override
	public void clearValue(int id, String value) {
		if (strategy != null) {
			strategy.clearValue(capabilities, id, value);
		}
	}

	@Override
	public List<Integer> getIds() {
		return (strategy != null) ? strategy.getIds(capabilities) : null;
	}

	@Override
	public Map<String, SparseIntArray> getValueMap() {
		return (strategy != null) ? strategy.getValueMap(capabilities) : null;
	}

	@Override
	public void reset() {
		if (strategy != null) {
			strategy.reset(capabilities);
		}
	}

	@Override
	public void commit() {
		if (strategy != null) {
			strategy.commit(capabilities);
		}
	}

	@Override
	public void addChild(Object item) {
		if (item instanceof DeviceControlCapability) {
			// A child that is also a strategy is only added as a child, since this check comes
			// first.
			capabilities.add((Capability) item);
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "addItem() " + item.getClass().getName());
			}
		} else if (item instanceof DeviceControlStrategy) {
			strategy = (DeviceControlStrategy) item;
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "addItem() " + item.getClass().getName());
			}
		} else {
			if (LogFacade.isLoggable(TAG, Log.WARN)) {
				LogFacade.warn(TAG, "addItem() doens't support " + item.getClass().getName());
			}
		}
	}
}
