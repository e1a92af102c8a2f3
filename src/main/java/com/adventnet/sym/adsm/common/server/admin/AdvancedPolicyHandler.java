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
	/**
	 * The policy's custom script of the type (1 after a reset or change of password, 2 after an
	 * unlock; SSPCustomScript): isEnabled "1" or "0" and scriptCommand.
	 */
	public static java.util.Hashtable getCustomScriptValues(Long policyId, long type) throws Exception
	{
		java.util.Hashtable values = new java.util.Hashtable();
		com.adventnet.persistence.DataObject dobj = CommonUtil.getPersistence().get("SSPCustomScript", new Criteria(Column.getColumn("SSPCustomScript", "POLICY_ID"), policyId, QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("SSPCustomScript", "SCRIPT_TYPE"), type, QueryConstants.EQUAL)));
		values.put("isEnabled", dobj.isEmpty() ? "0" : String.valueOf(dobj.getFirstValue("SSPCustomScript", "IS_ENABLED")));
		values.put("scriptCommand", dobj.isEmpty() ? "" : dobj.getFirstValue("SSPCustomScript", "SCRIPT_COMMAND"));
		return values;
	}

	/**
	 * Puts the rules of the policy's custom password policy into fields (FORCE_LEVEL_Custom "0" when
	 * none sets it) and returns the level the policy forces (FORCE_LEVEL, "0" when none).
	 */
	public static String getPasswordPolicy(long policyId, org.json.JSONObject fields) throws Exception
	{
		for(Map.Entry<String, String> rule : PPEHandler.getPPEValues(policyId).entrySet())
		{
			fields.put(rule.getKey(), rule.getValue());
		}
		if(!fields.has("FORCE_LEVEL_Custom"))
		{
			fields.put("FORCE_LEVEL_Custom", "0");
		}
		return fields.optString("FORCE_LEVEL", "0");
	}

	/** Stops help-desk tickets (the help-desk product is unlinked): its API key is removed. */
	public static void disableSDPTicket() throws Exception
	{
		com.manageengine.ads.fw.util.CommonUtil.removeProductParam(null, "TECHNICIAN_KEY");
	}
}
