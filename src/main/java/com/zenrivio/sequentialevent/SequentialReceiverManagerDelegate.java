/*
 * Looks up the registered sequential-receiver service once at construction and forwards each
 * dispatch call to it; when the lookup finds nothing, dispatch only logs a warning.
 */
package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.intel.android.logging.LogFacade;
import com.intel.android.service.ServiceManager;

public class SequentialReceiverManagerDelegate implements ReceiverDispatcher
{
	private final ReceiverDispatcher dispatcher ;

	public SequentialReceiverManagerDelegate( final Context context )
	{
		// The name must equal SequentialReceiverManagerImpl.getName2(), or no implementation is
		// found.
		this.dispatcher = (ReceiverDispatcher) ServiceManager.getInstance( context ).findService( "mfe.sequential-receiver" ) ;
		// A missing service is kept as null rather than thrown, so every later dispatch becomes a
		// logged no-op.
		if ( null == this.dispatcher )
		{
			LogFacade.warn( "SequentialReceiverManagerDelegate" , "Implementation not found." );
		}
	}

	@Override
	public void dispatch( BroadcastReceiver receiver, Intent intent )
	{
		if ( null != this.dispatcher )
		{
			this.dispatcher.dispatch( receiver, intent );
		}
		else
		{
			LogFacade.warn( "SequentialReceiverManagerDelegate" , "dispatchBroadcast() do nothing." );
		}
	}
}
