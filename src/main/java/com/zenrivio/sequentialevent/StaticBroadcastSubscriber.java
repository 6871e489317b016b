/*
 * Subscriber that instantiates a new receiver from a stored class on every request, with equality
 * based on that class alone.
 */
package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.intel.android.logging.LogFacade;

final class StaticBroadcastSubscriber extends BroadcastSubscriber
{
	private Class<? extends BroadcastReceiver> receiverClass ;

	public StaticBroadcastSubscriber( Class<? extends BroadcastReceiver> receiverClass , final IntentFilter filter )
	{
		super( filter ) ;
		this.receiverClass = receiverClass ;
	}

	@Override
	public BroadcastReceiver createReceiver()
	{
		BroadcastReceiver result = null ;
		try
		{
			// Needs an accessible no-argument constructor; any failure is logged and null is
			// returned, which the dispatch loop skips.
			result = this.receiverClass.newInstance() ;
		}
		catch ( Exception e )
		{
			LogFacade.info( "StaticBroadcastSubscriber" , "getReceiver()" , e ) ;
		}
		return result ;
	}

	@Override
	public boolean equals( final Object o )
	{
		// Two subscribers with the same receiver class are equal even when their filters differ.
		return ( this == o )
				|| ( ( ( ( null != o ) && ( o instanceof StaticBroadcastSubscriber ) ) && ( this.receiverClass == ( (StaticBroadcastSubscriber) o).receiverClass ) ) ) ;
	}

	@Override
	public int hashCode()
	{
		return this.receiverClass.hashCode() ;
	}
}
