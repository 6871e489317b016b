package com.zenrivio.framework;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.service.ServiceManager;
import com.zenrivio.fragment.toolkit.TaskFragment;

public class FrameworkCheckTask extends TaskFragment {

    /*
     * Waits in the background until the services are initialized, then
     * finishes the task.
     */
    @Override
    public void execute() {
        // waitInitialization() blocks, so it runs off the UI thread. finish2() then posts the
        // listener calls back to the UI thread.
        BackgroundExecutor.submit(new Runnable() {

            @Override
            public void run() {
                ServiceManager mgr = ServiceManager.getInstance(getActivity());

                mgr.waitInitialization();

                finish2();
            }
        });
    }
}
