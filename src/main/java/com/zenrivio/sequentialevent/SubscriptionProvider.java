/*
 * Supplies subscriptions, each naming a receiver class, an optional filter and the component class
 * used as its key.
 */
package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import java.util.List;

public interface SubscriptionProvider
{
	public static final class Subscription
	{
		public Class<? extends BroadcastReceiver> receiverClass ;
		public IntentFilter filter ;
		public Class<? extends BroadcastReceiver> componentClass ;
	}

	public List<Subscription> getSubscriptions() ;
}
