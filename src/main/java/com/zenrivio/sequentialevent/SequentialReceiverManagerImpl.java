/*
 * Keeps a priority-ordered subscriber list per string key and delivers each pending broadcast to
 * those subscribers one at a time through a background executor. Subscriptions arrive through
 * addChild during inflation, and the first one for a key enables the component named by that key.
 * SequentialBroadcastService calls onBroadcast, which queues a DispatchTask; the task walks the
 * subscribers whose filter matches the intent and creates a fresh receiver for each. A sequential
 * receiver may hold the broadcast, pausing the walk until resumeBroadcast resubmits the task, or
 * abort it, ending the walk early.
 */
package com.zenrivio.sequentialevent;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import com.intel.android.inflate.Inflater;
import com.intel.android.logging.LogFacade;
import com.intel.android.service.BaseService;
import com.intel.android.service.ServiceManager;
import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.util.SnapshotList;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class SequentialReceiverManagerImpl extends BaseService implements Inflater.Callback<Object>, SequentialBroadcastService.Listener, ReceiverDispatcher
{
	private final String TAG = "SequentialReceiverManagerImpl";

	/**
	 * Guarded by synchronizing on the map itself; lists are built with PriorityComparator and read
	 * through getSnapshot.
	 */
	private final Map<String, SnapshotList<BroadcastSubscriber>> subscribersByAction;
	private final ExecutorService executor;

	public SequentialReceiverManagerImpl( final Context context )
	{
		super( context );
		this.subscribersByAction = new HashMap<String, SnapshotList<BroadcastSubscriber>>();
		this.executor = BackgroundExecutor.create( 1 , TAG );

		// Makes this instance the target of SequentialBroadcastService's onBroadcast callbacks.
		SequentialBroadcastService.setListener( this );
	}

	private static final class PriorityComparator implements Comparator<BroadcastSubscriber>
	{
		@Override
		public int compare( BroadcastSubscriber subscriber1 , BroadcastSubscriber subscriber2 )
		{
			// Higher priority sorts first: with subscriber1 at 100 and subscriber2 at 0 the result
			// is 0 - 100 = -100, so subscriber1 comes ahead.
			return subscriber2.getPriority() - subscriber1.getPriority();
		}

	}

	private final Collection<BroadcastSubscriber> getSubscribers( String action )
	{
		// Waits for the service manager to finish initializing before the map is read.
		ServiceManager.getInstance( getContext() ).waitInitialization();

		synchronized ( this.subscribersByAction )
		{
			SnapshotList<BroadcastSubscriber> subscribers = this.subscribersByAction.get( action );
			if ( subscribers != null )
			{
			 	return subscribers.getSnapshot();
			}
		}

		// An unknown key yields an empty list, so the task finds nothing and finishes the
		// broadcast at once.
		return Collections.<BroadcastSubscriber> emptyList();
	}

	private final void addSubscriber( String action , BroadcastSubscriber subscriber )
	{
		synchronized ( this.subscribersByAction )
		{
			SnapshotList<BroadcastSubscriber> subscribtions = this.subscribersByAction.get( action );
			// The first subscriber for a key creates its sorted list and enables the component;
			// later ones only join the list.
			if ( subscribtions == null )
			{
				subscribtions = new SnapshotList<BroadcastSubscriber>( new PriorityComparator() );
				this.subscribersByAction.put( action , subscribtions );
				setReceiverEnabled( action , true );
			}

			subscribtions.add( subscriber );
		}
	}

	private final void setReceiverEnabled( final String clsName , final boolean enabled )
	{
		try
		{
			// DONT_KILL_APP keeps the app process running while the component state changes; any
			// failure here is only logged.
			getContext().getPackageManager().setComponentEnabledSetting( new ComponentName( getContext() , clsName ) , ( ( enabled ) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED ) , PackageManager.DONT_KILL_APP );
		}
		catch ( final Exception e )
		{
			if ( LogFacade.isLoggable(TAG, Log.WARN) ) {
			LogFacade.info( TAG , "enablePortReceiver(" + clsName + ", " + enabled + ")" , e );
			}
		}
	}

	@Override
	public String getName2()
	{
		return "mfe.sequential-receiver";
	}

	@Override
	public void dispatch(BroadcastReceiver receiver, Intent intent) {
        SequentialBroadcastService.dispatchBroadcast(getContext(), receiver, intent);
	}

	@Override
	public void onBroadcast( SequentialBroadcastService.PendingBroadcast broadcast )
	{
		// Only queues the work, so the caller returns without waiting for any receiver.
		this.executor.submit( new DispatchTask( getContext() , broadcast ) );
	}

	/**
	 * One delivery of one broadcast: the Runnable the executor runs, again after each hold, and
	 * the session passed to sequential receivers.
	 */
	private final class DispatchTask implements SequentialBroadcastReceiver.BroadcastSession, Comparable, Runnable
	{
		private final long startTime ;
		private final PowerManager.WakeLock wakeLock ;
		private final SequentialBroadcastService.PendingBroadcast broadcast ;
		private final String resolvedType ;
		private Iterator<BroadcastSubscriber> iterator;
		private BroadcastReceiver currentReceiver ;
		private boolean aborted ;
		private boolean handled ;
		private Set<BroadcastSubscriber> delivered = new HashSet<BroadcastSubscriber>() ;

		public DispatchTask( final Context context , final SequentialBroadcastService.PendingBroadcast broadcast )
		{
			this.startTime = SystemClock.elapsedRealtime() ;
			this.wakeLock = ( (PowerManager) context.getSystemService( Context.POWER_SERVICE ) ).newWakeLock( PowerManager.PARTIAL_WAKE_LOCK , TAG ) ;
			// A non-counted lock is freed by a single release however often it was acquired, and
			// the 10-second timeout releases it anyway.
			this.wakeLock.setReferenceCounted( false ) ;
			this.wakeLock.acquire( 10 * DateUtils.SECOND_IN_MILLIS ) ;
			this.broadcast = broadcast ;
			// Resolved once so every subscriber's filter is matched against the same MIME type.
			this.resolvedType = broadcast.getIntent().resolveType( context ) ;
		}

		public int compareStartTime( final DispatchTask other )
		{
			return (int)( this.startTime - other.startTime ) ;
		}

		@Override
		public Intent getIntent()
		{
			return this.broadcast.getIntent() ;
		}

		@Override
		public void abortBroadcast()
		{
			// The loop checks this flag before each further subscriber, so receivers already
			// called are unaffected.
			this.aborted = true ;
		}

		@Override
		public synchronized void holdBroadcast()
		{
			// Read right after onSequentialReceive returns; when set, the walk stops without
			// finishing the broadcast.
			this.handled = true ;
		}

		/**
		 * Ends a hold: the task runs again and goes on after the held receiver.
		 */
		@Override
		public synchronized void resumeBroadcast()
		{
			// Only a held task is resubmitted, so a resume without a hold, or a second resume,
			// does nothing.
			if ( this.handled )
			{
				this.handled = false ;
				this.currentReceiver = null ;
				SequentialReceiverManagerImpl.this.executor.submit( this ) ;
			}
		}

		private final void dispatchToReceivers()
		{
			// The iterator survives across runs, so a resumed task continues with the subscriber
			// after the one that held.
			while ( ! this.aborted && this.iterator.hasNext() )
			{
				BroadcastSubscriber subscriber = this.iterator.next() ;
				if ( this.delivered.contains( subscriber ) )
				{
					continue ;
				}

				if ( ! subscriber.matches( this.broadcast.getIntent() , this.resolvedType ) )
				{
					continue ;
				}

				BroadcastReceiver receiver = subscriber.createReceiver() ;
				// createReceiver gives null when it cannot build a receiver; such subscribers are
				// skipped.
				if ( null == receiver )
				{
					continue ;
				}

				try
				{
					if ( receiver instanceof SequentialBroadcastReceiver )
					{
						// Holding the task's monitor during the call makes holdBroadcast and
						// resumeBroadcast from other threads wait until the receiver returns.
						synchronized ( this )
						{
							this.currentReceiver = receiver ;
							this.handled = false ;
							((SequentialBroadcastReceiver)receiver).onSequentialReceive( getContext() , this );

							if ( this.handled )
							{
								// Held: return without calling finish; resumeBroadcast later
								// resubmits this task.
								return ;
							}
							
							this.currentReceiver = null ;
						}
					}
					else
					{
						// Plain receivers get onReceive only and cannot hold or abort the
						// broadcast.
						receiver.onReceive( getContext() , this.broadcast.getIntent() );
					}
				}
				catch ( final Exception e )
				{
					// An exception from one receiver is logged and the walk goes on with the next
					// subscriber.
					if ( LogFacade.isLoggable (TAG, Log.WARN) ) {
					LogFacade.info( TAG , receiver.getClass() + ".onReceive()" , e ) ;
					}
				}
			}

			if ( LogFacade.isLoggable (TAG, Log.DEBUG) ) {
			LogFacade.debug( TAG , "Broadcast [" + this.broadcast.getIntent() + "] took " + ( SystemClock.elapsedRealtime() - this.startTime ) ) ;
			}
			// Reached when the subscribers run out or after an abort, never after a hold.
			this.broadcast.finish() ;
		}

		@Override
		public int compareTo( Object another )
		{
			return compareStartTime( (DispatchTask) another ) ;
		}

		@Override
		public void run()
		{
			this.wakeLock.acquire( 10 * DateUtils.SECOND_IN_MILLIS ) ;
			if ( null == this.iterator )
			{
				// Built on the first run only; resumed runs reuse it.
				this.iterator = getSubscribers( this.broadcast.getAction() ).iterator() ;
			}

			dispatchToReceivers() ;
			this.wakeLock.release() ;
		}
	}

	public void registerReceiver( Class<? extends BroadcastReceiver > receiverClass, IntentFilter filter, Class<? extends BroadcastReceiver> clazzName )
	{
		// The component class name becomes the subscriber key.
		addSubscriber( clazzName.getName() , new StaticBroadcastSubscriber( receiverClass, filter ) );
	}

	@Override
	public void addChild( Object data )
	{
		// Each subscription of a provider is registered in list order; any other item is logged
		// and ignored.
		if ( data instanceof SubscriptionProvider )
		{
			for ( SubscriptionProvider.Subscription subscription : ( (SubscriptionProvider)data ).getSubscriptions() )
			{
				registerReceiver( subscription.receiverClass , subscription.filter , subscription.componentClass );
			}
		}
		else
		{
			if ( LogFacade.isLoggable(TAG, Log.WARN) ) {
			LogFacade.warn( TAG , "addItem() doens't support " + data.getClass() );
			}
		}
	}

	@Override
	public void onInflateFinished() { }
}
