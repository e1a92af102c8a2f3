/*
 * Before each test, adds two schedules and two task classes, then lets a scheduler bean pick up
 * Task_Input rows or runs them on demand. Task classes report back through the static RUNS list or
 * by throwing, and a log handler on SchedulerBean's logger catches the failure. The assertions
 * then read what ran, with which context, and how each row's status and next time changed. The
 * seed rows are first deleted by name so reruns start clean, and one DataObject gathers rows until
 * per.add saves them.
 */
package com.adventnet.sym.adsm.common.server.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.iam.mickey.ISCSchedulerBean;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.TestDatabase;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.adventnet.taskengine.util.PersistenceUtil;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The task engine, through the IAM glue's scheduler bean, runs the Task classes its tables name, on
 * MariaDB: due enabled rows at once with their context, a failing task logged with its schedule
 * kept, disabled rows only when asked.
 */
public class TaskEngineTest
{
	/**
	 * Shared by every RecordingTask the engine creates; it is synchronized because tasks run on
	 * scheduler threads while the test reads the list.
	 */
	static final List<TaskContext> RUNS = Collections.synchronizedList(new ArrayList<TaskContext>());

	public static class RecordingTask implements Task
	{
		public void executeTask(TaskContext context)
		{
			RUNS.add(context);
		}

		public void stopTask()
		{
		}
	}

	/**
	 * Throws on every run so the engine's failure path can be checked.
	 */
	public static class FailingTask implements Task
	{
		public void executeTask(TaskContext context) throws TaskExecutionException
		{
			throw new TaskExecutionException(new IllegalStateException("no domain configured"));
		}

		public void stopTask()
		{
		}
	}

	private Persistence per;
	/**
	 * Gathers rows from add until per.add saves them; setUp replaces it with an empty object after
	 * saving.
	 */
	private DataObject dobj;
	private Row daily, once, recording, failing;

	/**
	 * Only queues the row in dobj and writes nothing yet, but generated ids such as INSTANCE_ID
	 * can be read at once, so later rows can refer to earlier ones before the save.
	 */
	private Row add(String table, Object... columnsAndValues) throws Exception
	{
		Row row = new Row(table);
		for(int i = 0; i < columnsAndValues.length; i += 2)
		{
			row.set((String)columnsAndValues[i], columnsAndValues[i + 1]);
		}
		dobj.addRow(row);
		return row;
	}

	/**
	 * Reads the stored row again, so assertions see what the engine wrote rather than the
	 * in-memory Row.
	 */
	private Row taskInput(Long id) throws Exception
	{
		return per.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), id, QueryConstants.EQUAL)).getFirstRow("Task_Input");
	}

	@BeforeEach
	void setUp() throws Exception
	{
		TestDatabase.useMysql();
		per = (Persistence)BeanUtil.lookup("Persistence");
		// Removes rows with these names left by an earlier run, so the names are unique when they
		// are added again below.
		per.delete(new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), new String[]{"TestRecording", "TestFailing"}, QueryConstants.IN));
		per.delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), new String[]{"TestDaily", "TestOnce"}, QueryConstants.IN));
		dobj = per.constructDataObject();
		// The daily period that the failing row's next time is checked against further down.
		daily = add("Schedule", "SCHEDULE_NAME", "TestDaily", "TIME_PERIOD", 86400L);
		// No period: a one-time schedule, which the engine disables after it runs.
		once = add("Schedule", "SCHEDULE_NAME", "TestOnce");
		recording = add("TaskEngine_Task", "TASK_NAME", "TestRecording", "CLASS_NAME", RecordingTask.class.getName());
		failing = add("TaskEngine_Task", "TASK_NAME", "TestFailing", "CLASS_NAME", FailingTask.class.getName());
		per.add(dobj);
		dobj = per.constructDataObject();
	}

	@Test
	void scheduledTasksRun() throws Exception
	{
		// One second in the past, so every enabled row is already due on the first poll.
		long due = System.currentTimeMillis() - 1000;
		// Rows 0 to 2 are enabled (ADMIN_STATUS 3) and due, and row 3 has status 4 and must not
		// run until executeNow; only row 0 gets a pool name and a default input.
		Row[] inputs = {
			add("Task_Input", "SCHEDULE_ID", daily.get("SCHEDULE_ID"), "TASK_ID", recording.get("TASK_ID"), "ADMIN_STATUS", 3, "SCHEDULE_TIME", due, "POOL_NAME", "reports"),
			add("Task_Input", "SCHEDULE_ID", daily.get("SCHEDULE_ID"), "TASK_ID", failing.get("TASK_ID"), "ADMIN_STATUS", 3, "SCHEDULE_TIME", due),
			add("Task_Input", "SCHEDULE_ID", once.get("SCHEDULE_ID"), "TASK_ID", recording.get("TASK_ID"), "ADMIN_STATUS", 3, "SCHEDULE_TIME", due),
			add("Task_Input", "SCHEDULE_ID", daily.get("SCHEDULE_ID"), "TASK_ID", recording.get("TASK_ID"), "ADMIN_STATUS", 4, "SCHEDULE_TIME", due)};
		add("Default_Task_Input", "INSTANCE_ID", inputs[0].get("INSTANCE_ID"), "VARIABLE_NAME", "SCHEDULE_ID", "VARIABLE_TYPE", "java.lang.Long", "VARIABLE_VALUE", "77");
		per.add(dobj);
		Long[] ids = new Long[inputs.length];
		for(int i = 0; i < ids.length; i++)
		{
			ids[i] = (Long)inputs[i].get("INSTANCE_ID");
		}

		final List<LogRecord> failures = Collections.synchronizedList(new ArrayList<LogRecord>());
		Handler handler = new Handler()
		{
			public void publish(LogRecord record)
			{
				// Keeps only SEVERE records whose message names the failing row's id with a space
				// on each side, so for example id 12 does not match 123.
				if(record.getLevel() == Level.SEVERE && String.valueOf(record.getMessage()).contains(" " + ids[1] + " "))
				{
					failures.add(record);
				}
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		Logger.getLogger(SchedulerBean.class.getName()).addHandler(handler);
		RUNS.clear();
		SchedulerBean scheduler = new ISCSchedulerBean();
		scheduler.start(100);
		// Polls up to 100 times at 100 ms, about 10 s, until both enabled recording rows have run
		// and the failure is logged, then waits 300 ms more before stopping so that work still in
		// progress can finish before the counts are checked.
		for(int i = 0; i < 100 && (RUNS.size() < 2 || failures.isEmpty()); i++)
		{
			Thread.sleep(100);
		}
		Thread.sleep(300);
		scheduler.stop();
		Logger.getLogger(SchedulerBean.class.getName()).removeHandler(handler);

		// each enabled due row ran once, the disabled one did not
		assertEquals(2, RUNS.size());
		// The two runs can finish in either order, so the context for row 0 is picked by its
		// instance id.
		TaskContext context = RUNS.get(0).getInstanceID().equals(ids[0]) ? RUNS.get(0) : RUNS.get(1);
		assertEquals(ids[0], context.getInstanceID());
		assertEquals(daily.get("SCHEDULE_ID"), context.getScheduleID());
		assertEquals("reports", context.getPoolName());
		// There is exactly one default input, the one added for row 0, with its value kept as the
		// string 77.
		Iterator defaults = context.getDefaultTaskInputs();
		Row variable = (Row)defaults.next();
		assertEquals("77", variable.get("VARIABLE_VALUE"));
		assertTrue(!defaults.hasNext());

		// the failure is logged with its cause and the failing row keeps its daily schedule
		assertEquals(1, failures.size());
		assertTrue(failures.get(0).getThrown() instanceof TaskExecutionException);
		Row failed = taskInput(ids[1]);
		assertEquals(3, ((Number)failed.get("ADMIN_STATUS")).intValue());
		// The next time must be about a day ahead: 86,000,000 ms leaves a small margin below a
		// full day for the time the test itself took.
		assertTrue((Long)failed.get("SCHEDULE_TIME") > System.currentTimeMillis() + 86000000L);
		// a one-time schedule is disabled after its run
		assertEquals(4, ((Number)taskInput(ids[2]).get("ADMIN_STATUS")).intValue());

		// a disabled row runs only when asked, at once
		assertEquals(ids[3], scheduler.executeNow(ids[3]).getInstanceID());
		assertEquals(3, RUNS.size());
	}

	@Test
	void scheduleAndUnscheduleWithDefaultInputs() throws Exception
	{
		// as ISCSchedulerBean adds them: default inputs keyed by the new Task_Input's instance id
		Row input = add("Task_Input");
		add("Default_Task_Input", "INSTANCE_ID", input.get("INSTANCE_ID"), "VARIABLE_NAME", "ZUID", "VARIABLE_TYPE", "java.lang.Long", "VARIABLE_VALUE", "42");
		SchedulerBean scheduler = new ISCSchedulerBean();
		// scheduleTask saves the queued input and its default input under the named schedule and
		// task, and the stored input comes back with status 3.
		scheduler.scheduleTask("TestDaily", "TestRecording", dobj, 0, 0, 0, 0);
		long scheduleId = (Long)daily.get("SCHEDULE_ID"), taskId = (Long)recording.get("TASK_ID");
		DataObject stored = PersistenceUtil.getAllTaskInput(scheduleId, taskId);
		assertEquals(3, ((Number)stored.getFirstValue("Task_Input", "ADMIN_STATUS")).intValue());
		assertEquals("42", stored.getFirstValue("Default_Task_Input", "VARIABLE_VALUE"));
		RUNS.clear();
		scheduler.executeNow((Long)input.get("INSTANCE_ID"));
		assertEquals("ZUID", ((Row)RUNS.get(0).getDefaultTaskInputs().next()).get("VARIABLE_NAME"));
		// Unscheduling removes every Task_Input for the schedule and task pair, as the empty read
		// shows.
		scheduler.unscheduleTask(scheduleId, taskId);
		assertTrue(PersistenceUtil.getAllTaskInput(scheduleId, taskId).isEmpty());
	}
}
