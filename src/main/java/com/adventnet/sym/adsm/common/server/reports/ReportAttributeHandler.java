/*
 * Serves the ordered attribute columns of each report, read from ADSMReportColumns and
 * ADSMAttributes and cached per report id until resetAttributes clears them. It also manages
 * custom attributes, which live in ADSMAttributes with TABLE_NAME set to the custom table.
 * insertCustomValues stores the attribute row and then adds a matching VARCHAR column through raw
 * DDL. addCustomFields records the attribute in ADMPActionDetails. Updating an attribute renames
 * its display name and drops the cache, while deleting it removes the row and drops the column.
 * Each DDL statement goes through alterTable, which clears the metadata cache afterwards.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The AD attributes reports and forms show (ADSMAttributes), the columns of each report, and the
 * administrator's own (custom) attributes: a column of ADSMUserCustomDetails each, with a
 * self-update field (ADMPActionDetails).
 */
public class ReportAttributeHandler {

    /**
     * customAttribute and getActionIdForCustomAttributes filter on this TABLE_NAME, so update and
     * delete reject the id of any attribute that is not custom.
     */
    static final String CUSTOM_TABLE = "ADSMUserCustomDetails";

    /** Attributes the directory itself keeps, which no form may change. */
    private static final List<String> SYSTEM_ATTRIBUTES = Arrays.asList("objectguid", "objectsid", "distinguishedname",
            "canonicalname", "whencreated", "whenchanged", "memberof", "pwdlastset", "lockouttime", "useraccountcontrol",
            "primarygroupid", "samaccountname", "name", "cn", "objectclass", "objectcategory", "unicodepwd");

    private static Logger logger = Logger.getLogger(ReportAttributeHandler.class.getName());

    /**
     * The single shared instance; the viewColumns cache lives on it, so every caller shares one
     * cache.
     */
    private static ReportAttributeHandler handler = new ReportAttributeHandler();

    /**
     * Maps a report id to its ordered column list. It is filled lazily by getViewColumn and
     * emptied by resetAttributes, and both hold the instance lock.
     */
    private final Map<Integer, ArrayList> viewColumns = new HashMap<Integer, ArrayList>();

    public static ReportAttributeHandler getInstance() {
        return handler;
    }

    public static boolean isAttributeModifiable(String ldapName) {
        // The match ignores case through English lower-casing, so "objectGUID" counts as a system
        // attribute; a null name is never modifiable.
        return ldapName != null && !SYSTEM_ATTRIBUTES.contains(ldapName.toLowerCase(Locale.ENGLISH));
    }

    /** The report's columns in order: ATTRIB_ID, ATTRIB_LDAP_NAME, ATTRIB_DISP_NAME, ATTRIB_COLUMN_NAME. */
    public synchronized ArrayList getViewColumn(Integer reportId) {
        ArrayList columns = viewColumns.get(reportId);
        try {
            if (columns == null) {
                columns = readViewColumn(reportId);
                viewColumns.put(reportId, columns);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read the columns of report " + reportId, e);
        }
        return columns;
    }

    private static ArrayList readViewColumn(Integer reportId) throws Exception {
        Persistence pers = CommonUtil.getPersistence();
        DataObject order = pers.get("ADSMReportColumns", new Criteria(new Column("ADSMReportColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL));
        // The slot at COLUMN_ORDER - 1 holds each column, so orders must run from 1 to the row
        // count: rows ordered 1, 2, 3 fill slots 0, 1, 2. An order outside that range throws, and
        // a repeated order overwrites one slot and leaves another null.
        Properties[] byOrder = new Properties[Math.max(order.size("ADSMReportColumns"), 0)];
        ArrayList ids = new ArrayList();
        for (Iterator it = order.getRows("ADSMReportColumns"); it.hasNext();) {
            ids.add(((Row) it.next()).get("ATTRIB_ID"));
        }
        // A single IN query fetches every needed attribute; the second pass then matches each
        // report column to its attribute in memory by ATTRIB_ID.
        DataObject attributes = pers.get("ADSMAttributes", new Criteria(new Column("ADSMAttributes", "ATTRIB_ID"), ids, QueryConstants.IN));
        for (Iterator it = order.getRows("ADSMReportColumns"); it.hasNext();) {
            Row column = (Row) it.next();
            Row attribute = attributes.getRow("ADSMAttributes", new Criteria(new Column("ADSMAttributes", "ATTRIB_ID"), column.get("ATTRIB_ID"), QueryConstants.EQUAL));
            byOrder[((Number) column.get("COLUMN_ORDER")).intValue() - 1] = toProperties(attribute);
        }
        return new ArrayList(Arrays.asList(byOrder));
    }

    static Properties toProperties(Row attribute) {
        Properties p = new Properties();
        for (String name : new String[] {"ATTRIB_LDAP_NAME", "ATTRIB_DISP_NAME", "ATTRIB_COLUMN_NAME"}) {
            p.setProperty(name, (String) attribute.get(name));
        }
        // Uses put rather than setProperty so ATTRIB_ID keeps the type the row holds instead of
        // becoming a String.
        p.put("ATTRIB_ID", attribute.get("ATTRIB_ID"));
        return p;
    }

    /** The column of a new custom attribute: its display name in capitals, each other character '_'. */
    public String getColumnName(String displayName) {
        // Example: "Employee No." becomes "CUSTOM_EMPLOYEE_NO_". Non-ASCII letters also turn into
        // '_', so different names can map to the same column, which insertCustomValues then
        // rejects.
        return "CUSTOM_" + displayName.toUpperCase(Locale.ENGLISH).replaceAll("[^A-Z0-9]", "_");
    }

    /** Stores the custom attribute and adds its column to the table; returns its ATTRIB_ID. */
    public int insertCustomValues(Map values, String tableName, String dataHandler, String columnName, Long categoryId) throws Exception {
        Persistence pers = CommonUtil.getPersistence();
        // A clash on either the LDAP name or the column name, with an attribute of any table,
        // stops the insert before anything is written.
        Criteria sameLdapName = new Criteria(new Column("ADSMAttributes", "ATTRIB_LDAP_NAME"), values.get("ATTRIB_LDAP_NAME"), QueryConstants.EQUAL)
                .or(new Criteria(new Column("ADSMAttributes", "ATTRIB_COLUMN_NAME"), columnName, QueryConstants.EQUAL));
        if (!pers.get("ADSMAttributes", sameLdapName).isEmpty()) {
            throw new Exception("adssp_config_su_custom_attrib_exists");
        }
        Row attribute = new Row("ADSMAttributes");
        for (String name : new String[] {"ATTRIB_LDAP_NAME", "ATTRIB_DISP_NAME", "ATTRIB_DATA_TYPE"}) {
            attribute.set(name, values.get(name));
        }
        attribute.set("ATTRIB_COLUMN_NAME", columnName);
        attribute.set("TABLE_NAME", tableName);
        attribute.set("DATA_HANDLER", dataHandler);
        attribute.set("CATEGORY_ID", categoryId);
        DataObject dobj = pers.constructDataObject();
        dobj.addRow(attribute);
        pers.add(dobj);
        // The column is always VARCHAR(1000) whatever ATTRIB_DATA_TYPE says, and it is added only
        // after the attribute row is stored.
        alterTable("ALTER TABLE " + tableName + " ADD " + columnName + " VARCHAR(1000)");
        // ATTRIB_ID is never set above, so it is read back from the row after pers.add has stored
        // it.
        return ((Number) attribute.get("ATTRIB_ID")).intValue();
    }

    /** Gives the attribute its self-update field in the categories; returns the field id (the ATTRIB_ID). */
    public Object addCustomFields(ArrayList<Long> categories, int attribId, Map values) throws Exception {
        // An empty category list is rejected before any ADMPActionDetails row is written.
        if (categories.isEmpty()) {
            throw new Exception("adssp_config_su_custom_attrib_not_added");
        }
        Row action = new Row("ADMPActionDetails");
        action.set("ATTRIB_ID", attribId);
        DataObject dobj = CommonUtil.getPersistence().constructDataObject();
        dobj.addRow(action);
        CommonUtil.getPersistence().add(dobj);
        return attribId;
    }

    /** The field (action) of the custom attribute added last to the table's actions. */
    public Object getActionIdForCustomAttributes(String actionTable) throws Exception {
        // Loads the rows of actionTable together with the custom-table attributes and keeps the
        // largest ACTION_ID. Example: IDs 4, 9 and 7 give 9, and no rows give 0.
        DataObject actions = CommonUtil.getPersistence().get(Arrays.asList(actionTable, "ADSMAttributes"),
                new Criteria(new Column("ADSMAttributes", "TABLE_NAME"), CUSTOM_TABLE, QueryConstants.EQUAL));
        long last = 0;
        for (Iterator it = actions.getRows(actionTable); it.hasNext();) {
            last = Math.max(last, ((Number) ((Row) it.next()).get("ACTION_ID")).longValue());
        }
        return last;
    }

    /** Renames the custom attribute FIELD_ID to DISPLAY_NAME; returns its FIELD_ID and ACTION_ID. */
    public JSONObject updateCustomAttributes(HttpServletRequest request) throws Exception {
        // FIELD_ID is an ATTRIB_ID; customAttribute throws the not_found key when it is missing or
        // not a custom attribute.
        DataObject dobj = customAttribute(Integer.valueOf(request.getParameter("FIELD_ID")));
        Row attribute = dobj.getFirstRow("ADSMAttributes");
        attribute.set("ATTRIB_DISP_NAME", request.getParameter("DISPLAY_NAME"));
        dobj.updateRow(attribute);
        CommonUtil.getPersistence().update(dobj);
        // Drops every cached report column list so the new display name shows up on the next
        // getViewColumn call.
        resetAttributes();
        JSONObject result = new JSONObject();
        result.put("FIELD_ID", attribute.get("ATTRIB_ID"));
        result.put("ACTION_ID", actionOf(attribute.get("ATTRIB_ID")));
        return result;
    }

    /** Removes the custom attribute, its field and its column; returns the ACTION_ID its field had. */
    public Long deleteCustomFields(Long fieldId) throws Exception {
        Row attribute = customAttribute(fieldId.intValue()).getFirstRow("ADSMAttributes");
        // Looked up before the attribute row is deleted; it is null when the attribute has no
        // ADMPActionDetails row.
        Long actionId = actionOf(attribute.get("ATTRIB_ID"));
        CommonUtil.getPersistence().delete(attribute);
        // The table and column names come from the stored row, so the DROP targets exactly the
        // column that insertCustomValues added.
        alterTable("ALTER TABLE " + attribute.get("TABLE_NAME") + " DROP COLUMN " + attribute.get("ATTRIB_COLUMN_NAME"));
        return actionId;
    }

    private DataObject customAttribute(Integer attribId) throws Exception {
        DataObject dobj = CommonUtil.getPersistence().get("ADSMAttributes", new Criteria(new Column("ADSMAttributes", "ATTRIB_ID"), attribId, QueryConstants.EQUAL)
                .and(new Criteria(new Column("ADSMAttributes", "TABLE_NAME"), CUSTOM_TABLE, QueryConstants.EQUAL)));
        if (dobj.isEmpty()) {
            throw new Exception("adssp_config_su_custom_attrib_not_found");
        }
        return dobj;
    }

    private static Long actionOf(Object attribId) throws Exception {
        Object id = CommonUtil.getPersistence().get("ADMPActionDetails", new Criteria(new Column("ADMPActionDetails", "ATTRIB_ID"), attribId, QueryConstants.EQUAL))
                .getFirstValue("ADMPActionDetails", "ACTION_ID");
        // Returns null when no ADMPActionDetails row matches, and otherwise widens the stored
        // number to Long.
        return id == null ? null : ((Number) id).longValue();
    }

    private static void alterTable(String ddl) throws Exception {
        // Try-with-resources closes the statement and the connection even when execute throws; in
        // that case the cache below is not cleared.
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            st.execute(ddl);
        }
        // Clears cached table definitions so later MetaDataUtil lookups see the added or dropped
        // column.
        MetaDataUtil.clearCache();
    }

    public synchronized void resetAttributes() {
        // Empties the cache, so the next getViewColumn call for any report reads its columns from
        // the database again.
        viewColumns.clear();
    }
}
