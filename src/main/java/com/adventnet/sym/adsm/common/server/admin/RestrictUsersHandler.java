package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Licence housekeeping: the domain users barred from the program (StaleAccountUsers), taken from
 * a generation of the restrict report, and the logins (AaaLogin) of users gone from the directory.
 */
public class RestrictUsersHandler {

    private static Logger logger = Logger.getLogger(RestrictUsersHandler.class.getName());

    /** The report of the restricted users. */
    public static Integer RESTRICTED_USER_REP_ID = 306;

    /** The OBJECT_GUIDs of the generation's users (REPORT_GENERATION_ID) but REJECTED_USERS_LIST, within SEARCH_CRITERIA. */
    public static ArrayList getGeneratedUsers(Hashtable params) {
        ArrayList guids = new ArrayList();
        Criteria criteria = new Criteria(new Column("ADSMGeneratedUsers", "GENERATION_ID"), params.get("REPORT_GENERATION_ID"), QueryConstants.EQUAL)
                .and(new Criteria(new Column("ADSMGeneratedUsers", "OBJECT_GUID"), params.get("REJECTED_USERS_LIST"), QueryConstants.NOT_IN));
        if (params.get("SEARCH_CRITERIA") != null) {
            criteria = criteria.and((Criteria) params.get("SEARCH_CRITERIA"));
        }
        try {
            for (Iterator it = CommonUtil.getPersistence().get("ADSMGeneratedUsers", criteria).getRows("ADSMGeneratedUsers"); it.hasNext();) {
                guids.add(((Row) it.next()).get("OBJECT_GUID"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read the users of generation " + params.get("REPORT_GENERATION_ID"), e);
        }
        return guids;
    }

    /** Bars the domain's users of the given OBJECT_GUIDs from the program. */
    public static void addUserToRestrict(ArrayList guids, String domainName) {
        try {
            restrict(guids, domainName);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot restrict users of " + domainName, e);
        }
    }

    private static void restrict(ArrayList guids, String domainName) throws Exception {
        DataObject restricted = CommonUtil.getPersistence().constructDataObject();
        for (Object guid : guids) {
            if (!PolicyHandler.isUserRestricted((String) guid)) {
                Row row = new Row("StaleAccountUsers");
                row.set("OBJECT_GUID", guid);
                row.set("DOMAIN_NAME", domainName);
                restricted.addRow(row);
            }
        }
        CommonUtil.getPersistence().add(restricted);
    }

    /** Deletes the rows of the table whose column holds one of the values (and, with a domain column, of the domain). */
    public static void deleteSelectedUsers(ArrayList values, String domainName, String table, String column, String domainColumn) throws Exception {
        Criteria criteria = new Criteria(new Column(table, column), values, QueryConstants.IN);
        if (!"".equals(domainColumn)) {
            criteria = criteria.and(new Criteria(new Column(table, domainColumn), domainName, QueryConstants.EQUAL));
        }
        CommonUtil.getPersistence().delete(criteria);
    }

    /** Frees every licence the domain's users gone from the directory hold, but those of the rejected names. */
    public static void deleteAllUnOwnedLicenses(ArrayList rejectedNames, String domainName) throws Exception {
        ArrayList names = getDeletedUserNames(CommonUtil.getDomainUserTableName(domainName), domainName, "");
        names.removeAll(rejectedNames);
        if (!names.isEmpty()) {
            deleteSelectedUsers(names, domainName, "AaaLogin", "NAME", "DOMAINNAME");
        }
    }

    /** The login names of the domain that its user table no longer holds, containing search, by name. */
    public static ArrayList getDeletedUserNames(String usersTable, String domainName, String search) throws Exception {
        ArrayList names = new ArrayList();
        String sql = "SELECT NAME FROM AaaLogin WHERE DOMAINNAME = ? AND UPPER(NAME) LIKE UPPER(?) AND UPPER(NAME) NOT IN (SELECT UPPER(SAM_ACCOUNT_NAME) FROM "
                + usersTable + ") ORDER BY NAME";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, domainName);
            ps.setString(2, "%" + search + "%");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
        }
        return names;
    }
}
