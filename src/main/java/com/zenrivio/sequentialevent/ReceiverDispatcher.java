/*
 * Contract for handing one intent to one receiver.
 */
package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.Intent;

public interface ReceiverDispatcher
{
	public void dispatch( BroadcastReceiver receiver, Intent intent ) ;
}
