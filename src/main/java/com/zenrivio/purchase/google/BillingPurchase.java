/*
 * Holds one purchase record as returned by BillingSecurity.verifyPurchase2, with type set
 * afterwards by the requests, plus a readable dump for logs. It has no logic beyond the
 * subscription check.
 */
package com.zenrivio.purchase.google;

import android.text.TextUtils;

final class BillingPurchase {
	
	// Member variables

	public String orderId;
	public String packageName;
	public String productId;
	public boolean autoRenewing;
	public long purchaseTime;
	/**
	 * BillingControl compares this with 1 and 2, which mapPurchaseType turns into canceled and
	 * refunded; other values count as purchased.
	 */
	public int purchaseState;
	public String developerPayload;
	public String purchaseToken;
	public String type;

	// Protected or package protected methods

	public boolean isSubscription() {
		// True only when type is exactly "subs"; a null type gives false and counts as in-app.
		return TextUtils.equals(type, "subs");
	}

	// Overriding

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(256);
        builder.append("BillingPurchase { ");
        builder.append("orderId = ").append(orderId).append(", ");
        builder.append("packageName = ").append(packageName).append(", ");
        builder.append("productId = ").append(productId).append(", ");
        builder.append("autoRenewing = ").append(autoRenewing).append(", ");
        builder.append("purchaseTime = ").append(purchaseTime).append(", ");
        builder.append("purchaseState = ").append(purchaseState).append(", ");
        builder.append("developerPayload = ").append(developerPayload).append(", ");
        builder.append("purchaseToken = ").append(purchaseToken).append(", ");
        builder.append("type = ").append(type);
        builder.append(" }");
    	return builder.toString();
    }
}
