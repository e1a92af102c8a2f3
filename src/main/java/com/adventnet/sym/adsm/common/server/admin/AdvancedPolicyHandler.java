package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.configuration.PPEHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Map;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/** The settings a self-service policy holds in its per-policy tables (SSPPolicyGeneral, ...), one row per POLICY_ID. */
public class AdvancedPolicyHandler
{
	private static Logger logger = Logger.getLogger(AdvancedPolicyHandler.class.getName());

	/** The column's value in the policy's row of the table, as text; null when there is none. */
	public static String getRequiredPCValue(Long policyId, String column, String table)
	{
		try
		{
			Object value = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "POLICY_ID"), policyId, QueryConstants.EQUAL)).getFirstValue(table, column);
			return value == null ? null : value.toString();
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Cannot read " + table + "." + column + " of policy " + policyId, e);
			return null;
		}
	}

	/** The rules of the policy's custom password policy, each as name=value; empty without one. */
	public static ArrayList getAPCDetails(Long policyId, HttpServletRequest request) throws Exception
	{
		ArrayList details = new ArrayList();
		for(Map.Entry<String, String> rule : PPEHandler.getPPEValues(policyId).entrySet())
		{
			details.add(rule.getKey() + "=" + rule.getValue());
		}
		return details;
	}
}
