/*
 * Runs a purchase request against the billing service and drives it through its states. While the
 * ready flag is set, execute3 first loads all owned in-app and subscription purchases and
 * synchronizes each one with PurchaseSynchronizer. From those results and the subscription expiry
 * time before and after, it either finishes the request with result 7 or goes on to buy. buy sends
 * a BuyRequest, synchronizes the bought purchase with up to three tries, and consumes it when it
 * is not a subscription. All these callbacks share the ready flag: a successful purchase query
 * clears it, and a final synchronization failure or a failed consume sets it again.
 */
package com.zenrivio.purchase.google;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.zenrivio.junkfilou.JunkFilouDelegate;
import com.zenrivio.purchase.PurchaseRequest;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.ODTUtils;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final class BillingControl {

	// Internal class or interface

    public interface PurchasesCallback {
    	/**
    	 * Receives parallel arrays of equal length, filled in completion order with one entry per
    	 * loaded purchase. Skipped subscriptions hold a null synchronizer and result code -1.
    	 */
    	void onPurchasesLoaded(PurchaseSynchronizer[] synchronizers, boolean[] results, int[] resultCodes);
    }
    
    private static BillingControl instance = null;
    
    /**
     * Creates the single instance lazily on the first call; later calls ignore their context
     * argument.
     */
    public static synchronized BillingControl getInstance(Context context) {
    	if (null == instance) {
    		instance = new BillingControl(context);
    	}
    	return instance;
    }
    
	// Member variables

	private final Context context;
	/**
	 * Starts true, so the first execute3 checks owned purchases before buying. While it is false,
	 * execute3 goes straight to buy.
	 */
	private final AtomicBoolean ready = new AtomicBoolean(true);

	private BillingControl(Context context) {
    	// Keeps the application context so the singleton does not hold on to an activity.
    	this.context = context.getApplicationContext();
    }

	// Private methods

    private String getSkuPairConfig() {
    	final ConfigManager.Configuration skuPairConfig;
    	if (AppConfigStore.initBuddyUri(context).isTablet()) {
    		skuPairConfig = ConfigManager.Configuration.AFFID_SKU_PAIR_TAB;
    	} else {
    		skuPairConfig = ConfigManager.Configuration.AFFID_SKU_PAIR;
    	}
    	// Commas and hyphens both become underscores, so a config value a-b,c comes back as a_b_c.
    	return ConfigManager.getInstance(context).getStringConfig(skuPairConfig).replace(',', '_').replace('-', '_');
    }
	
	private String buildDeveloperPayload(String purchaseId) {
		StringBuffer developerPayload = new StringBuffer();
		// Joins the device id, SKU pair config, purchase id, provision id and ASP id with dots, in
		// that order, into the payload sent with the buy intent.
		developerPayload.append(CommonPhoneUtils.getDeviceId(context))
	                    .append(".")
	                    .append(getSkuPairConfig())
	            		.append(".")
	            		.append(purchaseId)
	            		.append(".")
	            		.append(ODTUtils.getProvisionId(context))
	                    .append(".")
	            		.append(ODTUtils.getInAppPurchaseASPId(context));
	    return developerPayload.toString();
	}
    
	/**
	 * Queries owned purchases of both product types, synchronizes each one, and reports all
	 * results to the callback once.
	 */
	private void cleanupMissedPurchases2(final PurchasesCallback callback) {
    	LogFacade.debug("BillingControl", "cleanupMissedPurchases()");
    	
    	BillingRequests.GetPurchasesRequest request1 = new BillingRequests.GetPurchasesRequest(
				context, new BillingRequests.ResponseListener() {
					@Override
					public void onRequestResponded(BillingRequests.BaseRequest baseRequest, int resultCode) {
						if (LogFacade.isLoggable("BillingControl", 3)) {
							LogFacade.debug("BillingControl", "cleanupMissedPurchases() : onRequestResponded("
									+ baseRequest + ", " + resultCode + ")");
						}
						
						// A failed query reports empty arrays, which execute3 treats as no valid
						// subscription, so it goes on to buy.
						if (0 == resultCode) {
							ready.set(false);
							final BillingRequests.GetPurchasesRequest request = (BillingRequests.GetPurchasesRequest)baseRequest;
	   						final Collection<BillingPurchase> purchases = request.getPurchases();
	   						
	   						final int count = purchases.size();

	   						final PurchaseSynchronizer[] synchronizers = new PurchaseSynchronizer[count];
	   						final boolean[] results = new boolean[count];
	   						final int[] resultCodes = new int[count];
	   						// Counts finished synchronizations. Each callback writes at the
	   						// current count, and the callback that brings the count to count fires
	   						// the PurchasesCallback.
	   						final AtomicInteger completed = new AtomicInteger(0);
	   						
	   						final PurchaseSynchronizer.Listener listener = new PurchaseSynchronizer.Listener() {
								@Override
								public void onComplete(PurchaseSynchronizer synchronizer,
										boolean result, int resultCode) {
									synchronizers[completed.get()] = synchronizer;
									results[completed.get()] = result;
									resultCodes[completed.get()] = resultCode;
									
									if (count == completed.addAndGet(1)) {
										callback.onPurchasesLoaded(synchronizers, results, resultCodes);
									}
								}};
	   						
	   						if (count > 0) {
			   					for (BillingPurchase purchase : purchases) {
			   						// With a null request no request state changes, and
			   						// subscriptions in purchase state 1 or 2 are skipped inside
			   						// synchronizePurchase2.
			   						synchronizePurchase2(null, purchase, 0, listener);
			   					}
	   						} else {
	   							// With no purchases the listener never fires, so the empty arrays
	   							// are reported here directly.
	   							callback.onPurchasesLoaded(synchronizers, results, resultCodes);
	   						}
						} else {
							PurchaseSynchronizer[] synchronizers = new PurchaseSynchronizer[0];
	   						boolean[] results = new boolean[0];
	   						int[] resultCodes = new int[0];
	   						
	   						callback.onPurchasesLoaded(synchronizers, results, resultCodes);
						}
					}
				},
				"inapp",
				"subs");
    	request1.submit();
    }

    private void consumePurchase2(final BillingRequest request, final BillingPurchase purchase) {
    	if ((LogFacade.isLoggable("BillingControl", 3))) {
    		LogFacade.debug("BillingControl", "consumePurchase(" + request + ", " + purchase + ")");
    	}

    	BillingRequests.ConsumePurchaseRequest request1 = new BillingRequests.ConsumePurchaseRequest(
				context, new BillingRequests.ResponseListener() {
					@Override
					public void onRequestResponded(BillingRequests.BaseRequest baseRequest, int resultCode) {
						if ((LogFacade.isLoggable("BillingControl", 3))) {
    						LogFacade.debug("BillingControl", "consumePurchase() : onRequestResponded("
									+ baseRequest + ", " + resultCode + ")");
						}

						// A failed consume sets the ready flag again, so the next execute3
						// rechecks owned purchases; the request is finished with result 0 in both
						// cases.
						if (0 != resultCode) {
							ready.set(true);
						}

						if (null != request) {
    						request.setResult(0);
							request.setState(PurchaseRequest.State.Finished);
						}
					}
				},
				purchase.purchaseToken);
    	request1.submit();
    }

    /**
     * attempt counts from 0, and a failure retries while attempt is below 2. That gives three
     * tries at most (0, 1, 2) before the request finishes with result 3.
     */
    private void synchronizePurchase2(final BillingRequest request, final BillingPurchase purchase, final int attempt, final PurchaseSynchronizer.Listener listener) {
    	if ((LogFacade.isLoggable("BillingControl", 3))) {
    		LogFacade.debug("BillingControl", "synchronizePurchase(" + request + ", " + purchase + ", " + attempt + ")");
    	}

		if (null != request) {
			request.setState(PurchaseRequest.State.Synchronizing);
		}

		// Only the cleanup path passes a null request, so only there are subscriptions in states 1
		// and 2 skipped, reported with a null synchronizer and code -1.
		if (null == request && 
			((1 == purchase.purchaseState) || (2 == purchase.purchaseState)) &&
			purchase.isSubscription()) {
		    listener.onComplete(null, false, -1);
		} else {
			PurchaseSynchronizer synchronizer = new PurchaseSynchronizer(
					context, purchase, new PurchaseSynchronizer.Listener() {
						@Override
						public void onComplete(PurchaseSynchronizer synchronizer, boolean result, int resultCode) {
							if ((LogFacade.isLoggable("BillingControl", 3))) {
	    			    		LogFacade.debug("BillingControl", "synchronizePurchase() : onResponded("
	    			    			+ synchronizer + ", " + result + ")");
							}

							if (result) {
								if (null != request) {
									request.setResult(0);
	    							request.setState(PurchaseRequest.State.Synchronized);
								}

								// Non-subscription purchases are consumed, and the consume
								// callback finishes the request; subscriptions are not consumed
								// and finish here.
								if (!purchase.isSubscription()) {
	 	    						consumePurchase2(request, purchase);
	 	    					} else if (null != request) {
	 	    						request.setResult(0);
	 	    						request.setState(PurchaseRequest.State.Finished);
	 	    					}

								// The listener hears only the final outcome, either a success or
								// the last failed try, never an intermediate failure.
								if (null != listener) {
									listener.onComplete(synchronizer, result, resultCode);
								}
							} else {
								if (attempt < 2) {
									synchronizePurchase2(request, purchase, attempt + 1, listener);
								} else {
									ready.set(true);

									if (null != request) {
										request.setResult(3);
	  									request.setState(PurchaseRequest.State.Finished);
									}

									if (null != listener) {
										listener.onComplete(synchronizer, result, resultCode);
									}
								}
							}
						}
					});
			synchronizer.purchase();
		}
    }

    /**
     * On success the purchase state picks the request type and the purchase is synchronized. On
     * failure the billing code is mapped and the request finishes.
     */
    private void buy(final BillingRequest request) {
    	BillingRequests.BuyRequest request1 = new BillingRequests.BuyRequest(
				context, new BillingRequests.ResponseListener() {
					@Override
					public void onRequestResponded(BillingRequests.BaseRequest baseRequest, int resultCode) {
						if ((LogFacade.isLoggable("BillingControl", 3))) {
    						LogFacade.debug("BillingControl", "execute() : onRequestResponded("
    								+ request + ", " + resultCode + ")");
						}

						if (0 == resultCode) {
	    					BillingPurchase purchase = ((BillingRequests.BuyRequest)baseRequest).getPurchase();
	    					request.setType(mapPurchaseType(purchase.purchaseState));
	    					request.setState(PurchaseRequest.State.Authorized);

	    					synchronizePurchase2(request, purchase, 0, null);
	    				} else {
	    					request.setResult(mapResponseCode(resultCode));
	    					request.setState(PurchaseRequest.State.Finished);
	    				}
					}
				},
				request.getProductId(),
				request.getProductType(),
				buildDeveloperPayload(request.getPurchaseId()));
    	request1.submit();
    }

    /**
     * Folds billing codes into request results: 0 and 1 pass through, 2 and 3 become 2, 4 and 8
     * become 4, and every other value, negative ones included, becomes 6.
     */
    private static int mapResponseCode(int responseCode) {
		switch (responseCode) {
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
			case 3:
				return 2;
			case 4:
			case 8:
				return 4;
			default:
				return 6;
		}
	}
	
	/**
	 * Every state other than 1 and 2, including 0, counts as purchased.
	 */
	private static PurchaseRequest.Type mapPurchaseType(int purchaseState) {
		switch (purchaseState) {
			case 1:
				return PurchaseRequest.Type.Canceled;
			case 2:
				return PurchaseRequest.Type.Refunded;
			default:
				return PurchaseRequest.Type.Purchased;
		}
	}
	
	// Protected or package protected methods
	
	public void execute3(final BillingRequest request) {
		if ((LogFacade.isLoggable("BillingControl", 3))) {
			LogFacade.debug("BillingControl", "execute(" + request + ")");
		}

		if (ready.get()) {
			// Read before cleanup so the check below can tell whether synchronizing moved the
			// expiry time forward.
			final long oldExpireTime = new JunkFilouDelegate(context).getSubscriptionExpiryTime2();

			this.cleanupMissedPurchases2(new PurchasesCallback() {
				@Override
				public void onPurchasesLoaded(PurchaseSynchronizer[] synchronizers, boolean[] results, int[] resultCodes) {
					boolean trigger = true;
					boolean foundExpired = false, foundValid = false;
					// Stops at the first successfully synchronized entry that is both valid and
					// auto-renewing. Any successful entry seen before it marks foundExpired.
					for (int i=0; i<resultCodes.length; i++) {
						if (null != synchronizers[i] && 0 == resultCodes[i]) {
							if (synchronizers[i].isValid() && synchronizers[i].isAutoRenewing()) {
	        					foundValid = true;
	        					break;
	        				} else {
	        					foundExpired = true;
	        				}
						}
					}

					final long newExpireTime = new JunkFilouDelegate(context).getSubscriptionExpiryTime2();
    				// trigger stays true when no renewing subscription was found but an expired
    				// one was synchronized and the expiry time moved later. Example: old 100, new
    				// 200, foundExpired true, foundValid false gives result 7. Otherwise trigger
    				// equals foundValid, so only a valid renewing subscription stops the buy.
    				if (!foundValid && foundExpired && newExpireTime > oldExpireTime) {
    					if((LogFacade.isLoggable("BillingControl", 3))) {
    						LogFacade.debug("BillingControl", "the old expire time is " + oldExpireTime);
    						LogFacade.debug("BillingControl", "the new expire time is " + newExpireTime);
    					}
    				} else {
    					trigger = foundValid;
    				}

					if (trigger) {
						request.setResult(7);
						request.setState(PurchaseRequest.State.Finished);
					} else if (!trigger) {
						buy(request);
					}
				}});
		} else {
			this.buy(request);
		}
    }
}
