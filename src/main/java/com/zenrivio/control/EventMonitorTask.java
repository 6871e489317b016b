/*
 * Runnable that calls ScanControl.registerListener and ignores any exception it throws.
 */
package com.zenrivio.control;

/**
 * The control field must be set before run; otherwise the call throws and the exception is
 * ignored.
 */
class EventMonitorTask implements Runnable {
	ScanControl control = null;
	
	public void run() {
		try {
			control.registerListener();
		} catch (Exception e) {
		}
	}	
}
