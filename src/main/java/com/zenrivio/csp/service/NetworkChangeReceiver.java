/*
 * Listens for connectivity broadcasts and, for each one, starts a background thread that calls the
 * running CSP service's onNetworkChange. It uses a thread because onReceive runs on the main
 * thread, where CspServiceLocator refuses to wait for the service to start.
 */
package com.zenrivio.csp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.sdk.CspInitTimeoutException;
import com.zenrivio.csp.sdk.CspServiceLocator;

public class NetworkChangeReceiver extends BroadcastReceiver {
	class NetworkChangeTask extends Thread {
		Context context;
		public NetworkChangeTask(Context context){
			super();
			this.context = context;
		}
		@Override
		public void run(){
			// getClientApi is called to start the service and wait for it; its return value is
			// unused. Any failure, including a timeout, is swallowed, so that change is simply not
			// passed to the service.
			try{
				// Makes sure the CSP service is started before notifying it
				CspServiceLocator.getClientApi(context.getApplicationContext(),"csp");
				CSPClientService cspClientService = CSPClientService.getInstance();
				if(cspClientService  != null){
					cspClientService.onNetworkChange();
				}
			}
			catch(CspInitTimeoutException ex)
			{
				
			}
			catch(Exception ex)
			{				
			}	            	
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {        
        LogRouter.verbose("NetworkChangeReceiver", "onReceive()");        
        // Check for network change
		if (intent == null 
				|| ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) == false) {
			return;
		}
		// The manager is only checked for null here; the service reads the network state itself.
		ConnectivityManager krazyMc = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if(krazyMc != null)	{		
			try{
				new NetworkChangeTask(context).start();
			}
			catch(Exception ex){
				
			}
		}
		
	}
}
