package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The program's schedules: the domains each schedule works on (ADSMScheduleDomainMapping), their
 * settings (the Default_Task_Input rows of their tasks), the folders their reports go to, and when
 * a schedule runs (ADSMScheduleDetails: Hourly every TIME_OF_DAY hours at MINS_OF_HOUR, Daily,
 * Weekly on DAY_OF_WEEK or Monthly on DATE_OF_MONTH at TIME_OF_DAY:MINS_OF_HOUR), handed on to the
 * task engine as the next run and the period of its task, or the date of month of a monthly one.
 */
public class SchedulerHandler {

    private static SchedulerHandler handler = new SchedulerHandler();

    public static SchedulerHandler getInstance() {
        return handler;
    }

    public static void deleteScheduleDomainMapping(Long scheduleId) throws Exception {
        CommonUtil.getPersistence().delete(new Criteria(new Column("ADSMScheduleDomainMapping", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
    }

    /**
     * Stores the settings of the schedule SCHEDULE_ID, the status (ADMIN_STATUS) and next run of its
     * task TASK_ID, and the task's inputs (DEFAULT_TASK_PROPS, name to value); returns the schedule id.
     */
    public Object updateReportScheduler(Hashtable props, HttpServletRequest request, boolean isNew) throws Exception {
        Persistence per = CommonUtil.getPersistence();
        Object scheduleId = props.get("SCHEDULE_ID");
        String type = (String) props.get("SCHEDULE_TYPE");
        int hour = number(props.get("TIME_OF_DAY"));
        Calendar next = Calendar.getInstance();
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        next.set(Calendar.MINUTE, number(props.get("MINS_OF_HOUR")));
        int unit = Calendar.DATE;
        int step = 1;
        long period = 86400;
        if ("Hourly".equalsIgnoreCase(type)) {
            unit = Calendar.HOUR_OF_DAY;
            step = Math.max(hour, 1);
            period = step * 3600L;
        } else {
            next.set(Calendar.HOUR_OF_DAY, hour);
            if ("Weekly".equalsIgnoreCase(type)) {
                next.set(Calendar.DAY_OF_WEEK, number(props.get("DAY_OF_WEEK")));
                step = 7;
                period = 7 * 86400L;
            } else if ("Monthly".equalsIgnoreCase(type)) {
                int date = number(props.get("DATE_OF_MONTH"));
                next.set(Calendar.DAY_OF_MONTH, Math.min(date, next.getActualMaximum(Calendar.DAY_OF_MONTH)));
                if (next.getTimeInMillis() <= System.currentTimeMillis()) {
                    next.set(Calendar.DAY_OF_MONTH, 1);
                    next.add(Calendar.MONTH, 1);
                    next.set(Calendar.DAY_OF_MONTH, Math.min(date, next.getActualMaximum(Calendar.DAY_OF_MONTH)));
                }
                unit = Calendar.MONTH;
                period = 30 * 86400L;
            }
        }
        while (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(unit, step);
        }

        UpdateQuery schedule = new UpdateQueryImpl("Schedule");
        schedule.setCriteria(new Criteria(new Column("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        schedule.setUpdateColumn("TIME_PERIOD", period);
        schedule.setUpdateColumn("DAY_OF_MONTH", Calendar.MONTH == unit ? (Object) number(props.get("DATE_OF_MONTH")) : null);
        per.update(schedule);
        per.delete(new Criteria(new Column("ADSMScheduleDetails", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        DataObject dobj = per.constructDataObject();
        Row details = new Row("ADSMScheduleDetails");
        details.set("SCHEDULE_ID", scheduleId);
        details.set("DESCRIPTION", props.get("DESCRIPTION"));
        details.set("SCHEDULE_TYPE", type);
        for (String column : new String[] {"TIME_OF_DAY", "MINS_OF_HOUR", "DAY_OF_WEEK", "DATE_OF_MONTH"}) {
            details.set(column, (long) number(props.get(column)));
        }
        dobj.addRow(details);

        Criteria task = new Criteria(new Column("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)
                .and(new Criteria(new Column("Task_Input", "TASK_ID"), props.get("TASK_ID"), QueryConstants.EQUAL));
        UpdateQuery input = new UpdateQueryImpl("Task_Input");
        input.setCriteria(task);
        input.setUpdateColumn("ADMIN_STATUS", props.get("ADMIN_STATUS"));
        input.setUpdateColumn("SCHEDULE_TIME", next.getTimeInMillis());
        per.update(input);
        Object instanceId = per.get("Task_Input", task).getFirstValue("Task_Input", "INSTANCE_ID");
        Map taskProps = (Map) props.get("DEFAULT_TASK_PROPS");
        for (Object name : taskProps == null ? new Hashtable().keySet() : taskProps.keySet()) {
            per.delete(new Criteria(new Column("Default_Task_Input", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL)
                    .and(new Criteria(new Column("Default_Task_Input", "VARIABLE_NAME"), name, QueryConstants.EQUAL)));
            Row variable = new Row("Default_Task_Input");
            variable.set("INSTANCE_ID", instanceId);
            variable.set("VARIABLE_NAME", name);
            variable.set("VARIABLE_TYPE", "java.lang.String");
            variable.set("VARIABLE_VALUE", String.valueOf(taskProps.get(name)));
            dobj.addRow(variable);
        }
        per.add(dobj);
        return scheduleId;
    }

    private static int number(Object value) {
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    /**
     * SCHEDULE_NAME, inputParams (the input variables of the schedule's tasks but SCHEDULE_ID) and
     * DOMAIN_LIST (the domains it works on) of the schedule, with the ADMIN_STATUS of its task, put
     * into props; props unchanged when the schedule is not stored.
     */
    public static Hashtable getSchedulerProps(Long scheduleId, Hashtable props) throws Exception {
        Criteria bySchedule = new Criteria(new Column("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        DataObject schedule = CommonUtil.getPersistence().get(Arrays.asList("Task_Input", "Schedule", "Default_Task_Input"), bySchedule);
        if (schedule.isEmpty()) {
            return props;
        }
        props.put("SCHEDULE_NAME", schedule.getFirstValue("Schedule", "SCHEDULE_NAME"));
        props.put("ADMIN_STATUS", schedule.getFirstValue("Task_Input", "ADMIN_STATUS"));
        Hashtable inputs = new Hashtable();
        for (Iterator it = schedule.getRows("Default_Task_Input"); it.hasNext();) {
            Row input = (Row) it.next();
            if (!"SCHEDULE_ID".equalsIgnoreCase((String) input.get("VARIABLE_NAME")) && input.get("VARIABLE_VALUE") != null) {
                inputs.put(input.get("VARIABLE_NAME"), input.get("VARIABLE_VALUE"));
            }
        }
        props.put("inputParams", inputs);
        ArrayList domains = new ArrayList();
        Iterator it = CommonUtil.getPersistence().get("ADSMScheduleDomainMapping", new Criteria(new Column("ADSMScheduleDomainMapping", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL))
                .getRows("ADSMScheduleDomainMapping");
        while (it.hasNext()) {
            domains.add(((Row) it.next()).get("DOMAIN_NAME"));
        }
        props.put("DOMAIN_LIST", domains);
        return props;
    }

    /**
     * A new folder named after the report and the time under dir, a folder inside the server's
     * reports folder (that folder itself when none); a dir outside it is refused.
     */
    public static String makeDirectory(String name, String dir) {
        Path reports = new File(System.getProperty("server.home"), "reports").toPath().toAbsolutePath().normalize();
        File base = (dir == null || dir.trim().isEmpty() ? reports : reports.resolve(dir).normalize()).toFile();
        if (!base.toPath().startsWith(reports)) {
            throw new IllegalArgumentException("The folder " + dir + " is not inside " + reports);
        }
        File folder = new File(base, name.replaceAll("[\\\\/:*?\"<>|]", "_") + "_" + System.currentTimeMillis());
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /** Removes the run-once task entries (schedules without a period) that ran the schedule at once. */
    public void removeAsyncSchedulerEntry(String scheduleId) {
        Criteria once = new Criteria(new Column("Schedule", "SCHEDULE_ID"), Long.valueOf(scheduleId), QueryConstants.EQUAL)
                .and(new Criteria(new Column("Schedule", "TIME_PERIOD"), null, QueryConstants.EQUAL));
        try {
            CommonUtil.getPersistence().delete(once);
        } catch (Exception e) {
            Logger.getLogger(SchedulerHandler.class.getName()).log(Level.WARNING, "Cannot remove the run-once entry of schedule " + scheduleId, e);
        }
    }
}
