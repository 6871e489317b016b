package com.zenrivio.fragment.toolkit;

import com.zenrivio.fragment.FragmentEvent;

/**
 * A task that is executed and tells its listeners when it has finished.
 */
public interface TaskNotifier {
    interface TaskListener {
        void onTaskEvent(FragmentEvent e);
    }

    void execute();

    void addListener(TaskListener listener);
}
