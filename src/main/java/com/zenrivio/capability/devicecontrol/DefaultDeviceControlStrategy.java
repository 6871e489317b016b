/*
 * Device control strategy that routes nearly every call to the first active child only: reads
 * return that child's answer, even when null, and writes reach that child alone. isActive scans
 * all children, and commit is the other exception. Null or empty collections give null, false or
 * no action.
 */
package com.zenrivio.capability.devicecontrol;

import android.util.SparseIntArray;

import com.zenrivio.capability.Capability;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DefaultDeviceControlStrategy implements DeviceControlStrategy {
	/**
	 * Same test as in the consolidating strategy, an active DeviceControlCapability; it also
	 * guards the casts.
	 */
	private boolean isActive(Capability item) {
		boolean active = false;
		if (item instanceof DeviceControlCapability && item.isActive()) {
			active = true;
		}
		return active;
	}

	@Override
	public SparseIntArray getValues(Collection<Capability> items, String category) {
		if (items == null || items.size() == 0) {
			return null;
		}

		// The first active child's answer is returned even if it is null; later children are not
		// asked.
		SparseIntArray target = null;
		for (Capability item : items) {
			if (isActive(item)) {
				target = ((DeviceControlCapability) item).getValues(category);
				break;
			}
		}
		return target;
	}

	@Override
	public void setValue(Collection<Capability> items, int id, String value) {
		if (items == null || items.size() == 0) {
			return ;
		}

		for (Capability item : items) {
			// The id is not checked against getIds, so the first active child receives it whether
			// or not it lists that id.
			if (isActive(item)) {
				((DeviceControlCapability) item).setValue(id, value);
				break;
			}
		}
	}

	@Override
	public void setFlag(Collection<Capability> items, int id, boolean flag) {
		if (items == null || items.size() == 0) {
			return ;
		}

		for (Capability item : items) {
			if (isActive(item)) {
				((DeviceControlCapability) item).setFlag(id, flag);
				break;
			}
		}
	}

	@Override
	public void setListener(Collection<Capability> items, DeviceControlCapability.ValueChangeListener callback) {
		if (items == null || items.size() == 0) {
			return ;
		}

		for (Capability item : items) {
			if (isActive(item)) {
				((DeviceControlCapability) item).setListener(callback);
				// Only the first active child is given the callback.
				break;
			}
		}
	}

	@Override
	public boolean isActive(Collection<Capability> items) {
		boolean active = false;
		if (items == null || items.size() == 0) {
			return active;
		}

		// Active when any child is: inactive, active, inactive gives true at the second child.
		for (Capability item : items) {
			if (isActive(item)) {
				active = true;
				break;
			}
		}

		return active;
	}

	@Override
	public boolean isEnabled(Collection<Capability> items, int id) {
		boolean enabled = false;
		if (items == null || items.size() == 0) {
			return enabled;
		}

		for (Capability item : items) {
			// The first active child answers for every id; the result is false if no child is
			// active.
			if (isActive(item)) {
				enabled = ((DeviceControlCapability) item).isEnabled(id);
				break;
			}
		}
		return enabled;
	}

	@Override
	public void reset(Collection<Capability> items) {
		if (items == null || items.size() == 0) {
			return ;
		}

		for (Capability item : items) {
			if (isActive(item)) {
				((DeviceControlCapability) item).reset();
				// Only the first active child is reset.
				break;
			}
		}
	}

	@Override
	public void clearValue(Collection<Capability> items, int id, String value) {
		if (items == null || items.size() == 0) {
			return ;
		}

		for (Capability item : items) {
			if (isActive(item)) {
				((DeviceControlCapability) item).clearValue(id, value);
				break;
			}
		}
	}

	@Override
	public void commit(Collection<Capability> items) {
		if (items == null || items.size() == 0) {
			return ;
		}

		// Commits every active capability, not only the first one
		for (Capability item : items) {
			if (isActive(item)) {
				((DeviceControlCapability) item).commit();
			}
		}
	}

	@Override
	public List<Integer> getIds(Collection<Capability> items) {
		if (items == null || items.size() == 0) {
			return null;
		}

		List<Integer> target = null;
		for (Capability item : items) {
			if (isActive(item)) {
				// Returns the first active child's id list as is, without merging; with two
				// children [3] and [4] the result is [3].
				target = ((DeviceControlCapability) item).getIds();
				break;
			}
		}
		return target;
	}

	@Override
	public Map<String, SparseIntArray> getValueMap(Collection<Capability> items) {
		if (items == null || items.size() == 0) {
			return null;
		}

		Map<String, SparseIntArray> target_map = null;
		for (Capability item : items) {
			if (isActive(item)) {
				// Likewise, the first active child's map is returned unmerged, or null when no
				// child is active.
				target_map = ((DeviceControlCapability) item).getValueMap();
				break;
			}
		}
		return target_map;
	}
}
