/*
 * Stand-in for the maker's task engine: the scheduler as its starter sees it.
 */
package com.adventnet.taskengine;

public interface Scheduler {

    /** Runs the due enabled Task_Input rows, looking every pollMillis milliseconds. */
    void start(long pollMillis);

    void stop();

    /** Runs one Task_Input instance at once in the calling thread, whatever its status and time. */
    TaskContext executeNow(long instanceID) throws Exception;
}
