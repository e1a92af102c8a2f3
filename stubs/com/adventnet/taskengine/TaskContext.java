/*
 * Stand-in for the maker's task engine: the context of one task run (its schedule, the Task_Input
 * instance, the task class, the pool and the Default_Task_Input rows of that instance).
 */
package com.adventnet.taskengine;

import java.util.Iterator;

public class TaskContext {

    private final Long scheduleID;
    private final Long instanceID;
    private final String className;
    private final String poolName;
    private Iterator defaultTaskInputs;
    private String auditStatusMessage;

    public TaskContext(Long scheduleID, Long instanceID, String className, String poolName, Iterator defaultTaskInputs) {
        this.scheduleID = scheduleID;
        this.instanceID = instanceID;
        this.className = className;
        this.poolName = poolName;
        this.defaultTaskInputs = defaultTaskInputs;
    }

    public Long getScheduleID() {
        return scheduleID;
    }

    public Long getInstanceID() {
        return instanceID;
    }

    public String getClassName() {
        return className;
    }

    public String getPoolName() {
        return poolName;
    }

    /** Rows of Default_Task_Input (VARIABLE_NAME, VARIABLE_TYPE, VARIABLE_VALUE). */
    public Iterator getDefaultTaskInputs() {
        return defaultTaskInputs;
    }

    public void setDefaultTaskInputs(Iterator defaultTaskInputs) {
        this.defaultTaskInputs = defaultTaskInputs;
    }

    public String getAuditStatusMessage() {
        return auditStatusMessage;
    }

    public void setAuditStatusMessage(String auditStatusMessage) {
        this.auditStatusMessage = auditStatusMessage;
    }
}
