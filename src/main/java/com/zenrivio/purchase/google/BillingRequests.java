/*
 * Holds the request types that talk to the billing service through IInAppBillingService, all at
 * API version 3. Each request is built with a listener, queued on BillingIOHandler by submit, and
 * sent by send2 once the service is bound. Results reach the listener through notifyListener, or
 * with code 3 through complete when the queue is withdrawn. BuyRequest works in two stages: send2
 * fetches a buy intent and starts BillingActivity with a stub key for itself, and the activity
 * later calls handleResult. GetPurchasesRequest pages through owned purchases of each product
 * type, and ConsumePurchaseRequest consumes one purchase by its token.
 */
package com.zenrivio.purchase.google;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.intel.android.logging.LogFacade;
import com.zenrivio.utils.RuntimeRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

final class BillingRequests {

	// Internal interface or class
	
	public interface ResponseListener {
    	void onRequestResponded(BaseRequest request, int responseCode);
    }
	
	public static abstract class BaseRequest {
    	
    	protected final Context context;
		protected final ResponseListener listener;
    	
    	/**
    	 * Accepts an Integer or a Long code, narrowing a Long to int. A missing code counts as 0,
    	 * and any other type counts as 6.
    	 */
    	protected final int parseResponseCode(Bundle bundle){
    		Object resultCode = bundle.get("RESPONSE_CODE");
    		
            if (null == resultCode) {
                // Bundle with null response code, assuming OK (known issue)
            	LogFacade.debug("BillingRequests", "Bundle with null response code, assuming OK (known issue)");
                return 0;
            }
            
            if (resultCode instanceof Integer) {
                return ((Integer)resultCode).intValue();
            }
            
            if (resultCode instanceof Long) {
                return (int)((Long)resultCode).longValue();
            }
            
            if (LogFacade.isLoggable("BillingRequests", 5)) {
                LogFacade.warn("BillingRequests", "Unexpected type for bundle response code: " + resultCode);
            }
            
            return 6;
    	}
		
		public BaseRequest(final Context context, final ResponseListener listener) {
    		// Uses the application context so queued requests do not hold on to an activity.
    		this.context = context.getApplicationContext();
    		this.listener = listener;
    	}
		
		/**
		 * Called when queued requests are withdrawn; it reports the code without sending anything.
		 */
		public void complete(final int resultCode) {
    		notifyListener(resultCode);
    	}
		
		public abstract void send2(IInAppBillingService service);
    	
		public void submit() {
    		BillingIOHandler.getInstance(context).enqueue(this);
    	}
		
		// Protected methods.
		
		protected void notifyListener(int resultCode) {
            // The listener runs on the caller's thread: the handler thread for send2, and the
            // activity's thread for handleResult.
            if (listener != null) {
                listener.onRequestResponded(this, resultCode);
            }
            if (LogFacade.isLoggable("BillingRequests", 3)) {
                LogFacade.debug("BillingRequests", 
                			"onRespone: request = " + this.toString() + ", response = " + resultCode + ")");
            }
        }
    }
   
    public static class BuyRequest extends BaseRequest {
    	
    	@SuppressWarnings("deprecation")
		public static BuyRequest fromStub(RuntimeRepository.Stub stub) {
    		// Looks up the request by the stub the activity received; BillingActivity checks the
    		// result for null.
    		return RuntimeRepository.getInstance().get(stub, BuyRequest.class);
    	}
    	
    	// Member variables
    	private final String productId;
    	private final String productType;
    	private final String developerPayload;
    		
    	/**
    	 * Held while the purchase screen runs so BillingActivity can find this request. It is
    	 * released on the result, on a send failure, or on finalize.
    	 */
    	private RuntimeRepository.Stub stub;
    	private BillingPurchase purchase;
    	
    	// Constructors
    	
    	public BuyRequest(final Context context, final ResponseListener listener, 
    			final String productId, final String productType, final String developerPayload) {
        	super(context, listener);

        	this.productId = productId;
        	this.productType = productType;
        	this.developerPayload = developerPayload;
        }
    	
    	// Private methods
    	
    	@SuppressWarnings("deprecation")
		private final RuntimeRepository.Stub acquireStub() {
            if (null == stub) {
                stub = RuntimeRepository.getInstance().store(this);
            }
            return stub;
        }
        
    	@SuppressWarnings("deprecation")
		private final void releaseStub() {
            if (null != stub) {
                RuntimeRepository.getInstance().remove(stub, BaseRequest.class);
                stub = null;
            }
        }	
    	
    	// Protected or package protected methods
    	
    	public BillingPurchase getPurchase() {
    		return purchase;
    	}
    	
    	public void handleResult(int resultCode, Intent data) {
	        int response = 6;

	        // Released first, so the repository no longer holds the request whatever the outcome.
	        releaseStub();
	        try {
	            // -1 is Activity.RESULT_OK. Any other activity result, or missing data, is
	            // reported as 1.
	            if (-1 == resultCode && data != null) {
	                int parsedCode = parseResponseCode(data.getExtras());
	                if (0 == parsedCode) {
	                    String responseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	                    String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
						if((LogFacade.isLoggable("BillingRequests", 3))) {
							LogFacade.debug("BillingRequests", "the purchaseData is "+responseData);
						}
						// A purchase that fails verification leaves response at 6, as does any
						// exception.
						purchase = BillingSecurity.verifyPurchase2(responseData, signature);
	                    if (null != purchase) {
	                        // Sets the type from the request so that isSubscription reflects the
	                        // product bought.
	                        purchase.type = productType;
	                        response = 0;
	                    }
	                } else {
	                    response = parsedCode;
	                }
	            } else {
	                response = 1;
	            }
	        } catch (Exception ex) {
	            LogFacade.verbose("BillingRequests", "send()", ex);
	        }
	        notifyListener(response);
    	}
    	
    	@Override
    	public void send2(IInAppBillingService service) {
	        int resultCode;
	        try {
	            // On success the bundle carries the buy intent under BUY_INTENT. The listener
	            // hears nothing until the activity returns its result.
	            Bundle response = service.getBuyIntent(3, context.getPackageName(), productId, productType, developerPayload);
	            if (LogFacade.isLoggable("BillingRequests", 3)) {
	            	LogFacade.debug("BillingRequests", toString());
	            }
	            resultCode = parseResponseCode(response);
	            if (0 == resultCode) {
	                BillingActivity.launch(context, acquireStub(), (PendingIntent)response.get("BUY_INTENT"));
	            }
	        } catch (Exception ex) {
	            LogFacade.verbose("BillingRequests", "send()", ex);
	            resultCode = 6;
	        }
	        // Failures release the stub and report here, because no activity will call
	        // handleResult.
	        if (0 != resultCode) {
	            releaseStub();
	            notifyListener(resultCode);
	        }
    	}
		
    	@Override
		protected void finalize() throws Throwable {
    		// Releases the stub if it is still held when the object is collected.
    		releaseStub();
			super.finalize();
		}
    	
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(256);
            builder.append("BuyRequest { ");
            builder.append("mProductId = ").append(productId).append(", ");
            builder.append("mProductType = ").append(productType).append(", ");
            builder.append("mDeveloperPayload = ").append(developerPayload).append(", ");
            builder.append("mPurchase = ").append(purchase).append(", ");
            builder.append("mStub = ").append(stub);
            builder.append(" }");

            return builder.toString();
        }
    }
   
    public static class GetPurchasesRequest extends BaseRequest {
    	
    	// Member variables.
    	private final String[] productTypes;
    	/**
    	 * Gathers purchases across all product types and pages; the caller sees them through a
    	 * read-only view.
    	 */
    	private final LinkedList<BillingPurchase> purchases = new LinkedList<BillingPurchase>();
    	
    	// Constructors.
    	
    	public GetPurchasesRequest(final Context context, final ResponseListener listener, String... productTypes) {
        	super(context, listener);

        	this.productTypes = productTypes;
        }
    	
    	// Protected or package protected methods
    	
    	public Collection<BillingPurchase> getPurchases() {
    		return Collections.unmodifiableCollection(purchases);
    	}
    	
    	@Override
    	public void send2(IInAppBillingService service) {
	        int resultCode = 6;
	        try {
	            String continuationToken = null;
	            for(String productType : productTypes) {
	                // Pages through results until the service returns no continuation token. A
	                // nonzero code ends this type and the outer loop as well.
	                for(;;) {
	                    Bundle response = service.getPurchases(3, context.getPackageName(),
	                    		productType, continuationToken);

	                    resultCode = parseResponseCode(response);
	                    if (0 != resultCode) {
	                        break;
	                    }

	                    ArrayList<String> purchaseDataList = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	                    ArrayList<String> signatureList = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
	                    
	                    // The two lists are read pairwise by index, and entries that fail
	                    // verification are dropped.
	                    for (int i=0; i<purchaseDataList.size(); i++) {
	                    	BillingPurchase purchase = BillingSecurity.verifyPurchase2(purchaseDataList.get(i), signatureList.get(i));
	                        if (null != purchase) {
	                            purchase.type = productType;
	                            purchases.add(purchase);
	                        }
	                    }

	                    continuationToken = response.getString("INAPP_CONTINUATION_TOKEN");
	                    if (TextUtils.isEmpty(continuationToken)) {
	                        break;
	                    }
	                }
	                if (0 != resultCode) {
	                    break;
	                }
	            }
	        } catch (Exception ex) {
	            LogFacade.info("BillingRequests", "send()", ex);
	        }
            // If purchases were gathered before a later failure, the result is reported as 0.
            // Example: the inapp page returns two verified purchases, then the subs query returns
            // 3, so the listener sees 0 and both purchases.
            notifyListener((!purchases.isEmpty() && 0 != resultCode) ? 0 : resultCode);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(256);
            builder.append("GetPurchasesRequest { ");
            builder.append("mProductTypes = ").append(productTypes).append(", ");
            builder.append("mPurchases = ").append(purchases);
            builder.append(" }");

            return builder.toString();
        }
    }
    
    public static class ConsumePurchaseRequest extends BaseRequest {

    	// Member variables.
    	private final String token;

    	// Constructors.
    	
    	public ConsumePurchaseRequest(final Context context, final ResponseListener listener,
    			final String token) {
        	super(context, listener);

        	this.token = token;
        }

    	@Override
	    public void send2(IInAppBillingService service) {
	        int resultCode = 6;

	        try {
	            // The service's return value is the result code; an exception leaves it at 6.
	            resultCode = service.consumePurchase( 3, context.getPackageName(), token);
	        } catch (Exception ex) {
	            LogFacade.info("BillingRequests", "send()", ex);
	        }
	        notifyListener(resultCode);
	    }

    	@Override
        public String toString() {
            StringBuilder builder = new StringBuilder(128);
            builder.append("ConsumePurchaseRequest { ");
            builder.append("mToken = ").append(token);
            builder.append(" }");

            return builder.toString();
        }
    }
}
