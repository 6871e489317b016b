/*
 * Runs as the "mfe.messaging" service. It collects push channels, observers and a registration
 * strategy from inflated children through addChild. initialize3 passes a snapshot of the channels
 * to the strategy before the base class initializes. The event methods fan out to a snapshot of
 * the observers. Availability and registration queries go to the strategy together with a snapshot
 * of the channels. Using snapshots lets observers and channels be added or removed while a
 * dispatch is running.
 */
package com.zenrivio.messaging;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.util.SnapshotList;
import com.intel.android.inflate.Inflater;
import com.intel.android.logging.LogFacade;
import com.intel.android.service.BaseService;

public class MessagingManagerImpl extends BaseService implements Inflater.Callback<Object>, MessagingService {

	private final SnapshotList<MessagingChannel> channels = new SnapshotList<MessagingChannel>();
	private final SnapshotList<MessageObserver> observers = new SnapshotList<MessageObserver>();

	/**
	 * This is the default strategy. A RegistrationStrategy child given through addChild replaces
	 * it, and the last one added wins.
	 */
	private RegistrationStrategy strategy = new SequenceStrategy();
	
    public MessagingManagerImpl(Context context){
    	
    	this(context, null);
    }
	
    public MessagingManagerImpl(Context context, AttributeSet attributeSet){
    	
    	super(context);
    }
    
	@Override
	public void initialize3() {

		// The strategy must initialize the channels before registration queries run. A channel
		// added after this point is never initialized by the strategy.
		strategy.initialize(channels.getSnapshot());
		super.initialize3();
	}

	@Override
	public String getName2() {
		
		return "mfe.messaging";
	}
	
	@Override
	public void registerObserver(MessageObserver observer) {

		observers.add(observer);
	}

	@Override
	public void addChild(Object child) {

		if (child instanceof MessagingChannel) {
			channels.add((MessagingChannel) child);
		} else if (child instanceof MessageObserver) {
			observers.add((MessageObserver) child);
		} else if (child instanceof RegistrationStrategy) {
			strategy = (RegistrationStrategy)child;
		} else if (LogFacade.isLoggable("MessagingManagerImpl", Log.WARN)) {

			LogFacade.warn("MessagingManagerImpl", "addItem() doens't support " + child.getClass());
		}
	}

	@Override
	public void onInflateFinished() {
		
		//Do nothing for now
	}

	@Override
	public void onUnregistered2(String type) {

		// This check runs before any dispatch. Each event and query method performs it, while
		// observer registration and removal do not.
		checkInitialized();

		for (MessageObserver observer : observers.getSnapshot()) {

			observer.onUnregistered(type);
		}
	}

	@Override
	public void onMessage3(String type, Bundle data) {

		checkInitialized();

		for (MessageObserver observer : observers.getSnapshot()) {

			observer.onMessage2(type, data);
		}
	}

	@Override
	public void onRegistered2(String type, String regId) {

		checkInitialized();

		for (MessageObserver observer : observers.getSnapshot()) {

			observer.onRegistered(type, regId);
		}
	}

	@Override
	public void unregisterObserver(MessageObserver observer) {

		observers.remove(observer);
	}

	@Override
	public boolean isAvailable2() {

		checkInitialized();
		return strategy.isAnyAvailable(channels.getSnapshot());
	}

	@Override
	public Registration getRegistrationId2() {

		checkInitialized();
		return strategy.findRegistration(channels.getSnapshot());
	}

	@Override
	public Registration register2() throws Exception {

		checkInitialized();
		return strategy.register(channels.getSnapshot());
	}

}
