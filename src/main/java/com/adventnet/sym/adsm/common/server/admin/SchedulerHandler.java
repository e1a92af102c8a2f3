package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

/**
 * The program's schedules: the domains each schedule works on (ADSMScheduleDomainMapping).
 */
public class SchedulerHandler {

    private static SchedulerHandler handler = new SchedulerHandler();

    public static SchedulerHandler getInstance() {
        return handler;
    }

    public static void deleteScheduleDomainMapping(Long scheduleId) throws Exception {
        CommonUtil.getPersistence().delete(new Criteria(new Column("ADSMScheduleDomainMapping", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
    }
}
