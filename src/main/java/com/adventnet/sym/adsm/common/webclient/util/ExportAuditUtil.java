package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.TimeZoneUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * The notification audit (ADSMNotificationAudit), newest first, as rows keyed by the fields of its
 * design: name, action_name, time, domain_Name, errorMessage, notificationType.
 */
public class ExportAuditUtil {

    private static final String TABLE = "ADSMNotificationAudit";

    /** The audit of the page's domain (all domains when it has none): all of it, or a page (bean FROM_INDEX, RANGE). */
    public static ArrayList<Hashtable> getAuditLogs(Boolean all, ReportBean bean, HttpServletRequest request) throws Exception {
        String domainName = (String) bean.get("domainName");
        Range range = all ? null : new Range(((Long) bean.get("FROM_INDEX")).intValue() + 1, (Integer) bean.get("RANGE"));
        return getAuditLogs(domainName == null ? null : new Criteria(new Column(TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL), range,
                (SimpleDateFormat) TimeZoneUtil.getCustomDateFormat(request).get("simpleDateFormat"));
    }

    /** The audit of the schedule of props (SCHEDULE_ID), or all of it without one, in the format of the first administrator. */
    public static ArrayList<Hashtable> getAuditLogs(String reportId, Hashtable props) throws Exception {
        Object scheduleId = props.get("SCHEDULE_ID");
        return getAuditLogs(scheduleId == null ? null : new Criteria(new Column(TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL), null,
                (SimpleDateFormat) TimeZoneUtil.getCustomDateFormat(1L).get("simpleDateFormat"));
    }

    private static ArrayList<Hashtable> getAuditLogs(Criteria criteria, Range range, SimpleDateFormat format) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table(TABLE));
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(new Column(TABLE, "SENT_TIME"), false));
        if (range != null) {
            query.setRange(range);
        }
        ArrayList<Hashtable> logs = new ArrayList<Hashtable>();
        String[][] fields = {{"name", "LOGIN_NAME"}, {"action_name", "ACTION_NAME"}, {"domain_Name", "DOMAIN_NAME"}, {"errorMessage", "STATUS"}, {"notificationType", "NOTIFY_TYPE"}};
        for (Iterator it = CommonUtil.getPersistence().get(query).getRows(TABLE); it.hasNext();) {
            Row row = (Row) it.next();
            Hashtable log = new Hashtable();
            for (String[] field : fields) {
                log.put(field[0], row.get(field[1]) == null ? "-" : row.get(field[1]));
            }
            log.put("time", format.format(new Date((Long) row.get("SENT_TIME"))));
            logs.add(log);
        }
        return logs;
    }
}
