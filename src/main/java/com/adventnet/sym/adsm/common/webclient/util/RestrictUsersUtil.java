/*
 * Shows the restricted users of a domain and the logins gone from its directory. The private query
 * method builds the SelectQuery shared by getUsers, getUsersCount and getUsersGuidList. It
 * collects the GUIDs that StaleAccountUsers lists for the domain, then selects those users from
 * the domain's user table, narrowed by the search and sorted by account name. The deleted-user
 * methods instead take names from RestrictUsersHandler and page them in memory.
 */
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
 * The restricted users of the page's domain (StaleAccountUsers, shown from the domain's user table)
 * within its search (searchString in the account or display name) by account name, and the logins
 * of users gone from the directory.
 */
public class RestrictUsersUtil {

    /** The domain's restricted users within the search, from its user table. */
    private static SelectQuery query(ReportBean bean) throws Exception {
        String domainName = (String) bean.get("domainName");
        ArrayList guids = new ArrayList();
        // The stored GUIDs serve only to pick rows; the columns shown come from the domain's user
        // table.
        Iterator it = CommonUtil.getPersistence().get("StaleAccountUsers", new Criteria(new Column("StaleAccountUsers", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL))
                .getRows("StaleAccountUsers");
        while (it.hasNext()) {
            guids.add(((Row) it.next()).get("OBJECT_GUID"));
        }
        String table = CommonUtil.getDomainUserTableName(domainName);
        Criteria criteria = new Criteria(new Column(table, "OBJECT_GUID"), guids, QueryConstants.IN);
        String search = (String) bean.get("searchString");
        if (search != null && !search.isEmpty()) {
            // The search is wrapped in % on both sides, so "ann" matches any account or display
            // name containing it; the two name tests are joined by OR, and the result by AND with
            // the GUID filter.
            criteria = criteria.and(new Criteria(new Column(table, "SAM_ACCOUNT_NAME"), "%" + search + "%", QueryConstants.LIKE)
                    .or(new Criteria(new Column(table, "DISPLAY_NAME"), "%" + search + "%", QueryConstants.LIKE)));
        }
        SelectQuery query = new SelectQueryImpl(new Table(table));
        for (String column : new String[] {"OBJECT_GUID", "SAM_ACCOUNT_NAME", "DISPLAY_NAME", "OU_NAME"}) {
            query.addSelectColumn(new Column(table, column));
        }
        query.setCriteria(criteria);
        // Only the exact string "false" sorts descending.
        query.addSortColumn(new SortColumn(new Column(table, "SAM_ACCOUNT_NAME"), !"false".equals(bean.get("ascending"))));
        return query;
    }

    /** OBJECT_GUID, SAM_ACCOUNT_NAME, DISPLAY_NAME and OU_NAME of a page of the users (bean FROM_INDEX, RANGE), or of all for an export. */
    public static ArrayList getUsers(boolean all, HttpServletRequest request, ReportBean bean) throws Exception {
        SelectQuery query = query(bean);
        if (!all) {
            // FROM_INDEX is zero-based and the Range one-based: FROM_INDEX 0 with RANGE 25 gives
            // rows 1 to 25.
            query.setRange(new Range(((Long) bean.get("FROM_INDEX")).intValue() + 1, (Integer) bean.get("RANGE")));
        }
        ArrayList users = new ArrayList();
        // The query was built on the domain's user table alone, so its first table names the rows
        // to read.
        String table = query.getTableList().get(0).getTableName();
        for (Iterator it = CommonUtil.getPersistence().get(query).getRows(table); it.hasNext();) {
            Row row = (Row) it.next();
            Properties user = new Properties();
            // Each selected column is copied, with null shown as "-", so a user without a display
            // name or OU still carries all four keys.
            for (Object column : row.getColumns()) {
                user.put(column, row.get((String) column) == null ? "-" : row.get((String) column));
            }
            users.add(user);
        }
        return users;
    }

    public static int getUsersCount(HttpServletRequest request, ReportBean bean) throws Exception {
        SelectQuery query = query(bean);
        // Counts the same query with no range, so the number follows the current search; Math.max
        // keeps it at zero or more.
        return Math.max(CommonUtil.getPersistence().get(query).size(query.getTableList().get(0).getTableName()), 0);
    }

    public static ArrayList getUsersGuidList(HttpServletRequest request, ReportBean bean) throws Exception {
        ArrayList guids = new ArrayList();
        // Reads every matching user with no range, so the GUIDs cover all pages of the current
        // search.
        for (Object user : getUsers(true, request, bean)) {
            guids.add(((Properties) user).get("OBJECT_GUID"));
        }
        return guids;
    }

    public static Integer getDeletedUsersCount(String usersTable, String search, String domainName) throws Exception {
        // Counts by fetching the full list of names for the table, domain and search.
        return RestrictUsersHandler.getDeletedUserNames(usersTable, domainName, search).size();
    }

    /**
     * Puts a page of the names of the domain's logins gone from the directory ("list", sorted as
     * ascending says, each with "selected" when ticked) and their number ("TOTAL_RECORDS") into the request.
     */
    public static void getDeletedUsers(String usersTable, Integer range, Long fromIndex, String ascending, String search, String domainName,
            ArrayList selected, Integer count, HttpServletRequest request) throws Exception {
        ArrayList names = RestrictUsersHandler.getDeletedUserNames(usersTable, domainName, search);
        // Reverses the order the handler returns only when ascending is exactly "false".
        if ("false".equals(ascending)) {
            java.util.Collections.reverse(names);
        }
        ArrayList list = new ArrayList();
        // Pages in memory: fromIndex 20 and range 10 give indexes 20 to 29, cut short at the end
        // of the list; a fromIndex past the end gives an empty page.
        for (int i = fromIndex.intValue(); i < names.size() && i < fromIndex + range; i++) {
            Properties user = new Properties();
            user.setProperty("NAME", (String) names.get(i));
            // Here selected holds names, not GUIDs or login ids.
            user.setProperty("selected", String.valueOf(selected.contains(names.get(i))));
            list.add(user);
        }
        request.setAttribute("list", list);
        // TOTAL_RECORDS is the count the caller passes, not the size of the list just read.
        request.setAttribute("TOTAL_RECORDS", count);
    }
}
