/*
 * Stand-in for the maker's task engine scheduler. Its tables: TaskEngine_Task (TASK_NAME,
 * CLASS_NAME of a Task), Schedule (SCHEDULE_NAME, TIME_PERIOD in seconds; none for a one-time
 * schedule; DAY_OF_MONTH for a monthly one, run on that date of each month), Task_Input (one scheduled task: SCHEDULE_ID, TASK_ID, ADMIN_STATUS 3 enabled / 4
 * disabled, SCHEDULE_TIME of the next run in epoch milliseconds, POOL_NAME) and Default_Task_Input
 * (VARIABLE_NAME/VARIABLE_TYPE/VARIABLE_VALUE rows of a Task_Input instance). Due tasks run one
 * after another on the scheduler's thread; a task that throws is logged and keeps its schedule.
 * A one-time schedule is disabled after its run.
 */
package com.adventnet.taskengine.internal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.Calendar;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerBean implements Scheduler {

    private static final Logger logger = Logger.getLogger(SchedulerBean.class.getName());

    static final Integer ENABLED = 3;
    static final Integer DISABLED = 4;

    private ScheduledExecutorService timer;

    private static Persistence persistence() {
        return (Persistence) BeanUtil.lookup("Persistence");
    }

    private static Row row(String table, String column, Object value) throws Exception {
        return persistence().get(table, new Criteria(new Column(table, column), value, QueryConstants.EQUAL)).getFirstRow(table);
    }

    public synchronized void start(long pollMillis) {
        timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "TaskEngine");
                t.setDaemon(true);
                return t;
            }
        });
        timer.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                runDueTasks();
            }
        }, 0, pollMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
    }

    void runDueTasks() {
        try {
            Criteria due = new Criteria(new Column("Task_Input", "ADMIN_STATUS"), ENABLED, QueryConstants.EQUAL)
                    .and(new Criteria(new Column("Task_Input", "SCHEDULE_TIME"), System.currentTimeMillis(), QueryConstants.LESS_EQUAL));
            Iterator inputs = persistence().get("Task_Input", due).getRows("Task_Input");
            while (inputs.hasNext()) {
                Row input = (Row) inputs.next();
                Row schedule = row("Schedule", "SCHEDULE_ID", input.get("SCHEDULE_ID"));
                Long period = (Long) schedule.get("TIME_PERIOD");
                Number day = (Number) schedule.get("DAY_OF_MONTH");
                // The next run is set before this one, so a task that fails or hangs keeps its schedule.
                UpdateQuery next = new UpdateQueryImpl("Task_Input");
                next.setCriteria(new Criteria(new Column("Task_Input", "INSTANCE_ID"), input.get("INSTANCE_ID"), QueryConstants.EQUAL));
                if (period == null || period <= 0) {
                    next.setUpdateColumn("ADMIN_STATUS", DISABLED);
                } else if (day != null) {
                    Calendar month = Calendar.getInstance();
                    month.setTimeInMillis((Long) input.get("SCHEDULE_TIME"));
                    do {
                        month.set(Calendar.DAY_OF_MONTH, 1);
                        month.add(Calendar.MONTH, 1);
                        month.set(Calendar.DAY_OF_MONTH, Math.min(day.intValue(), month.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    } while (month.getTimeInMillis() <= System.currentTimeMillis());
                    next.setUpdateColumn("SCHEDULE_TIME", month.getTimeInMillis());
                } else {
                    next.setUpdateColumn("SCHEDULE_TIME", System.currentTimeMillis() + period * 1000);
                }
                persistence().update(next);
                try {
                    executeTask(createContext(input));
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, "Task of the instance " + input.get("INSTANCE_ID") + " failed", e);
                }
            }
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Cannot read the due tasks", e);
        }
    }

    public TaskContext executeNow(long instanceID) throws Exception {
        Row input = row("Task_Input", "INSTANCE_ID", instanceID);
        if (input == null) {
            throw new IllegalArgumentException("No task input " + instanceID);
        }
        return executeTask(createContext(input));
    }

    private TaskContext createContext(Row input) throws Exception {
        Iterator defaults = persistence().get("Default_Task_Input",
                new Criteria(new Column("Default_Task_Input", "INSTANCE_ID"), input.get("INSTANCE_ID"), QueryConstants.EQUAL))
                .getRows("Default_Task_Input");
        String className = (String) row("TaskEngine_Task", "TASK_ID", input.get("TASK_ID")).get("CLASS_NAME");
        return new TaskContext((Long) input.get("SCHEDULE_ID"), (Long) input.get("INSTANCE_ID"), className,
                (String) input.get("POOL_NAME"), defaults);
    }

    public TaskContext executeTask(TaskContext context) throws Exception {
        Task task = (Task) Class.forName(context.getClassName()).getDeclaredConstructor().newInstance();
        task.executeTask(context);
        logger.log(Level.INFO, "Task {0} done: {1}", new Object[] {context.getClassName(), context.getAuditStatusMessage()});
        return context;
    }

    /**
     * Adds the Task_Input row of taskInput (with any Default_Task_Input rows) under the named
     * schedule and task, enabled unless its ADMIN_STATUS says otherwise, first run offset seconds
     * from now. The other arguments are not used.
     */
    public DataObject scheduleTask(String scheduleName, String taskName, DataObject taskInput, int rescheduleMode,
            int offset, int taskType, int transactionTime) throws Exception {
        Row schedule = row("Schedule", "SCHEDULE_NAME", scheduleName);
        Row task = row("TaskEngine_Task", "TASK_NAME", taskName);
        if (schedule == null || task == null) {
            throw new IllegalArgumentException("No schedule " + scheduleName + " or task " + taskName);
        }
        Row input = taskInput.getFirstRow("Task_Input");
        input.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        input.set("TASK_ID", task.get("TASK_ID"));
        if (input.get("ADMIN_STATUS") == null) {
            input.set("ADMIN_STATUS", ENABLED);
        }
        input.set("SCHEDULE_TIME", System.currentTimeMillis() + offset * 1000L);
        return persistence().add(taskInput);
    }

    /** Default_Task_Input rows go with their Task_Input rows (cascade). */
    public void unscheduleTask(long scheduleID, long taskID) throws Exception {
        persistence().delete(new Criteria(new Column("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL)
                .and(new Criteria(new Column("Task_Input", "TASK_ID"), taskID, QueryConstants.EQUAL)));
    }

    public void unscheduleTaskInput(long instanceID) throws Exception {
        persistence().delete(new Criteria(new Column("Task_Input", "INSTANCE_ID"), instanceID, QueryConstants.EQUAL));
    }

    public void unscheduleTaskInput(DataObject input) throws Exception {
        Iterator rows = input.getRows("Task_Input");
        while (rows.hasNext()) {
            unscheduleTaskInput((Long) ((Row) rows.next()).get("INSTANCE_ID"));
        }
    }
}
