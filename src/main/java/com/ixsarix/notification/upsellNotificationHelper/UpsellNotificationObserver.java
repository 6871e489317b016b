/*
 * Callbacks that UpsellNotificationManager fires when an upsell notification is shown or changes
 * state.
 */
package com.ixsarix.notification.upsellNotificationHelper;

public interface UpsellNotificationObserver {

    public void onNotificationShown();

    public void onNotificationStateChanged();
}
