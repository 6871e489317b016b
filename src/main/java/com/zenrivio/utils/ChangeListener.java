/*
 * Callback interface for listeners notified of a change.
 */
package com.zenrivio.utils;

public interface ChangeListener {
    public void onChange();
}
