/*
 * Task-engine task whose run calls EventDispatcher.dispatchEvents, wrapping any exception in
 * TaskExecutionException for the engine. stopTask only logs.
 */
package com.adventnet.iam.mickey;

import com.adventnet.iam.EventDispatcher;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EventNotificationTask implements Task {

    private static final Logger logger = Logger.getLogger(EventNotificationTask.class.getName());
  
    public void stopTask() throws TaskExecutionException {
        logger.log(Level.FINE, "stopTask called..");
    }

    public void executeTask(TaskContext context) throws TaskExecutionException {
        logger.log(Level.FINE, "executeTask called..");
        try {
            EventDispatcher.dispatchEvents();
        } catch (Exception ex) {
            throw new TaskExecutionException(ex);
        }
    }
}
