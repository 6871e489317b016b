package com.zenrivio.csp.common.scheduler;

/**
 * This class represents single task.
 */
public abstract class SchedulerTask
{

    /**
     * Execute the task
     * 
     * @return ETaskStatus, status of the execution
     */
    public abstract ETaskStatus execute();

    /**
     * Obtain delay after which task will be fired next time in the form of seconds.
     * 
     * @return long, delay value after which task needs to be fired again in seconds. If zero the task is due
     *         immediately. If it is negative the task is skipped by the scheduler.
     */
    public abstract long getFrequency();

    /**
     * Get the task name
     * 
     * @return String, name of the task
     */
    public abstract String getName();

    public ETaskType taskType;

    public int executionCount;

    public int refCount;

    public void setExecutionCount(final int executionCount)
    {
        this.executionCount = executionCount;
    }

    public void setTaskType(final ETaskType taskType)
    {
        this.taskType = taskType;
    }

    public ETaskType getTaskType()
    {
        return taskType;
    }

    /**
     * When this returns false, the delay is the frequency alone and ignores the last run time. For
     * example, frequency 60 always waits 60.
     */
    public boolean usesLastExecution()
    {
        return true;
    }

    public boolean isShared()
    {
        return false;
    }

    public int getExecutionCount()
    {
        return executionCount;
    }

    /**
     * A task that is not shared keeps refCount at 1 however often it is registered, so one
     * removeTask removes it. Shared tasks count registrations and need an equal number of
     * removals.
     */
    public int incrementRefCount()
    {

        if (isShared())
            refCount = refCount + 1;
        else
            refCount = 1;

        return refCount;
    }

    public int decrementRefCount()
    {
        if (isShared())
            refCount = refCount - 1;
        else
            refCount = 0;

        return refCount;
    }
}
