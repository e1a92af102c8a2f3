/*
 * Stand-in for the maker's task engine: a task class named in the task engine's tables, run by
 * the scheduler with the context of one run.
 */
package com.adventnet.taskengine;

public interface Task {

    void executeTask(TaskContext context) throws TaskExecutionException;

    void stopTask() throws TaskExecutionException;
}
