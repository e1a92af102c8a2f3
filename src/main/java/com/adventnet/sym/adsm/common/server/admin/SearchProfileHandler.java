/*
 * Reads and saves employee-search profiles, each a row of three "1"/"0" flags plus the list of
 * container DNs it searches. getSearchProfileDetails gathers the flags and containers of one
 * profile id, and isSearchProfileEnabled answers through it. setSearchProfileDetails writes the
 * flags from the request and then replaces the profile's container rows wholesale. Both sides
 * select rows through the shared criteria helper on SEARCH_PROFILE_ID.
 */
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

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * The employee-search profiles (ADSMSearchProfile: IS_ENABLED, SHOW_ON_LOGIN_PAGE, ENABLE_OU_CHART,
 * "1" on) and the containers each searches (ADSMSearchProfileOU; none, every configured domain).
 */
public class SearchProfileHandler {

    /**
     * The flag columns, read and written in this order by both getSearchProfileDetails and
     * setSearchProfileDetails; a column added here is handled by both.
     */
    private static final String[] FLAGS = {"IS_ENABLED", "SHOW_ON_LOGIN_PAGE", "ENABLE_OU_CHART"};
    private static SearchProfileHandler handler = new SearchProfileHandler();

    public static SearchProfileHandler getInstance() {
        return handler;
    }

    /** The profile's flags and its containers (SEARCH_BASE, an ArrayList of DNs); empty when there is no such profile. */
    public Hashtable getSearchProfileDetails(long spId) throws Exception {
        Hashtable details = new Hashtable();
        Persistence per = CommonUtil.getPersistence();
        // A null row means no such profile, and details is then returned empty.
        Row row = per.get("ADSMSearchProfile", criteria("ADSMSearchProfile", spId)).getFirstRow("ADSMSearchProfile");
        if (row != null) {
            for (String flag : FLAGS) {
                details.put(flag, row.get(flag));
            }
            ArrayList base = new ArrayList();
            for (Iterator ous = per.get("ADSMSearchProfileOU", criteria("ADSMSearchProfileOU", spId)).getRows("ADSMSearchProfileOU"); ous.hasNext();) {
                base.add(((Row) ous.next()).get("OU_DN"));
            }
            details.put("SEARCH_BASE", base);
        }
        return details;
    }

    public boolean isSearchProfileEnabled(Long spId) throws Exception {
        // True only when the stored value equals the string "1"; a missing profile gives null
        // here, so false.
        return "1".equals(getSearchProfileDetails(spId).get("IS_ENABLED"));
    }

    /**
     * Saves profile SEARCH_PROFILE_ID (default 1) from the request: each flag "1" when its parameter
     * is "1" or "on", and the containers of the SEARCH_BASE parameters.
     */
    public void setSearchProfileDetails(HttpServletRequest request) throws Exception {
        String id = request.getParameter("SEARCH_PROFILE_ID");
        // Without the parameter, profile 1 is saved; a non-numeric id throws
        // NumberFormatException.
        long spId = id == null ? 1L : Long.parseLong(id);
        UpdateQuery update = new UpdateQueryImpl("ADSMSearchProfile");
        update.setCriteria(criteria("ADSMSearchProfile", spId));
        for (String flag : FLAGS) {
            String value = request.getParameter(flag);
            // An unticked checkbox sends no parameter, so null becomes "0"; for example "on" gives
            // "1", while "true" gives "0".
            update.setUpdateColumn(flag, "1".equals(value) || "on".equals(value) ? "1" : "0");
        }
        Persistence per = CommonUtil.getPersistence();
        // Zero updated rows means no such profile; throwing here stops before the container rows
        // are deleted.
        if (per.update(update) == 0) {
            throw new IllegalArgumentException("No search profile " + spId);
        }
        // The old containers are deleted before the new ones are added, so the list is replaced
        // rather than merged; with no SEARCH_BASE parameter the profile keeps none.
        per.delete(criteria("ADSMSearchProfileOU", spId));
        String[] base = request.getParameterValues("SEARCH_BASE");
        if (base != null) {
            DataObject dobj = per.constructDataObject();
            for (String dn : base) {
                Row ou = new Row("ADSMSearchProfileOU");
                ou.set("SEARCH_PROFILE_ID", spId);
                ou.set("OU_DN", dn);
                dobj.addRow(ou);
            }
            per.add(dobj);
        }
    }

    private static Criteria criteria(String table, long spId) {
        return new Criteria(Column.getColumn(table, "SEARCH_PROFILE_ID"), spId, QueryConstants.EQUAL);
    }
}
