/*
 * Device control strategy that merges its children instead of picking one. Reads combine every
 * active child: getValues and getValueMap merge the arrays, and getIds takes the union. Writes
 * keyed by an id go to the first active child whose getIds lists that id, while setListener, reset
 * and commit reach every active child. The merging reads return null rather than an empty result.
 */
package com.zenrivio.capability.devicecontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.zenrivio.capability.Capability;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConsolidateDeviceControlCapabilityStrategy implements DeviceControlStrategy {
	public ConsolidateDeviceControlCapabilityStrategy() {
		super();
	}

	public ConsolidateDeviceControlCapabilityStrategy(Context context,
			AttributeSet attributeSet) {
		super();
	}

	/**
	 * A child counts only if it is a DeviceControlCapability and reports itself active; this check
	 * also guards every cast below.
	 */
	private boolean isActive(Capability item) {
		boolean active = false;
		if (item instanceof DeviceControlCapability && item.isActive()) {
			active = true;
		}
		return active;
	}

	/**
	 * An id is supported when the child is active and its own getIds list contains it; the int is
	 * boxed for the lookup.
	 */
	private boolean supportsId(Capability item, int id) {
		boolean supports = false;
		if (isActive(item)) {
			final DeviceControlCapability capability = (DeviceControlCapability) item;
			List<Integer> list = capability.getIds();
			if (list.contains(id)) {
				supports = true;
			}
		}

		return supports;
	}

	@Override
	public SparseIntArray getValues(Collection<Capability> items, String category) {
		if (items == null || items.size() == 0) {
			return null;
		}

		// Children are merged in iteration order, and put replaces existing keys, so the later
		// child wins: A {1:5, 2:7} then B {2:9} gives {1:5, 2:9}.
		SparseIntArray target = new SparseIntArray();
		for (Capability item : items) {
			if (isActive(item)) {
				SparseIntArray values = ((DeviceControlCapability) item).getValues(category);
				if (values != null) {
					for (int i = 0; i < values.size(); i++) {
						int key = values.keyAt(i);
						target.put(key, values.get(key));
					}
				}
			}
		}

		// An empty merge returns null, so callers see the same result as for no children.
		return (target.size() == 0) ? null : target;
	}

	@Override
	public void setValue(Collection<Capability> items, int id, String value) {
		if (items == null || items.size() == 0) {
			return ;
		}

		for (Capability item : items) {
			// Stops at the first supporting child, so an id listed by two children is only set on
			// the earlier one; with no supporting child nothing happens.
			if (supportsId(item, id)) {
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
			if (supportsId(item, id)) {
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
			// Every active child gets the listener, so one callback may hear from several
			// children.
			if (isActive(item)) {
				((DeviceControlCapability) item).setListener(callback);
			}
		}
	}

	@Override
	public boolean isActive(Collection<Capability> items) {
		boolean active = false;
		if (items == null || items.size() == 0) {
			return active;
		}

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
			// The first child listing the id answers; if none does, the result stays false.
			if (supportsId(item, id)) {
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
			}
		}
	}

	@Override
	public void clearValue(Collection<Capability> items, int id, String value) {
		if (items == null || items.size() == 0) {
			return ;
		}

		for (Capability item : items) {
			if (supportsId(item, id)) {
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

		for (Capability item : items) {
			if (isActive(item)) {
				((DeviceControlCapability) item).commit();
			}
		}
	}

	@Override
	public List<Integer> getIds(Collection<Capability> items) {
		if(items == null || items.size() == 0) {
			return null;
		}

		// The union keeps first-seen order: A [3, 1] and B [1, 4] give [3, 1, 4].
		List<Integer> target_list = new LinkedList<Integer>();
		for (Capability item : items) {
			if (isActive(item)) {
				List<Integer> source_list = ((DeviceControlCapability) item).getIds();
				if (source_list != null) {
					for (int i = 0; i < source_list.size(); i++) {
						if (!target_list.contains(source_list.get(i))) {
							target_list.add(source_list.get(i));
						}
					}
				}
			}
		}
		return target_list.isEmpty() ? null : target_list;
	}

	@Override
	public Map<String, SparseIntArray> getValueMap(Collection<Capability> items) {
		if(items == null || items.size() == 0) {
			return null;
		}

		Map<String, SparseIntArray> target_map = new HashMap<String, SparseIntArray>();
		for (Capability item : items) {
			if (isActive(item)) {
				Map<String, SparseIntArray> source_map = ((DeviceControlCapability) item).getValueMap();
				if (source_map != null) {
					// The first non-null source map is copied whole; later maps are merged
					// category by category.
					if (target_map.isEmpty()) {
						target_map.putAll(source_map);
					} else {
						Set<String> list = source_map.keySet();
						Iterator<String> ite = list.iterator();
						while(ite.hasNext()) {
							String name = ite.next();
							if(target_map.containsKey(name)) {
								SparseIntArray target_val = target_map.get(name);
								SparseIntArray source_val = source_map.get(name);
								for(int i = 0; i < source_val.size(); i++) {
									int key = source_val.keyAt(i);
									// Unlike getValues, the earlier child wins here: a key already
									// present is kept, so A {x: {1:5}} then B {x: {1:9, 2:4}}
									// gives {x: {1:5, 2:4}}.
									if(target_val.indexOfKey(key) < 0) {
										target_val.put(key, source_val.get(key));
									}
								}
								target_map.put(name, target_val);
							} else {
								// A category seen for the first time is added with the child's
								// array for it.
								target_map.put(name, source_map.get(name));
							}
						}
					}
				}
			}
		}
		return target_map.isEmpty() ? null : target_map;
	}
}
