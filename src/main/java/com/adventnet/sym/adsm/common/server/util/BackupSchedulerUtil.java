package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.db.adapter.AbstractDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.struts.validator.DynaValidatorForm;

/**
 * The automatic backup of the program's database: its schedule (created disabled on first use) and
 * the backup itself, a zip of the database written by the DB adapter with the database's own dump
 * tool (db.home/bin). As the schedule's task it backs up into the folder of its input
 * adssp.admin.customization.dbbackup_scheduler.
 */
public class BackupSchedulerUtil implements Task
{
	private static Logger logger = Logger.getLogger(BackupSchedulerUtil.class.getName());
	private static final String SCHEDULE_NAME = "DBBackupScheduler";
	private static final String DIR_VARIABLE = "adssp.admin.customization.dbbackup_scheduler";

	/** Fills the form with the stored backup schedule. */
	public static void setScheduledProps(DynaValidatorForm bean) throws Exception
	{
		Persistence per = CommonUtil.getPersistence();
		Row schedule = row(per, "Schedule", "SCHEDULE_NAME", SCHEDULE_NAME);
		if (schedule == null)
		{
			schedule = createSchedule(per);
		}
		Object scheduleId = schedule.get("SCHEDULE_ID");
		Row input = row(per, "Task_Input", "SCHEDULE_ID", scheduleId);
		Row details = row(per, "ADSMScheduleDetails", "SCHEDULE_ID", scheduleId);
		bean.set("SCHEDULE_ID", scheduleId);
		bean.set("SCHEDULE_NAME", SCHEDULE_NAME);
		bean.set("TASK_ID", input.get("TASK_ID"));
		bean.set("DESCRIPTION", details.get("DESCRIPTION"));
		bean.set("SCHEDULE_TYPE", details.get("SCHEDULE_TYPE"));
		for (String column : new String[] {"TIME_OF_DAY", "MINS_OF_HOUR", "DAY_OF_WEEK", "DATE_OF_MONTH"})
		{
			bean.set(column, details.get(column));
		}
		bean.set("TIME_PERIOD", details.get("TIME_OF_DAY"));
		bean.set("HOURLY_MINS_OF_HOUR", details.get("MINS_OF_HOUR"));
		DataObject variables = per.get("Default_Task_Input", new Criteria(new Column("Default_Task_Input", "INSTANCE_ID"), input.get("INSTANCE_ID"), QueryConstants.EQUAL)
				.and(new Criteria(new Column("Default_Task_Input", "VARIABLE_NAME"), DIR_VARIABLE, QueryConstants.EQUAL)));
		if (!variables.isEmpty())
		{
			bean.set("BACKUP_LOCATION", variables.getFirstValue("Default_Task_Input", "VARIABLE_VALUE"));
		}
	}

	private static Row row(Persistence per, String table, String column, Object value) throws Exception
	{
		return per.get(table, new Criteria(new Column(table, column), value, QueryConstants.EQUAL)).getFirstRow(table);
	}

	/** The backup schedule, daily at midnight, with its task disabled until the schedule is saved. */
	private static Row createSchedule(Persistence per) throws Exception
	{
		Row task = row(per, "TaskEngine_Task", "CLASS_NAME", BackupSchedulerUtil.class.getName());
		DataObject dobj = per.constructDataObject();
		if (task == null)
		{
			task = new Row("TaskEngine_Task");
			task.set("TASK_NAME", "DBBackupTask");
			task.set("CLASS_NAME", BackupSchedulerUtil.class.getName());
			dobj.addRow(task);
		}
		Row schedule = new Row("Schedule");
		schedule.set("SCHEDULE_NAME", SCHEDULE_NAME);
		schedule.set("TIME_PERIOD", 86400L);
		dobj.addRow(schedule);
		per.add(dobj);
		dobj = per.constructDataObject();
		Row input = new Row("Task_Input");
		input.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
		input.set("TASK_ID", task.get("TASK_ID"));
		input.set("ADMIN_STATUS", 4);
		input.set("SCHEDULE_TIME", 0L);
		dobj.addRow(input);
		Row details = new Row("ADSMScheduleDetails");
		details.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
		details.set("DESCRIPTION", DIR_VARIABLE);
		details.set("SCHEDULE_TYPE", "Daily");
		for (String column : new String[] {"TIME_OF_DAY", "MINS_OF_HOUR", "DAY_OF_WEEK", "DATE_OF_MONTH"})
		{
			details.set(column, column.startsWith("DA") ? 1L : 0L);
		}
		dobj.addRow(details);
		per.add(dobj);
		return schedule;
	}

	/** The database is one whose dump tool lies in the program's database folder (db.home/bin). */
	public static boolean isBuiltInDB()
	{
		try
		{
			String tool = "mysql".equals(RelationalAPI.getInstance().getDBAdapter().getDBName()) ? "mysqldump" : "pg_dump";
			return new File(System.getProperty("db.home"), "bin" + File.separator + tool).exists();
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Cannot read the database kind", e);
			return false;
		}
	}

	public static String replaceFirstStr(String src, String regex, String replacement)
	{
		return src.replaceFirst(regex, replacement);
	}

	/** Backs the database up into a zip in the folder; the adapter's code (1 done, 2 no tool or target exists, 3 running, 4 aborted). */
	public static int executeDBBackupOperation(String dir) throws Exception
	{
		new File(dir).mkdirs();
		AbstractDBAdapter adapter = RelationalAPI.getInstance().getDBAdapter();
		return adapter.backupDB(dir, null);
	}

	public void executeTask(TaskContext context) throws TaskExecutionException
	{
		try
		{
			for (Iterator it = context.getDefaultTaskInputs(); it.hasNext();)
			{
				Row variable = (Row) it.next();
				if (DIR_VARIABLE.equals(variable.get("VARIABLE_NAME")))
				{
					logger.log(Level.INFO, "Scheduled database backup: {0}", executeDBBackupOperation((String) variable.get("VARIABLE_VALUE")));
				}
			}
		}
		catch (Exception e)
		{
			throw new TaskExecutionException(e);
		}
	}

	public void stopTask()
	{
	}
}
