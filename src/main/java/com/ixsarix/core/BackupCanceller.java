package com.ixsarix.core;

/**
 * A cancellation flag shared between a long-running operation (network transfer, backup) and
 * whoever may stop it. Once cancelled it stays cancelled.
 */
public class BackupCanceller {
	private volatile boolean cancelled = false;

	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		cancelled = true;
	}
}
