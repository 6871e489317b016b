/*
 * The Google billing form of a purchase request. execute hands it to the BillingControl singleton,
 * and the product type string follows the subscription flag.
 */
package com.zenrivio.purchase.google;

import android.content.Context;

import com.zenrivio.purchase.PurchaseRequest;

public class BillingRequest extends PurchaseRequest {

	// Constructors
	
	public BillingRequest(String purchaseId, boolean subscription) {
    	super(purchaseId, subscription);
    }

	// Overriding
    
	@Override
	public void execute(Context context) {
		BillingControl.getInstance(context).execute3(this);
	}
	
	// Protected or package protected methods
	
	public String getProductType() {
		return isSubscription() ? "subs" : "inapp";
	}
}
