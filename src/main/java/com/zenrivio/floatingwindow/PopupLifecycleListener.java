/*
 * Callback for when the popup window attaches and detaches its views.
 */
package com.zenrivio.floatingwindow;

public interface PopupLifecycleListener {
    void onAttach();

    void onDetach();
}
