/*
 * Base for invisible fragments that run a task and tell registered listeners when it ends.
 * Listeners are held through weak references. finish2 posts a task to the UI thread that goes over
 * a snapshot of the listeners and sends each live one a FragmentEvent for this fragment.
 * onCreateView returns a GONE placeholder view, so the fragment shows nothing.
 */
package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.intel.android.util.SnapshotList;
import com.intel.android.concurrent.UIThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.fragment.FragmentEvent;

import java.lang.ref.WeakReference;

public abstract class TaskFragment extends ActionFragment implements
        TaskNotifier {

    private static final String TAG = "TaskFragment";

    /**
     * Weak references let listeners be collected without unregistering, and collected ones are
     * skipped when events are sent. The initial capacity is one.
     */
    private final SnapshotList<WeakReference> m_listeners = new SnapshotList<WeakReference>(1);

    @Override
    public void addListener(final TaskNotifier.TaskListener listener) {
        m_listeners.add(new WeakReference<TaskNotifier.TaskListener>(listener));
    }

    public void finish2() {
        if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "finish(), this = " + getClass().getName());
        }

        // With no listeners, nothing is posted.
        if (m_listeners.size() > 0) 
        {
        	UIThreadHandler.post(new Runnable() {
				
				public void run() 
				{
					// Iterates the list returned by getSnapshot rather than the live list.
					for (WeakReference<TaskNotifier.TaskListener> weakRef : m_listeners.getSnapshot()) 
					{
		                TaskNotifier.TaskListener listener = weakRef.get();
		                if (listener != null) 
		                {
		                    // Each listener receives its own FragmentEvent naming this fragment as
		                    // the source.
		                    listener.onTaskEvent(new FragmentEvent(TaskFragment.this));
		                }
		            }
				}
			});
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = new View(getActivity().getApplicationContext());
        v.setVisibility(View.GONE);
        return v;
    }
}
