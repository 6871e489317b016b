/*
 * Contract for a device control source: settings addressed by int id, value arrays grouped by
 * category name, per-id flags, a change listener, and reset and commit calls.
 */
package com.zenrivio.capability.devicecontrol;

import android.util.SparseIntArray;

import com.zenrivio.capability.Capability;

import java.util.List;
import java.util.Map;

public interface DeviceControlCapability extends Capability {
	public interface ValueChangeListener {
		void onValueChanged(int id, String value);
	}

	SparseIntArray getValues(String category);
	void setValue(int id, String value);
	void setFlag(int id, boolean flag);
	void setListener(ValueChangeListener callback);
	boolean isEnabled(int id);
	void clearValue(int id, String value);
	List<Integer> getIds();
	Map<String, SparseIntArray> getValueMap();
	void reset();
	void commit();
}
