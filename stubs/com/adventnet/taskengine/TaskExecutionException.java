/*
 * Stand-in for the maker's task engine: failure of one task run.
 */
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {

    public TaskExecutionException(Throwable cause) {
        super(cause);
    }
}
