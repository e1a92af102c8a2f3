package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/** The failed verifications that block a user from self-service (SSPBlockedUsers, kept by APCUtil.enrollBlocking). */
public class BlockUserUtil
{
	/** Forgets the login's failed verifications under the policy, after one succeeded. */
	public static void resetBlockCount(Long policyId, Long loginId) throws Exception
	{
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("SSPBlockedUsers", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("SSPBlockedUsers", "POLICY_ID"), policyId, QueryConstants.EQUAL)));
	}
}
