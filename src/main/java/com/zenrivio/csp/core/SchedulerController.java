/*
 * Starts and stops the app's scheduled background tasks through a singleton that keeps the first
 * context it was given. start registers the channel, DA upload, enrollment and enrollment data
 * upload tasks, plus the instrumentation task when debug is enabled, and then starts the
 * scheduler, always returning true. stop hands a fresh intent for the task manager to its stop
 * method.
 */
package com.zenrivio.csp.core;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.csp.common.CSPPowerEvent;
import com.zenrivio.csp.common.CspConfig;
import com.zenrivio.csp.common.scheduler.CspScheduledTaskManager;
import com.zenrivio.csp.common.scheduler.ETaskType;

public class SchedulerController  {
    private static SchedulerController instance = null;
    /**
     * Static, and assigned from the constructor through this, so only the first getInstance
     * context is kept.
     */
    private static Context context = null;
    private CSPPowerEvent powerEvent;


    private SchedulerController(Context context){
        this.context = context;
        this.powerEvent = CSPPowerEvent.BatteryNormal;
    }

    public static SchedulerController getInstance(Context context) {
        if (instance == null) {
            instance = new SchedulerController(context);
        }
        return instance;
    }

    public boolean start(){
        Intent intent = new Intent(context,CspScheduledTaskManager.class);
        CspScheduledTaskManager cspScheduledTaskManager = CspScheduledTaskManager.getInstance();

        // Tasks are registered before startScheduler is called, and every call builds the same
        // intent for CspScheduledTaskManager.
        cspScheduledTaskManager.registerTask(context,intent, ETaskType.CHANNEL_TASK);
        cspScheduledTaskManager.registerTask(context,intent, ETaskType.DA_UPLOAD_TASK);
        cspScheduledTaskManager.registerTask(context,intent, ETaskType.ENROLLMENT_TASK);
        cspScheduledTaskManager.registerTask(context,intent, ETaskType.ENROLLMENT_DATA_UPLOAD_TASK);

      // The instrumentation task is added only in debug builds, matching the debugEnabled check in
      // LogApiInstru.
      if(CspConfig.debugEnabled) {
            cspScheduledTaskManager.registerTask(context, intent, ETaskType.INSTRUMENTATION_TASK);
        }

        cspScheduledTaskManager.startScheduler(context, intent);

        return true;
    }

    public void stop() {
        Intent intent = new Intent(context,CspScheduledTaskManager.class);
        CspScheduledTaskManager.getInstance().stop(context,intent);
    }
    
    
}
