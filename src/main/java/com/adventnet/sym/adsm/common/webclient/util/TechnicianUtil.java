/*
 * Fills a report bean's domainOUList, keyed by a domain's default naming context, with the
 * distinct OU names of the users in that domain's user table. setReportOUMapping catches and logs
 * any failure, so a report still loads without the mapping.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The scope of a report page for the signed-in administrator. */
public class TechnicianUtil {

    /** Maps the domain's naming context in the bean's domainOUList to the OUs its users are in (once per domain). */
    public static void setReportOUMapping(ReportBean bean, Long loginId, String domainName) {
        try {
            // A failure here, including a bean without a domainOUList, leaves the bean's mapping
            // unchanged.
            mapOUs(bean, domainName);
        } catch (Exception e) {
            Logger.getLogger(TechnicianUtil.class.getName()).log(Level.WARNING, "Cannot read the OUs of " + domainName, e);
        }
    }

    private static void mapOUs(ReportBean bean, String domainName) throws Exception {
        String dn = DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DEFAULT_NAMING_CONTEXT");
        Hashtable domainOUList = (Hashtable) bean.get("domainOUList");
        // A domain without a naming context, or one already mapped in this bean, is skipped, so
        // later calls keep the first list.
        if (dn == null || domainOUList.containsKey(dn)) {
            return;
        }
        String table = CommonUtil.getDomainUserTableName(domainName);
        SelectQuery query = new SelectQueryImpl(new Table(table));
        query.addSelectColumn(new Column(table, "OU_NAME"));
        // The rows come sorted by OU name, so the list built below keeps that order.
        query.addSortColumn(new SortColumn(new Column(table, "OU_NAME"), true));
        ArrayList ous = new ArrayList();
        for (Iterator it = CommonUtil.getPersistence().get(query).getRows(table); it.hasNext();) {
            Object ou = ((Row) it.next()).get("OU_NAME");
            // Drops duplicate OU names, keeping the first of each in sorted order.
            if (!ous.contains(ou)) {
                ous.add(ou);
            }
        }
        domainOUList.put(dn, ous);
    }
}
