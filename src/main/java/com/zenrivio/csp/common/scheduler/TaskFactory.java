package com.zenrivio.csp.common.scheduler;

import android.content.Context;

import com.zenrivio.csp.common.instrumentation.InstruDataUploadTask;
import com.zenrivio.csp.core.analytics.DAUploadTask;
import com.zenrivio.csp.core.device.EnrollmentDataUploadTask;
import com.zenrivio.csp.core.device.EnrollmentTask;
import com.zenrivio.csp.core.messaging.ChannelTask;

/**
 * class that accept the tasktype enum and return the created object of that type.
 */
public class TaskFactory
{

    /**
     * createTask
     * 
     * Creates and returns the object of required task
     * 
     * @param context
     *            - application context
     * @param tasktype
     *            - TaskType enum
     * @return SchedulerTask
     */
    public static SchedulerTask createTask(Context context, ETaskType tasktype)
    {

        // Types are matched by enum name. Any type not listed yields null.
        SchedulerTask task = null;

        if (tasktype.name().compareTo(ETaskType.DA_UPLOAD_TASK.name()) == 0)
            task = new DAUploadTask(context);
        else if (tasktype.name().compareTo(ETaskType.INSTRUMENTATION_TASK.name()) == 0)
            task = new InstruDataUploadTask(context);
        else if (tasktype.name().compareTo(ETaskType.ENROLLMENT_DATA_UPLOAD_TASK.name()) == 0)
            task = new EnrollmentDataUploadTask(context);
        else if (tasktype.name().compareTo(ETaskType.ENROLLMENT_TASK.name()) == 0)
            task = new EnrollmentTask(context);
        else if (tasktype.name().compareTo(ETaskType.CHANNEL_TASK.name()) == 0)
            task = new ChannelTask(context);

        if (task != null) {
            // The stored type is what registerTask and removeTask later match on.
            task.setTaskType(tasktype);
        }

        return task;
    }
}
