/*
 * Callbacks for charging and discharging samples, each with time and level, plus a tick.
 */
package com.zenrivio.remaintimelib.listener;

public interface TimeListener {
	void onChargingSample(long time, int level);

	void onDischargeSample(long time, int level);

	void onTick();
}
