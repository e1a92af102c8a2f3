/*
 * Lists and names the logins of a domain for the licence pages. Both public methods filter
 * AaaLogin through ofDomain, so a page and its preview see the same set of logins. getUsers sorts
 * by name and counts the whole set into the request before narrowing it to a page, then marks each
 * row against the bean's selectedUsers. getPreviewDisplayNameList turns chosen login ids into
 * their names as JSON.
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
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The users holding a licence seat: the logins (AaaLogin) of the page's domain, or, for a name no
 * configured domain has, the program's own accounts.
 */
public class LicensedUsersUtil {

    private static Criteria ofDomain(String domainName) {
        // The given name is used only when the domain table holds it; otherwise, including null,
        // the criteria compares DOMAINNAME with null instead.
        boolean configured = domainName != null && DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_NAME") != null;
        return new Criteria(new Column("AaaLogin", "DOMAINNAME"), configured ? domainName : null, QueryConstants.EQUAL);
    }

    /** LOGIN_ID, NAME and selected (ticked) of a page of them, or of all; their number goes to TOTAL_RECORDS. */
    public static ArrayList getUsers(Boolean all, ReportBean bean, HttpServletRequest request) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("AaaLogin"));
        query.setCriteria(ofDomain((String) bean.get("domainName")));
        // Sorts ascending unless the bean's ascending value is exactly the string "false"; a
        // missing value also sorts ascending.
        query.addSortColumn(new SortColumn(new Column("AaaLogin", "NAME"), !"false".equals(bean.get("ascending"))));
        // The count runs before setRange, so TOTAL_RECORDS is the size of the whole set, not of
        // the page, and Math.max keeps it at zero or more.
        request.setAttribute("TOTAL_RECORDS", Math.max(CommonUtil.getPersistence().get(query).size("AaaLogin"), 0));
        if (!all) {
            // FROM_INDEX is zero-based and the Range start one-based, hence the +1: FROM_INDEX 20
            // with RANGE 10 asks for rows 21 to 30.
            query.setRange(new Range(((Long) bean.get("FROM_INDEX")).intValue() + 1, (Integer) bean.get("RANGE")));
        }
        ArrayList selected = (ArrayList) bean.get("selectedUsers");
        ArrayList users = new ArrayList();
        for (Iterator it = CommonUtil.getPersistence().get(query).getRows("AaaLogin"); it.hasNext();) {
            Row row = (Row) it.next();
            Properties user = new Properties();
            user.setProperty("LOGIN_ID", row.get("LOGIN_ID").toString());
            user.setProperty("NAME", (String) row.get("NAME"));
            // selectedUsers is searched with the LOGIN_ID string, so only ids held there as
            // strings mark a row as ticked.
            user.setProperty("selected", String.valueOf(selected.contains(user.getProperty("LOGIN_ID"))));
            users.add(user);
        }
        return users;
    }

    /** The names of the chosen logins of the page's domain ("users") and their number ("count"). */
    public static JSONObject getPreviewDisplayNameList(ReportBean bean, HttpServletRequest request, String[] loginIds) throws Exception {
        ArrayList ids = new ArrayList();
        for (String id : loginIds) {
            // Long.valueOf throws NumberFormatException on a non-numeric id, which ends the call
            // before any query.
            ids.add(Long.valueOf(id));
        }
        // The domain filter is combined with the id list, so ids of logins outside the domain give
        // no name, and count is the number of names found, not of ids passed.
        Criteria chosen = ofDomain((String) bean.get("domainName")).and(new Criteria(new Column("AaaLogin", "LOGIN_ID"), ids, QueryConstants.IN));
        JSONArray names = new JSONArray();
        for (Iterator it = CommonUtil.getPersistence().get("AaaLogin", chosen).getRows("AaaLogin"); it.hasNext();) {
            names.put(((Row) it.next()).get("NAME"));
        }
        return new JSONObject().put("users", names).put("count", names.length());
    }
}
