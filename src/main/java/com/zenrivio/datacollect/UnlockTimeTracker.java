/*
 * Each screen unlock (ACTION_USER_PRESENT) calls notifyListeners, and shouldNotify accepts at most
 * one such event per window by keeping the last accepted time in the "ba.cloud.collect" storage
 * item. The receiver is registered in onStart and removed in onStop, and failures in either are
 * silently ignored.
 */
package com.zenrivio.datacollect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManagerDelegate;

public class UnlockTimeTracker extends CollectorBase {

	private static final String UNLOCK_TIME = "unlock_time";
	
	private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent != null) {
				String action = intent.getAction();
				if (!TextUtils.isEmpty(action)
						&& action.equals(Intent.ACTION_USER_PRESENT)) {
					notifyListeners(null);
				}
			}
		}
	};
	/**
	 * 2 × 60 × 60000 = 7,200,000 ms, a two-hour default.
	 */
	private long windowMillis = 2 * 60 * 60000; 

	public UnlockTimeTracker(Context context) {
		super(context);
	}

	@Override
	protected void onStart() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		try {
			context.registerReceiver(unlockReceiver, filter);
		} catch (Exception e) {
			
		}
	}

	/**
	 * Takes effect on the next shouldNotify call; the stored time is not reset.
	 */
	public void setWindowMillis(long windowMillis) {
		this.windowMillis = windowMillis;
	}

	@Override
	public boolean shouldNotify(Bundle b) {

		boolean ret = false;
		Storage storage = (Storage) new StorageManagerDelegate(context)
				.getItem("ba.cloud.collect");
		long prevUnlockTime = storage.getLong(UNLOCK_TIME, -1);
		long currentTime = System.currentTimeMillis();
		// -1 means no time stored yet. Example with the default window: last accepted at 1,000,000
		// ms, an unlock at 5,000,000 is refused and one at 8,300,000 is accepted. Refused unlocks
		// leave the stored time unchanged, so frequent unlocks cannot push the window forward.
		if (currentTime - prevUnlockTime > windowMillis || prevUnlockTime == -1) {
			ret = true;
			storage.edit().putLong(UNLOCK_TIME, currentTime).apply();
		}
		return ret;
	}

	@Override
	protected void onStop() {
		try {
			context.unregisterReceiver(unlockReceiver);
		} catch (Exception e) {
			
		}
	}
	
}
