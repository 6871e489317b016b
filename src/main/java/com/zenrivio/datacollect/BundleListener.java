package com.zenrivio.datacollect;

import android.os.Bundle;

/**
 * Callback interface to get periodic battery updates and use system snapshot.
 */
public interface BundleListener {

	/**
	 * Callback method that is invoked when new battery changes are detected.
	 * 
	 * @param data
	 *            Battery details along with configuration status, if any.
	 */
	public void onDataCollected(Bundle data);

}
