package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** The self-update layout of each policy (ADSMLayout) and the fields it shows (ADSMLayoutFields). */
public class LayoutHandler {

    /** Kinds of the containers a manager's scope names, by the keys of its JSON. */
    public static Long DOMAIN_OBJECT_TYPE_ID = 1L;
    public static Long OU_OBJECT_TYPE_ID = 2L;
    public static Long GROUP_OBJECT_TYPE_ID = 3L;

    /** The layout of the policy, null when it has none. */
    public static Long getLayoutID(Long policyId) throws Exception {
        Object id = CommonUtil.getPersistence().get("ADSMLayout", new Criteria(new Column("ADSMLayout", "POLICY_ID"), policyId, QueryConstants.EQUAL))
                .getFirstValue("ADSMLayout", "LAYOUT_ID");
        return id == null ? null : ((Number) id).longValue();
    }

    /** Whether a layout shows the field (action). */
    public static boolean isFieldPresent(Long actionId) throws Exception {
        return !CommonUtil.getPersistence().get("ADSMLayoutFields", new Criteria(new Column("ADSMLayoutFields", "ACTION_ID"), actionId, QueryConstants.EQUAL)).isEmpty();
    }

    /**
     * What the signed-in user of the policy may update, as the session keeps it (ADMP_AAA_DETAILS):
     * ACTION_TEXT, the fields (action ids) of the policy's layout, and LAYOUTDETAILS, the layout: fields
     * ({layout id: JSON array text of each field's JSON text, ATTRIB_ACTION_ID}), nonCustomFields and
     * photoUploadConfig (JSON texts) and rules (the modification rules, JSONObjects). Empty without a layout.
     */
    public static Hashtable getLayoutDetails(Long policyId) throws Exception {
        Hashtable aaaDetails = new Hashtable();
        DataObject layout = CommonUtil.getPersistence().get("ADSMLayout", new Criteria(new Column("ADSMLayout", "POLICY_ID"), policyId, QueryConstants.EQUAL));
        if (layout.isEmpty()) {
            return aaaDetails;
        }
        Row row = layout.getFirstRow("ADSMLayout");
        ArrayList<Long> ids = new ArrayList<Long>();
        JSONArray fields = new JSONArray();
        Iterator it = CommonUtil.getPersistence().get("ADSMLayoutFields", new Criteria(new Column("ADSMLayoutFields", "LAYOUT_ID"), row.get("LAYOUT_ID"), QueryConstants.EQUAL)).getRows("ADSMLayoutFields");
        while (it.hasNext()) {
            Long id = ((Number) ((Row) it.next()).get("ACTION_ID")).longValue();
            ids.add(id);
            fields.put(new JSONObject().put("ATTRIB_ACTION_ID", id.toString()).toString());
        }
        ArrayList<JSONObject> rules = new ArrayList<JSONObject>();
        JSONArray stored = new JSONArray((String) row.get("RULES"));
        for (int i = 0; i < stored.length(); i++) {
            rules.add(stored.getJSONObject(i));
        }
        Hashtable details = new Hashtable();
        details.put("fields", new JSONObject().put(row.get("LAYOUT_ID").toString(), fields.toString()).toString());
        details.put("nonCustomFields", row.get("NON_CUSTOM_FIELDS"));
        details.put("photoUploadConfig", row.get("PHOTO_UPLOAD_CONFIG"));
        details.put("rules", rules);
        aaaDetails.put("ACTION_TEXT", ids.toArray(new Long[ids.size()]));
        aaaDetails.put("LAYOUTDETAILS", details);
        return aaaDetails;
    }
}
