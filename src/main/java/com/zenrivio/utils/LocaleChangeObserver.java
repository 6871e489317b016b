/*
 * Callback for components that react to a locale change notification.
 */
package com.zenrivio.utils;

public interface LocaleChangeObserver {
    void onLocaleChanged();
}
