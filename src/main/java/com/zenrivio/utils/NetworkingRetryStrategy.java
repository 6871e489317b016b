/*
 * Retries a callback over the network: each attempt is first offered to an optional delegate
 * backoff, and when that declines, the callback is held until the network meets the restriction.
 * While a callback is held, this object is registered as a network change observer; postToHandler
 * queues run on the base class handler, and run posts the held callback once the restriction
 * holds. The held callback and its registration are shared by schedule, cancel and run and are
 * changed only inside synchronized blocks. BackoffBase's isExpired ends the retries once the
 * elapsed or try limits pass.
 */
package com.zenrivio.utils;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.zenrivio.network.NetworkChangedObserver;
import com.zenrivio.network.NetworkManagerDelegate;
import com.zenrivio.network.NetworkRestriction;

public final class NetworkingRetryStrategy extends BackoffBase implements NetworkChangedObserver, Runnable {
	private final Context              context;
	private final NetworkRestriction   restriction;
	private final long                 delayAfterConnected;
	private final Backoff.Delegate     backoffDelegate;
	/**
	 * Counts this object's own network-wait attempts; schedule resets it to 1 when the caller
	 * starts over with iteration 1.
	 */
	private       long                 selfTryCount       = 1;
	/**
	 * Iteration number passed to the delegate; it rises by one per accepted delegation and is
	 * reset to 1 each time the network comes back in run.
	 */
	private       long                 delegateTryCount   = 1;
	/**
	 * Non-null exactly while this object is registered as a network change observer.
	 */
	private       Runnable             callback           = null;

	protected NetworkingRetryStrategy(Context context, NetworkRestriction restriction,
	                                  long delayAfterConnected, Backoff.Delegate backoffDelegate,
	                                  long elapsedLimit, long tryLimit, long master)
	{
		super(elapsedLimit, tryLimit, master);
		this.context             = context.getApplicationContext();
		this.restriction         = restriction;
		this.delayAfterConnected = delayAfterConnected;
		this.backoffDelegate     = backoffDelegate;
	}

	@Override
	public void postToHandler() {
		getHandler().post(this);
	}

	private void cancelDelegate(Runnable callback) {
		if (backoffDelegate != null) {
			backoffDelegate.cancel(callback);
		}
	}

	private boolean scheduleDelegate(Runnable callback, long iterationNumber) {
		// Short-circuit order matters: the delegate is consulted only when one is set and the
		// restriction is currently satisfied, so with no usable network the callback always falls
		// back to waiting here.
		return ((backoffDelegate != null) && restriction.isSatisfied(context) &&
		        backoffDelegate.schedule(callback, iterationNumber));
	}

	private void registerCallback(Runnable callback) {
		// Registers as an observer only on the change from no callback to one; a second call
		// replaces the held callback and keeps the existing registration.
		if (this.callback == null) {
			final NetworkManagerDelegate networkManager = new NetworkManagerDelegate(context);
			networkManager.registerNetworkChangedObserver(this);
		}
		this.callback = callback;
	}

	private void unregisterCallback(Runnable callback) {
		// Compares by identity, so cancelling a callback that is not the held one leaves the
		// registration and held callback in place.
		if (callback == this.callback) {
			final NetworkManagerDelegate networkManager = new NetworkManagerDelegate(context);
			networkManager.unregisterNetworkChangedObserver(this);
			this.callback = null;
		}
	}

	@Override
	public void run() {
		// When the restriction is still unsatisfied, nothing changes and the callback stays held
		// for the next network event.
		if (restriction.isSatisfied(context)) {
			if (LogFacade.isLoggable("NetworkingRetryStrategy", 3)) {
				LogFacade.debug("NetworkingRetryStrategy", "Network established! this = " + this);
			}
			synchronized (this) {
				if (this.callback != null) {
					// Posts the callback after the base delay plus the connected delay, e.g. 2000
					// + 500 gives 2500 ms, then unregisters, which clears the held callback so a
					// repeated event posts it only once.
					this.delegateTryCount = 1;
					getHandler().postDelayed(this.callback, getDelay() + delayAfterConnected);
					unregisterCallback(this.callback);
				}
			}
		}
	}

	@Override
	public void cancel(Runnable callback) {
		if (LogFacade.isLoggable("NetworkingRetryStrategy", 3)) {
			LogFacade.debug("NetworkingRetryStrategy", "cancel(" + callback + "), this = " + this);
		}
		synchronized (this) {
			unregisterCallback(callback);
		}
		// Removes any post already queued by run and cancels the delegate's copy, whether or not
		// the callback was held here.
		getHandler().removeCallbacks(callback);
		cancelDelegate(callback);
	}

	@Override
	public boolean schedule(Runnable callback, long iterationNumber) {
		boolean rc = true;
		if (LogFacade.isLoggable("NetworkingRetryStrategy", 3)) {
			LogFacade.debug("NetworkingRetryStrategy", "schedule(" + callback + ", " + iterationNumber + "), this = " + this);
		}
		// Iteration 1 marks a new retry sequence, so the self-attempt count starts over; the
		// delegate count is not reset here.
		if (1 == iterationNumber) {
			this.selfTryCount = 1;
		}

		// Checked first with a try count of 1, logged as the elapsed-time expiry, so an expired
		// sequence is never delegated or held.
		if (isExpired(1)) {
			LogFacade.debug("NetworkingRetryStrategy", "Expired (elapsed time)!");
			rc = false;
		}
		else if (scheduleDelegate(callback, this.delegateTryCount)) {
			LogFacade.debug("NetworkingRetryStrategy", "Delegated!");
			// For example, the first accepted delegation passes 1 to the delegate and leaves the
			// count at 2 for the next.
			delegateTryCount += 1;
		}
		else if (isExpired(this.selfTryCount)) {
			LogFacade.debug("NetworkingRetryStrategy", "Expired!");
			rc = false;
		}
		else {
			synchronized (this) {
				registerCallback(callback);
			}
			this.selfTryCount += 1;
			LogFacade.debug("NetworkingRetryStrategy", "Scheduled!");
		}
		// False only on expiry; delegated or held attempts both report true.
		return rc;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(256);
		sb.append("NetworkingRetryStrategy { ");

		sb.append("mRestriction = ").append(restriction);
		sb.append(", mDelayAfterConnected = ").append(delayAfterConnected);
		sb.append(", mBackoffDelegate = ").append(backoffDelegate);
		sb.append(", mSelfTryCount = ").append(selfTryCount);
		sb.append(", mDelegateTryCount = ").append(delegateTryCount);
		sb.append(", mCallback = ").append(callback);

		sb.append(" }");
		return sb.toString();
	}

	public static class Builder {
		/**
		 * Defaults allow any network, use no delegate and set both limits to Long.MAX_VALUE.
		 */
		private NetworkRestriction  restriction         = NetworkRestriction.Any;
		private long                delayAfterConnected = 0;
		private Backoff.Delegate    backoffDelegate     = null;
		private long                elapsedLimit        = Long.MAX_VALUE;
		private long                tryLimit            = Long.MAX_VALUE;
		private long                connectedDelay      = 0;

		public Builder setDelayAfterConnected(long delayAfterConnected) {
			this.delayAfterConnected = delayAfterConnected;
			return this;
		}

		public Builder setBackoffDelegate(Backoff.Delegate backoffDelegate) {
			this.backoffDelegate = backoffDelegate;
			return this;
		}

		public Builder setElapsedLimit(long elapsedLimit) {
			this.elapsedLimit = elapsedLimit;
			return this;
		}

		public Builder setConnectedDelay(long connectedDelay) {
		    this.connectedDelay = connectedDelay;
			return this;
        }

		public NetworkingRetryStrategy build(Context context) {
			// The connected delay is passed to BackoffBase as its master argument, separate from
			// the delay added in run.
			return new NetworkingRetryStrategy(context, restriction, delayAfterConnected,
					backoffDelegate, elapsedLimit, tryLimit, connectedDelay);
		}
	}
}
