package com.zenrivio.command;

/**
 * Receives the result (0 SIM offline, 1 otherwise) and progress of a CheckPhoneStateTask.
 */
public interface CheckPhoneStateListener {

    public void onResult(Long result);

    public void onProgress(Integer progress);
}
