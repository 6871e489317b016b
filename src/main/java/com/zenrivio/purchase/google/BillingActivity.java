/*
 * Hosts the billing purchase screen in its own activity. launch stores a repository stub and a
 * pending intent as extras and starts the activity in a new task. On resume the activity fires the
 * pending intent for a result under REQUEST_CODE. The result, or a failure to start it, goes to
 * onBillingDone2, which looks up the BuyRequest through the stub, hands it the result and finishes
 * the activity.
 */
package com.zenrivio.purchase.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcelable;

import com.intel.android.logging.LogFacade;
import com.zenrivio.utils.RuntimeRepository;

public class BillingActivity extends Activity {

	/**
	 * Ties the result in onActivityResult to the intent sent in onResume; results under other
	 * codes are ignored.
	 */
	private static final int REQUEST_CODE = 10001;
	
	@SuppressWarnings("deprecation")
	private final void onBillingDone2(int resultCode, Intent data) {
	    try {
	        Intent intent = getIntent();
	        // The stub is the key under which BuyRequest.send2 stored its request. If the stub or
	        // the request is missing, nothing is notified, but the activity still finishes.
	        RuntimeRepository.Stub stub = (RuntimeRepository.Stub) intent.getParcelableExtra("mfe.ba.stub");
	        if (null != stub) {
	            BillingRequests.BuyRequest request = BillingRequests.BuyRequest.fromStub(stub);
	            if (null != request) {
	                request.handleResult(resultCode, data);
	            }
	        }
	    } catch (Exception ex) {
	        LogFacade.info("BillingActivity", "onBillingDone()", ex);
	    }
	    finish();
	}
	
	public static final void launch(final Context context, final RuntimeRepository.Stub stub, final PendingIntent pi) {
	    Intent intent = new Intent(context, BillingActivity.class );
	    intent.putExtra("mfe.ba.stub", (Parcelable) stub);
	    intent.putExtra("mfe.ba.pi", pi);
	    // Starting an activity from a non-activity context, such as the application context that
	    // BuyRequest passes, requires a new task.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(intent);
	}
	
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (LogFacade.isLoggable("BillingActivity", 3)) {
			LogFacade.debug("BillingActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		}
		
		if (REQUEST_CODE == requestCode) {
			onBillingDone2(resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

        PendingIntent pendingIntent = getIntent().getParcelableExtra("mfe.ba.pi");
		if (null != pendingIntent) {
			try {
                startIntentSenderForResult(
                        pendingIntent.getIntentSender(), REQUEST_CODE,
                        new Intent(), 0, 0, 0);
                
                // Returning here leaves the activity waiting for onActivityResult. The activity
                // finishes at once, with result code 0 and no data, only if the pending intent is
                // missing or fails to send.
                return;
			} catch (IntentSender.SendIntentException ex) {
                LogFacade.warn("BillingActivity", "startIntentSenderForResult()", ex);
			} 
		}
		
		onBillingDone2(0, null);
	}
}
