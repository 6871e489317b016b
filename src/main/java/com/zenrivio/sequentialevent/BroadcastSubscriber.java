/*
 * Pairs an optional intent filter with a receiver factory, so a dispatcher can order subscribers
 * by filter priority and skip those whose filter rejects an intent.
 */
package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

abstract class BroadcastSubscriber
{
	private final IntentFilter filter ;

	public BroadcastSubscriber( IntentFilter filter )
	{
		this.filter = filter ;
	}

	public int getPriority()
	{
		// A subscriber without a filter gets priority 0.
		return ( ( null != this.filter ) ? this.filter.getPriority() : 0 ) ;
	}

	public boolean matches( final Intent intent , final String resolvedType )
	{
		// A null filter matches every intent; otherwise a negative match code means rejection.
		return ( ( null == this.filter ) || ( 0 <= this.filter.match( intent.getAction() , resolvedType , intent.getScheme() , intent.getData() , intent.getCategories() , "SequentialBroadcastSubscriber" ) ) ) ;
	}

	public abstract BroadcastReceiver createReceiver() ;
}
