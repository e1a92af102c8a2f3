/*
 * Caches the attribute details of each self-update field by action id. The details are loaded from
 * the action and attribute tables the first time an id is asked for and then reused until
 * resetAttributes clears the cache. Both methods synchronize on the one shared instance, so a
 * lookup never runs while the cache is being cleared. Callers always get copies, so a change to a
 * returned table leaves the cache as it was.
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/** The attributes behind the self-update fields (ADMPActionDetails), kept once read until reset. */
public class AddUserHandler {

    private static AddUserHandler handler = new AddUserHandler();

    private final Map<Long, Hashtable> attributesOfAction = new HashMap<Long, Hashtable>();

    public static AddUserHandler getInstance() {
        return handler;
    }

    /**
     * For each field (action id) its MODIFY_ID and its attribute's ATTRIB_ID, ATTRIB_LDAP_NAME, ATTRIB_DISP_NAME,
     * ATTRIB_COLUMN_NAME, TABLE_NAME and RELATIONAL_TYPE (1: the attribute holds several values); each a copy.
     */
    public synchronized ArrayList<Hashtable> getAttributeDetailsForActionIds(ArrayList<Long> actionIds) throws Exception {
        // Only ids not yet cached are queried; for example, asking for 5 and 7 when 5 is cached
        // queries 7 alone.
        ArrayList<Long> unread = new ArrayList<Long>(actionIds);
        unread.removeAll(attributesOfAction.keySet());
        if (!unread.isEmpty()) {
            DataObject dobj = CommonUtil.getPersistence().get(Arrays.asList("ADMPActionDetails", "ADSMAttributes"),
                    new Criteria(new Column("ADMPActionDetails", "ACTION_ID"), unread, QueryConstants.IN));
            for (Iterator it = dobj.getRows("ADMPActionDetails"); it.hasNext();) {
                Row action = (Row) it.next();
                // The attribute row is looked up inside the same fetched DataObject by the
                // action's ATTRIB_ID, with no second database query.
                Row attribute = dobj.getRow("ADSMAttributes", new Criteria(new Column("ADSMAttributes", "ATTRIB_ID"), action.get("ATTRIB_ID"), QueryConstants.EQUAL));
                Hashtable details = new Hashtable();
                for (String column : new String[] {"ATTRIB_LDAP_NAME", "ATTRIB_DISP_NAME", "ATTRIB_COLUMN_NAME", "TABLE_NAME"}) {
                    details.put(column, attribute.get(column));
                }
                details.put("ATTRIB_ID", ((Number) attribute.get("ATTRIB_ID")).intValue());
                // A null relational type is stored as 0, the single-value case.
                details.put("RELATIONAL_TYPE", attribute.get("RELATIONAL_TYPE") == null ? 0 : ((Number) attribute.get("RELATIONAL_TYPE")).intValue());
                details.put("MODIFY_ID", ((Number) action.get("ACTION_ID")).longValue());
                // Ids that have no action row are never cached, so they are queried again on every
                // call.
                attributesOfAction.put((Long) details.get("MODIFY_ID"), details);
            }
        }
        ArrayList<Hashtable> details = new ArrayList<Hashtable>();
        // The result follows the order of actionIds and skips ids that have no row; a repeated id
        // gives one copy for each time it appears.
        for (Long id : actionIds) {
            if (attributesOfAction.containsKey(id)) {
                details.add(new Hashtable(attributesOfAction.get(id)));
            }
        }
        return details;
    }

    /**
     * After this, the next lookup reloads every id it asks for from the database.
     */
    public synchronized void resetAttributes() {
        attributesOfAction.clear();
    }
}
