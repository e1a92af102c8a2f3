package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's schedules: the domains each schedule works on (ADSMScheduleDomainMapping), their
 * settings (the Default_Task_Input rows of their tasks) and the folders their reports go to.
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
     * SCHEDULE_NAME, inputParams (the input variables of the schedule's tasks but SCHEDULE_ID) and
     * DOMAIN_LIST (the domains it works on) of the schedule, put into props.
     */
    public static Hashtable getSchedulerProps(Long scheduleId, Hashtable props) throws Exception {
        Criteria bySchedule = new Criteria(new Column("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        DataObject schedule = CommonUtil.getPersistence().get(Arrays.asList("Task_Input", "Schedule", "Default_Task_Input"), bySchedule);
        props.put("SCHEDULE_NAME", schedule.getFirstValue("Schedule", "SCHEDULE_NAME"));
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

    /** A new folder named after the report and the time under dir (the server's reports folder when none). */
    public static String makeDirectory(String name, String dir) {
        File base = dir == null || dir.trim().isEmpty() ? new File(System.getProperty("server.home"), "reports") : new File(dir);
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
