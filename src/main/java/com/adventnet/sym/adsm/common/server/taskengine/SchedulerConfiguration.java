package com.adventnet.sym.adsm.common.server.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Persistence;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

/**
 * Switches a schedule's tasks (Task_Input of the task engine) on (ADMIN_STATUS 3) or off (4); the
 * task engine runs only those on.
 */
public class SchedulerConfiguration
{
	/** Turns the schedule off when it is on, else on; the name of the icon that now shows its state. */
	public static String changeAdminStatus(String scheduleId) throws Exception
	{
		Persistence per = CommonUtil.getPersistence();
		Criteria schedule = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), Long.valueOf(scheduleId), QueryConstants.EQUAL);
		Object status = per.get("Task_Input", schedule).getFirstValue("Task_Input", "ADMIN_STATUS");
		if(status == null)
		{
			throw new IllegalArgumentException("No schedule " + scheduleId);
		}
		boolean enable = ((Number) status).intValue() != 3;
		UpdateQuery update = new UpdateQueryImpl("Task_Input");
		update.setCriteria(schedule);
		update.setUpdateColumn("ADMIN_STATUS", enable ? 3 : 4);
		per.update(update);
		return enable ? "enabled.gif" : "disabled.gif";
	}
}
