package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Iterator;

/** User-management helpers: the characters a user's name escapes in its RDN, and the attribute behind each field (action). */
public class UserMgmtUtil {

    /** The characters of a user's name that its RDN writes after a backslash, as regular expressions (the backslash first). */
    public static String[] USERNAME_ESCAPE_CHARECTERS = {"\\\\", ",", "\\+", "\"", "<", ">", ";", "="};

    /** Fields that stand for no attribute read from the directory: the user may not change the password (1201). */
    public static Long[][] unMatchColumn = {{1201L}};

    /** The field (action id) of the attribute column, for any kind of management; null when none shows it. */
    public static Long getActionId(String column, String mgmtType) throws Exception {
        Row attribute = CommonUtil.getPersistence().get("ADSMAttributes", new Criteria(Column.getColumn("ADSMAttributes", "ATTRIB_COLUMN_NAME"), column, QueryConstants.EQUAL))
                .getFirstRow("ADSMAttributes");
        Object id = attribute == null ? null : CommonUtil.getPersistence().get("ADMPActionDetails",
                new Criteria(Column.getColumn("ADMPActionDetails", "ATTRIB_ID"), attribute.get("ATTRIB_ID"), QueryConstants.EQUAL)).getFirstValue("ADMPActionDetails", "ACTION_ID");
        return id == null ? null : ((Number) id).longValue();
    }

    /** ADSMAttributeDetails rows, one a field: MODIFY_ID (the action id) with its attribute's ATTRIB_ID, ATTRIB_LDAP_NAME and ATTRIB_COLUMN_NAME. */
    public static DataObject getAttributeDetailsDataObject() throws Exception {
        Persistence pers = CommonUtil.getPersistence();
        DataObject attributes = pers.get("ADSMAttributes", (Row) null);
        DataObject details = pers.constructDataObject();
        for (Iterator it = pers.get("ADMPActionDetails", (Row) null).getRows("ADMPActionDetails"); it.hasNext();) {
            Row action = (Row) it.next();
            Row attribute = attributes.getRow("ADSMAttributes", new Criteria(Column.getColumn("ADSMAttributes", "ATTRIB_ID"), action.get("ATTRIB_ID"), QueryConstants.EQUAL));
            Row row = new Row("ADSMAttributeDetails");
            row.set("MODIFY_ID", ((Number) action.get("ACTION_ID")).longValue());
            for (String column : new String[] {"ATTRIB_ID", "ATTRIB_LDAP_NAME", "ATTRIB_COLUMN_NAME"}) {
                row.set(column, attribute.get(column));
            }
            details.addRow(row);
        }
        return details;
    }
}
