/*
 * Fans the branding progress events out to two listener sets and replays progress to observers
 * that join during a pass. Listeners added with addListener stay until they are removed. Observers
 * added with registerObserver are pending and are dropped once onBrandingFinished has been
 * delivered to them. Each event takes snapshots of both sets under the lock and posts one runnable
 * to the background handler, so callbacks run on that handler's thread in event order, pending
 * observers before permanent listeners. Three flags record how far the current pass has got, and
 * they are reset when it ends.
 */
package com.zenrivio.dynamicbranding;

import android.os.Handler;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.util.SnapshotList;

import java.util.Collection;

final class BrandingListenerNotifier implements BrandingListener {
	private final SnapshotList<BrandingListener> listeners = new SnapshotList<>();
	private final SnapshotList<BrandingListener> pendingListeners = new SnapshotList<>();
	/**
	 * Every delivery is posted here, so the callers of the on* methods never run listener code
	 * themselves.
	 */
	private final Handler process = BackgroundExecutor.getHandler();
	
	/**
	 * contentStarted is set by onBrandingStarted, secondaryStarted by onContentResult and finished
	 * by onSecondaryResult. onBrandingFinished clears all three.
	 */
	private boolean contentStarted = false, secondaryStarted = false, finished = false; 
	
	public synchronized void addListener(BrandingListener listener) {
		listeners.add(listener);
	}

	/** 
	 * Replays the progress of the current branding pass to the listener.
	 * While branding is not done, the listener is kept until the pass finishes.
	 */
	public synchronized void registerObserver(final BrandingListener listener, boolean duplicateTest) {
		// When the listener is already pending, add() changes nothing and the method returns
		// without any replay.
		if (duplicateTest) {
			if (!pendingListeners.add(listener))
				return;
		}
		
		// When duplicateTest is false, the observer is not kept and at once receives the full
		// sequence with result 0. Otherwise it receives the steps already passed, each with result
		// 0, and then the later events live.
		postBrandingStarted(listener, contentStarted, secondaryStarted, finished, !duplicateTest);
	}

	public synchronized void removeListener(BrandingListener listener) {
		listeners.remove(listener);
		pendingListeners.remove(listener);
	}

	private final void postBrandingStarted(final BrandingListener listener,
			final boolean startContent, final boolean startSecondary, final boolean finish, final boolean immediateFinished) {
		// Nothing is posted when no step has passed and no immediate finish is asked for. For
		// example, an observer registered before a pass starts just waits for the live events.
		if (startContent || startSecondary || finish || immediateFinished) {
			process.post(new Runnable() {
				@Override
				public void run() {
					// Example: with the flags true, true, false, the replay is onBrandingStarted
					// and onContentResult(0), with no onSecondaryResult.
					if (startContent || immediateFinished)
						listener.onBrandingStarted();
					if (startSecondary || immediateFinished)
						listener.onContentResult(0);
					if (finish || immediateFinished)
						listener.onSecondaryResult(0);
					if (immediateFinished)
						listener.onBrandingFinished(0);
				}
			});
		}
	}

	private final void notifyStarted(final Collection<BrandingListener> syncListeners, final Collection<BrandingListener> asycListeners) {
		if (syncListeners.size() > 0 || asycListeners.size() > 0) {
			process.post(new Runnable() {
				@Override
				public void run() {
					for (BrandingListener listener : syncListeners)
						listener.onBrandingStarted();
					for (BrandingListener listener : asycListeners)
						listener.onBrandingStarted();
				}
			});
		}
	}

	@Override
	public synchronized void onBrandingStarted() {
		this.contentStarted = true;
		// The flag and the snapshot change in one synchronized block. A registerObserver call
		// either lands before it, with no replay but inside the snapshot, or after it, with a
		// replay but outside the snapshot, so the observer gets this event once.
		this.notifyStarted(this.pendingListeners.getSnapshot(), this.listeners.getSnapshot());
	}

	private final void notifyContentResult(final Collection<BrandingListener> syncListeners, final Collection<BrandingListener> asycListeners,
			final int result) {
		if (syncListeners.size() > 0 || asycListeners.size() > 0) {
			process.post(new Runnable() {
				@Override
				public void run() {
					for (BrandingListener listener : syncListeners)
						listener.onContentResult(result);
					for (BrandingListener listener : asycListeners)
						listener.onContentResult(result);
				}
			});
		}
	}

	@Override
	public synchronized void onContentResult(int result) {
		this.secondaryStarted = true;
		this.notifyContentResult(this.pendingListeners.getSnapshot(), this.listeners.getSnapshot(), result);
	}

	private final void notifySecondaryResult(final Collection<BrandingListener> syncListeners, final Collection<BrandingListener> asycListeners,
			final int result) {
		if (syncListeners.size() > 0 || asycListeners.size() > 0) {
			process.post(new Runnable() {
				@Override
				public void run() {
					for (BrandingListener listener : syncListeners)
						listener.onSecondaryResult(result);
					for (BrandingListener listener : asycListeners)
						listener.onSecondaryResult(result);
				}
			});
		}
	}

	@Override
	public synchronized void onSecondaryResult(int result) {
		this.finished = true;
		this.notifySecondaryResult(this.pendingListeners.getSnapshot(), this.listeners.getSnapshot(), result);
	}

	private final void notifyFinished(final Collection<BrandingListener> syncListeners, final Collection<BrandingListener> asycListeners,
			final int result) {
		if (syncListeners.size() > 0 || asycListeners.size() > 0) {
			process.post(new Runnable() {
				@Override
				public void run() {
					for (BrandingListener listener : syncListeners)
						listener.onBrandingFinished(result);
					for (BrandingListener listener : asycListeners)
						listener.onBrandingFinished(result);
				}
			});
		}
	}

	@Override
	public synchronized void onBrandingFinished(int result) {
		// The snapshot is taken before the clear, so pending observers still receive
		// onBrandingFinished. The clear then drops them, and the flag reset readies the next pass.
		notifyFinished(this.pendingListeners.getSnapshot(), this.listeners.getSnapshot(), result);
		this.pendingListeners.clear();
		
		this.contentStarted = false; this.secondaryStarted = false; this.finished = false;
	}
}
