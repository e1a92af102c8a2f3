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
import com.adventnet.sym.adsm.common.server.admin.RestrictUsersHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * The restricted users of the page's domain (StaleAccountUsers) within its search (searchString in
 * the account or display name) by account name, and the logins of users gone from the directory.
 */
public class RestrictUsersUtil {

    private static final String TABLE = "StaleAccountUsers";

    private static SelectQuery query(ReportBean bean) {
        Criteria criteria = new Criteria(new Column(TABLE, "DOMAIN_NAME"), bean.get("domainName"), QueryConstants.EQUAL);
        String search = (String) bean.get("searchString");
        if (search != null && !search.isEmpty()) {
            criteria = criteria.and(new Criteria(new Column(TABLE, "SAM_ACCOUNT_NAME"), "%" + search + "%", QueryConstants.LIKE)
                    .or(new Criteria(new Column(TABLE, "DISPLAY_NAME"), "%" + search + "%", QueryConstants.LIKE)));
        }
        SelectQuery query = new SelectQueryImpl(new Table(TABLE));
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(new Column(TABLE, "SAM_ACCOUNT_NAME"), !"false".equals(bean.get("ascending"))));
        return query;
    }

    /** The users: a page of them (bean FROM_INDEX, RANGE), or all for an export. */
    public static ArrayList getUsers(boolean all, HttpServletRequest request, ReportBean bean) throws Exception {
        SelectQuery query = query(bean);
        if (!all) {
            query.setRange(new Range(((Long) bean.get("FROM_INDEX")).intValue() + 1, (Integer) bean.get("RANGE")));
        }
        ArrayList users = new ArrayList();
        for (Iterator it = CommonUtil.getPersistence().get(query).getRows(TABLE); it.hasNext();) {
            Row row = (Row) it.next();
            Properties user = new Properties();
            for (Object column : row.getColumns()) {
                user.put(column, row.get((String) column) == null ? "-" : row.get((String) column));
            }
            users.add(user);
        }
        return users;
    }

    public static int getUsersCount(HttpServletRequest request, ReportBean bean) throws Exception {
        return Math.max(CommonUtil.getPersistence().get(query(bean)).size(TABLE), 0);
    }

    public static ArrayList getUsersGuidList(HttpServletRequest request, ReportBean bean) throws Exception {
        ArrayList guids = new ArrayList();
        for (Object user : getUsers(true, request, bean)) {
            guids.add(((Properties) user).get("OBJECT_GUID"));
        }
        return guids;
    }

    public static Integer getDeletedUsersCount(String usersTable, String search, String domainName) throws Exception {
        return RestrictUsersHandler.getDeletedUserNames(usersTable, domainName, search).size();
    }

    /**
     * Puts a page of the names of the domain's logins gone from the directory ("list", sorted as
     * ascending says, each with "selected" when ticked) and their number ("TOTAL_RECORDS") into the request.
     */
    public static void getDeletedUsers(String usersTable, Integer range, Long fromIndex, String ascending, String search, String domainName,
            ArrayList selected, Integer count, HttpServletRequest request) throws Exception {
        ArrayList names = RestrictUsersHandler.getDeletedUserNames(usersTable, domainName, search);
        if ("false".equals(ascending)) {
            java.util.Collections.reverse(names);
        }
        ArrayList list = new ArrayList();
        for (int i = fromIndex.intValue(); i < names.size() && i < fromIndex + range; i++) {
            Properties user = new Properties();
            user.setProperty("NAME", (String) names.get(i));
            user.setProperty("selected", String.valueOf(selected.contains(names.get(i))));
            list.add(user);
        }
        request.setAttribute("list", list);
        request.setAttribute("TOTAL_RECORDS", count);
    }
}
