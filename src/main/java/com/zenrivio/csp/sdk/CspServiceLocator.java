/*
 * Finds the single running CSPClientService for SDK callers, starting it with an Android service
 * intent if it is absent. It then blocks the calling thread until the service's onCreate has
 * published its static instance, which is why callers must not be on the main thread. getClientApi
 * exposes the same lookup behind the narrower CspClientApi type.
 */
package com.zenrivio.csp.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zenrivio.csp.common.instrumentation.InstruConfig;
import com.zenrivio.csp.common.log.LogConfig;
import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.service.CSPClientService;
import com.zenrivio.csp.util.EnvUtils;

public class CspServiceLocator
{
	
	public static CspClientApi getClientApi(Context context,String appId) throws Exception
	{
		// Returns the service object itself, typed as CspClientApi.
		return acquireService(context, appId);
	}

	protected static CSPClientService acquireService(Context context, String appId) throws Exception
	{
		CSPClientService cspClientService = null;
		int count = 0;
		long mainTid, myTid;

		// Both arguments are required, but appId is only checked for null and is not otherwise
		// used in this method.
		if ((context == null) || (appId == null))
		{
			throw new IllegalArgumentException();
		}

		// Logging, environment and instrumentation config are refreshed on every lookup, before
		// the thread check, so even a rejected call runs them.
		LogConfig.initialize(context);
		EnvUtils.initEnvFile(context);
		InstruConfig.refreshConfig(context);
		mainTid = Looper.getMainLooper().getThread().getId();
		myTid = Thread.currentThread().getId();
		LogRouter.verbose("CspSDK", "mainTid = " + mainTid + " myTid = " + myTid);
		// Service.onCreate runs on the main thread, and that is where the instance is published.
		// Waiting here on the main thread would block that very onCreate, so the wait could never
		// succeed.
		if (myTid == mainTid)
		{
			throw new Exception("ICSPClientService getSDK can't be called in application main thread!");
		}

		cspClientService = CSPClientService.getInstance();

		if (cspClientService == null)
		{
			// Client Service is not started yet. Try starting it
			LogRouter.verbose("CspSDK", "Starting CSP Service");
			Intent i = new Intent(context, CSPClientService.class);
			context.startService(i);
			// startService is asynchronous, so this second read is usually still null, and the
			// loop below does the waiting.
			cspClientService = CSPClientService.getInstance();			
		}

		// Waiting for an active CSP Service instance upto 5 seconds
		while (cspClientService == null && count < 50)
		{
			try
			{
				// An interrupted sleep is ignored and still counts as an attempt. Worst case: 50
				// attempts × 100 ms ≈ 5 s before the timeout exception.
				Thread.sleep(100);
			}
			catch (Exception e)
			{
			}
			++count;
			cspClientService = CSPClientService.getInstance();
		}
		if(cspClientService == null)
		{
			LogRouter.error("CspSDK", "Multiple attempts to start CSP Service failed");
			throw new CspInitTimeoutException("CSP Service start failed - timeout!");
		}
		return cspClientService;
	}	

}
