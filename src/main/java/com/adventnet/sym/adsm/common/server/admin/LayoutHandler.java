package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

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
}
