/*
 * Strategy contract through which the composite device control capability runs each call over its
 * children; every method mirrors a DeviceControlCapability method, with the child collection added
 * as the first parameter.
 */
package com.zenrivio.capability.devicecontrol;

import android.util.SparseIntArray;

import com.zenrivio.capability.Capability;
import com.zenrivio.capability.CapabilityStrategy;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The default strategy answers from the first active child, and the consolidating one merges all
 * children.
 */
public interface DeviceControlStrategy extends CapabilityStrategy {
	SparseIntArray getValues(Collection<Capability> items, String category);
	void setValue(Collection<Capability> items, int id, String value);
	void setFlag(Collection<Capability> items, int id, boolean flag);
	void setListener(Collection<Capability> items, DeviceControlCapability.ValueChangeListener callback);
	boolean isEnabled(Collection<Capability> items, int id);
	void clearValue(Collection<Capability> items, int id, String value);
	List<Integer> getIds(Collection<Capability> items);
	Map<String, SparseIntArray> getValueMap(Collection<Capability> items);
	void reset(Collection<Capability> items);
	void commit(Collection<Capability> items);
}
