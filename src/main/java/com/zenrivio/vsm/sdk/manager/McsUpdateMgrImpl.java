/*
 * Runs engine updates one at a time through one shared EngineUpdater and reports each event to two
 * audiences: the listeners attached to each UpdateTask and the manager-wide observers. startUpdate
 * either queues a new task or joins the caller to the task already running or waiting.
 * startNextTask then moves the head of pendingTasks into currentTask and calls runTask. Engine
 * events arrive on the task's EngineCallback, which updates status and progress; onFinished clears
 * currentTask and starts the next queued task. queueLock guards currentTask and pendingTasks, and
 * cancellation either finishes pending tasks at once or asks the running one to stop.
 */
package com.zenrivio.vsm.sdk.manager;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.intel.android.util.SnapshotList;
import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.mcs.engine.EngineUpdater;
import com.zenrivio.vsm.sdk.BaseManager;
import com.zenrivio.vsm.sdk.McsUpdateMgr;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class McsUpdateMgrImpl extends BaseManager implements McsUpdateMgr {
	private static McsUpdateMgrImpl instance = null;
	private static Object instanceLock = new Object();

	private SnapshotList<UpdateObserver> observers = new SnapshotList<UpdateObserver>();

	/**
	 * The one engine used by every task; runTask registers each task's callback on it before
	 * starting an update.
	 */
	private final EngineUpdater engine = EngineUpdater.getInstance();

	/**
	 * Guards following members.
	 */
	private Object queueLock = new Object();
	/**
	 * Task whose engine update has been started and whose onFinished has not yet run; null when
	 * idle, and at most one task is here at a time.
	 */
	private UpdateTask currentTask = null;
	/**
	 * Tasks waiting for currentTask to clear, oldest first; startNextTask always takes index 0.
	 */
	private final List<UpdateTask> pendingTasks = new LinkedList<UpdateTask>();

	private McsUpdateMgrImpl(Context app) {

	}

	/**
	 * Returns null only when no instance exists yet and app is null; once the instance is created,
	 * later calls ignore app.
	 */
	public static McsUpdateMgrImpl getInstance(Context app) {
		synchronized (instanceLock) {
			if (instance == null) {
				if (app == null) {
					return null;
				}
				instance = new McsUpdateMgrImpl(app);
			}
		}
		return instance;
	}

	private void notifyUpdateStart(UpdateSession update) {
		LogFacade.debug("McsUpdateMgrImpl", "notifiyMcsUpdateStart.");
		if (!isActive())
			return;

		for (UpdateObserver listener : this.observers.getSnapshot()) {
			listener.onUpdateStarted(update);
		}
	}

	private void notifyUpdateProgress(UpdateSession update) {
		if (!isActive())
			return;

		for (UpdateObserver listener : this.observers.getSnapshot()) {
			listener.onUpdateProgress(update);
		}
	}

	/**
	 * Clears currentTask only if it is still the given task, so a finish from one task cannot
	 * clear a different current task.
	 */
	private void clearCurrentTask(UpdateTask task) {
		synchronized (queueLock) {
			if (this.currentTask == task) {
				this.currentTask = null;
			}
		}
	}

	/**
	 * Promotes the queue head only when nothing is running, so a call while busy does nothing.
	 * runTask is called after queueLock is released, so the engine is started without the lock
	 * held.
	 */
	private void startNextTask() {
		UpdateTask run_task = null;

		synchronized (queueLock) {
			if (this.currentTask == null && !this.pendingTasks.isEmpty()) {
				run_task = this.pendingTasks.remove(0);
				this.currentTask = run_task;
			}
		}

		if (run_task != null) {
			runTask(run_task);
		}
	}

	private void notifyUpdateFinish(UpdateSession update) {
		LogFacade.debug("McsUpdateMgrImpl", "notifyMcsUpdateFinish.");
		if (!isActive())
			return;

		for (UpdateObserver listener : this.observers.getSnapshot()) {
			listener.onUpdateFinished(update);
		}
	}

	/**
	 * The task's callback is attached before the update starts, so onUpdateStart and later events
	 * reach this task. installType 1 selects a local file; any other value uses the URL and its
	 * parameters.
	 */
	private void runTask(UpdateTask task) {
		task.attachEngine(this.engine);

		if (task.request.installType == 1) {
			// update from file
			this.engine.updateFromFile(task.request.filePath);
		} else {
			// update from url
			this.engine.updateFromUrl(task.request.url, task.request.urlParams);
		}
	}

	/**
	 * When nothing is running or queued, a new task is built from request. Otherwise request is
	 * not used: listener is added to the current task, or to the queue head if none runs, and that
	 * task is returned. Returns null while inactive.
	 */
	@Override
	public UpdateSession startUpdate(com.zenrivio.vsm.sdk.McsUpdateMgr.UpdateRequest request, UpdateObserver listener) {
		UpdateTask task = null;
		if (!isActive())
			return task;

		synchronized (queueLock) {
			if (currentTask == null && pendingTasks.isEmpty()) { // create one
				task = new UpdateTask(request, listener);
				pendingTasks.add(task);
			} else { // add listener to the task
				if (currentTask != null) {
					task = currentTask;
				} else {
					task = pendingTasks.get(0);
				}
				task.addListener(listener);
			}
		}

		// start the update task
		startNextTask();
		return task;
	}

	@Override
	public String getEngineVersion() {
		return this.engine.getVersion();
	}

	@Override
	public void addObserver(UpdateObserver listener) {
		this.observers.add(listener);
	}

	/**
	 * Pending tasks that selector picks (called with false) are removed and marked canceled, which
	 * reports their finish at once; a null selector cancels every pending task. With
	 * abort_current, the running task gets requestCancel if selector is null or picks it (called
	 * with true).
	 */
	@Override
	public void cancelUpdate(UpdateSelector selector, boolean abort_current) {
		LogFacade.debug("McsUpdateMgrImpl", "cancelMcsUpdate.");
		if (!isActive())
			return;

		synchronized (queueLock) {
			if (selector != null) { // cancel pending tasks
				for (Iterator<UpdateTask> it = this.pendingTasks.iterator(); it
						.hasNext();) {
					UpdateTask task = it.next();
					if (selector.select(task, false)) {
						it.remove();
						task.markCanceled();
					}
				}
			} else {
				for (UpdateTask task : this.pendingTasks) {
					task.markCanceled();
				}
				this.pendingTasks.clear();
			}

			// stop the current one as appropriate
			if (abort_current && this.currentTask != null) {
				if (selector == null || selector.select(currentTask, true)) {
					this.currentTask.requestCancel();
					// We will get notification when task is actually canceled.
				}
			}
		}
	}

	/**
	 * Backs UpdateSession.cancel. A task found in the pending queue is removed and finished as
	 * canceled immediately; otherwise requestCancel is applied to it.
	 */
	void cancelTask(UpdateTask task) {
		LogFacade.debug("McsUpdateMgrImpl", "cancelDeviceScan.");
		if (!isActive() || task == null) {
			return;
		}

		synchronized (queueLock) {
			// cancel the pending task if it exists
			for (Iterator<UpdateTask> it = this.pendingTasks.iterator(); it
					.hasNext();) {
				UpdateTask pending = it.next();
				if (task == pending) {
					it.remove();
					task.markCanceled();
					return;
				}
			}

			// cancel the current task
			task.requestCancel();
		}
	}

	@Override
	public UpdateSession getCurrentUpdate() {
		UpdateTask task = null;
		if (!isActive()) {
			return task;
		}

		synchronized (queueLock) {
			task = currentTask;
		}
		return task;
	}

	/**
	 * Drops listener from the manager observers and from every existing task's own list, so no
	 * task calls it again.
	 */
	@Override
	public void removeObserver(UpdateObserver listener) {
		this.observers.remove(listener);

		synchronized (queueLock) {
			if (this.currentTask != null) {
				this.currentTask.removeListener(listener);
			}

			for (UpdateTask task : this.pendingTasks) {
				task.removeListener(listener);
			}
		}
	}

	/**
	 * On release, queued tasks finish as canceled and the running one is asked to cancel.
	 */
	@Override
	protected void onRelease() {
		synchronized (queueLock) {
			for (UpdateTask task : this.pendingTasks) {
				task.markCanceled();
			}
			this.pendingTasks.clear();

			if (this.currentTask != null) {
				this.currentTask.requestCancel();
			}
		}
	}

	/**
	 * The updater task implementation.
	 *
	 */
	private final class UpdateTask implements UpdateSession {
		/**
		 * Describes the update request.
		 */
		final McsUpdateMgr.UpdateRequest request;
		/**
		 * Listeners of this task only; every task event goes to these first and then to the
		 * manager observers.
		 */
		private final SnapshotList<UpdateObserver> listeners = new SnapshotList<UpdateObserver>(1);

		/**
		 * Engine update callback.
		 */
		private final EngineUpdater.UpdateListener engineListener = new EngineCallback();

		/**
		 * Advanced by EngineCallback through Connecting, Downloading and Installing to Succeeded,
		 * Canceled or Failed; requestCancel sets Canceling and markCanceled sets Canceled.
		 */
		private McsUpdateMgr.Status status = McsUpdateMgr.Status.Ready;
		private float progress = 0; // 0 ~ 1.0
		/**
		 * Returned to the engine by isUpdated, and makes onFinished report Canceled for an
		 * unsuccessful run.
		 */
		private boolean cancelRequested = false;
		private volatile boolean rebootRequired = false;
		/**
		 * Non-null between attachEngine and detachEngine; read and written under this task's
		 * monitor.
		 */
		private EngineUpdater engine = null;

		public UpdateTask(McsUpdateMgr.UpdateRequest request, UpdateObserver listener) {
			this.request = request;
			if (listener != null) {
				this.listeners.add(listener);
			}
		}

		void attachEngine(EngineUpdater engine) {
			synchronized (this) {
				this.engine = engine;
				this.engine.addListener(engineListener);
			}
		}

		void addListener(UpdateObserver listener) {
			if (listener != null) {
				this.listeners.add(listener);
			}
		}

		@Override
		public UpdateRequest getRequest() {
			return this.request;
		}

		/**
		 * The reference is cleared under the task monitor and the callback removed outside it; a
		 * second call finds null and returns.
		 */
		void detachEngine() {
			EngineUpdater engine;
			synchronized (this) {
				if (this.engine == null)
					return;
				engine = this.engine;
				this.engine = null;
			}
			engine.removeListener(engineListener);
		}

		@Override
		public Status getStatus() {
			return this.status;
		}

		@Override
		public boolean isRebootRequired() {
			return this.rebootRequired;
		}

		@Override
		public float getProgress() {
			return this.progress;
		}

		@Override
		public void cancel() {
			cancelTask(this);
		}

		void removeListener(UpdateObserver listener) {
			this.listeners.remove(listener);
		}

		/**
		 * Only Ready, Connecting and Downloading move to Canceling; in any other status, such as
		 * Installing or a final one, the call has no effect.
		 */
		void requestCancel() {
			switch (this.status) {
			case Ready:
			case Connecting:
			case Downloading:
				this.cancelRequested = true;
				this.status = Status.Canceling;
				break;
			}
		}

		/**
		 * Finishes a task that never ran: status Canceled, progress 1, then its own listeners and
		 * the manager observers get onUpdateFinished.
		 */
		void markCanceled() {
			this.cancelRequested = true;
			this.status = Status.Canceled;
			this.progress = 1;

			for (UpdateObserver listener : this.listeners.getSnapshot()) {
				listener.onUpdateFinished(this);
			}
			notifyUpdateFinish(this);
		}

		/**
		 * Per download task callback.
		 *
		 */
		class EngineCallback implements EngineUpdater.UpdateListener {
			@Override
			public void onUpdateStart() {
				status = Status.Connecting;

				for (UpdateObserver listener : listeners.getSnapshot()) {
					listener.onUpdateStarted(UpdateTask.this);
				}
				notifyUpdateStart(UpdateTask.this);
			}

			/**
			 * downloaded/total fills the lower half and current_patch 1 adds the upper half.
			 * Example: 40 of 100 gives 0.4 * 0.5 = 0.2; with current_patch 1 it is 0.7, and when
			 * downloaded equals total the status becomes Installing. A zero total skips the
			 * division.
			 */
			@Override
			public void onUpdateStatus(int downloaded, int total,
					int current_patch) {
				status = Status.Downloading;

				if (total != 0) {
					progress = ((float) downloaded) / total;
					progress *= 0.5f;
				}

				if (1 == current_patch) {
					progress += 0.5f;
					if (downloaded == total) {
						status = Status.Installing;
					}
				}

				for (UpdateObserver listener : listeners.getSnapshot()) {
					listener.onUpdateProgress(UpdateTask.this);
				}
				notifyUpdateProgress(UpdateTask.this);
			}

			/**
			 * Profiles go only to the manager observers, not to the task's own listeners.
			 */
			@Override
			public void onProfile(UpdateProfile profile) {
				if (!isActive())
					return;

				for (UpdateObserver listener : observers.getSnapshot()) {
					listener.onUpdateProfile(profile);
				}
			}

			/**
			 * Success takes precedence; an unsuccessful run is Canceled if the engine says so or a
			 * cancel was requested, otherwise Failed.
			 */
			@Override
			public void onFinished(boolean success, boolean cancelled,
					boolean reboot) {
				if (success) {
					status = Status.Succeeded;
				} else if (cancelled || cancelRequested) {
					status = Status.Canceled;
				} else {
					status = Status.Failed;
				}

				progress = 1; // done
				rebootRequired = reboot;

				// currentTask has to be cleared before startNextTask below, because that method
				// starts a task only when currentTask is null.
				detachEngine();
				clearCurrentTask(UpdateTask.this);

				for (UpdateObserver listener : listeners.getSnapshot()) {
					listener.onUpdateFinished(UpdateTask.this);
				}
				notifyUpdateFinish(UpdateTask.this);

				startNextTask();
			}

			/**
			 * Reports cancelRequested to the engine through this listener method.
			 */
			@Override
			public boolean isUpdated() {
				return cancelRequested;
			}
		}
	}
};
