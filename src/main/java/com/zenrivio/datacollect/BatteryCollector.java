package com.zenrivio.datacollect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;

/**
 * Broadcast Receiver to get periodic battery changes informmation.
 */
public class BatteryCollector extends CollectorBase {

	/**
	 * Default step in percent. Only battery levels that are multiples of this value are reported.
	 */
	private int threshold = 3;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Forward the battery change to the listeners
			if (intent != null) {
				// Only ACTION_BATTERY_CHANGED is forwarded. The whole intent goes under
				// "battery_intent", the key that shouldNotify and SystemSnapshotCollector both
				// read.
				String action = intent.getAction();
				if (!TextUtils.isEmpty(action)) {
					if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
							Bundle data = new Bundle();
							data.putParcelable("battery_intent", intent);
							notifyListeners(data);
					}
				}
			}
		}
	};

	/**
	 * Creates the battery collector.
	 */
	public BatteryCollector(Context context) {
		super(context);
	}

	/**
	 * Determines the battery level and saves it in the storage, if the current
	 * battery level different from the previous value.
	 * 
	 * @param level
	 *            Current battery level.
	 * @return True, if the battery level updated, false otherwise.
	 */
	private boolean updateBatteryLevel(int level) {
		// Store the battery level
		Storage configStore = (Storage) new StorageManagerDelegate(context).getStorage("ba.cloud.collect");

		boolean isChanged = false;

		// The stored default is -1, so the first reading always counts as a change.
		if (level != configStore.getInt("battery_level", -1)) {
			isChanged = true;
			configStore.edit().putInt("battery_level", level).commit();
		}

		return isChanged;
	}

	@Override
	public void onStart() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

		if (context != null)
			context.registerReceiver(receiver, filter);
	}

	@Override
	public void onStop() {
		if (context != null) {
			// unregisterReceiver throws if the receiver is not registered, so this must follow
			// onStart.
			context.unregisterReceiver(receiver);
		}
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	@Override
	public boolean shouldNotify(Bundle data) {
		boolean shouldCollect = false;
		if (data != null) {
			Intent batteryIntent = (Intent) data.getParcelable("battery_intent");
			if (batteryIntent != null) {
				int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				int batteryLevel = (level * 100) / scale;

				// The modulo check comes first, so the stored level changes only at multiples.
				// With threshold 3, 90 notifies once; 91 and repeated broadcasts at 90 do not. The
				// threshold must not be 0.
				shouldCollect = ((batteryLevel % threshold) == 0 && updateBatteryLevel(batteryLevel));
			}
		}

		return shouldCollect;
	}
}
