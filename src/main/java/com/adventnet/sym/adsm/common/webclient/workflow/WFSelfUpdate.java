package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADAuthHandler;
import com.adventnet.sym.adsm.common.server.configuration.WorkflowConfigHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Self-updates that wait for a help-desk approval: instead of the directory, the changes go as a new
 * request to the help desk of the policy's self-update workflow, and are kept as pending requests of
 * the user (ADSWFSelfUpdateRequest) until the help desk has dealt with them.
 */
public class WFSelfUpdate
{
	private static final String ACTION = "adssp.config.admin_tools.helpdesk.action_self_update";

	public static boolean isWorkflowEnabled(Long policyId) throws Exception
	{
		return WorkflowConfigHandler.isWorkflowConfigured(policyId, ACTION);
	}

	/**
	 * {STATUS: NO_UPDATE} when nothing changed; {STATUS: SUCCESS, REQUEST_ID, UNIQUE_ID} once the help desk
	 * took the request; else {STATUS: FAILED, STATUS_MESSAGE: a resource key}.
	 */
	public static JSONObject createWorkflowRequest(Long loginId, Long policyId, ArrayList<Hashtable> propList, AdventNetResourceBundle rb) throws Exception
	{
		if(propList.isEmpty())
		{
			return new JSONObject().put("STATUS", "NO_UPDATE");
		}
		JSONArray changes = new JSONArray();
		for(Hashtable p : propList)
		{
			changes.put(new JSONObject().put("LDAP_NAME", p.get("ATTRIB_LDAP_NAME")).put("VALUE", String.valueOf(p.get("ATTRIB_VALUE"))));
		}
		String userName = ADAuthHandler.getLoginUserDetails(loginId).getProperty("LOGIN_NAME");
		String uniqueId = UUID.randomUUID().toString();
		JSONObject details = new JSONObject().put("subject", "Self update of " + userName + " (" + uniqueId + ")").put("requester", userName)
			.put("description", changes.toString());
		Properties answer = WFPasswordReset.addHelpDeskRequest(policyId, ACTION, details);
		if(answer == null || !"success".equals(answer.getProperty("STATUS")))
		{
			return new JSONObject().put("STATUS", "FAILED").put("STATUS_MESSAGE", "adssp.reset_unlock.accounts.reset_result.error_in_action");
		}
		Row request = new Row("ADSWFSelfUpdateRequest");
		request.set("UNIQUE_ID", uniqueId);
		request.set("LOGIN_ID", loginId);
		request.set("POLICY_ID", policyId);
		request.set("STATUS", "PENDING");
		DataObject dobj = CommonUtil.getPersistence().constructDataObject();
		dobj.addRow(request);
		CommonUtil.getPersistence().add(dobj);
		return new JSONObject().put("STATUS", "SUCCESS").put("REQUEST_ID", String.valueOf(request.get("REQUEST_ID"))).put("UNIQUE_ID", uniqueId);
	}

	/** How many of the user's self-update requests under the policy wait for the help desk. */
	public static Integer getPendingRequestCount(Long loginId, Long policyId) throws Exception
	{
		Criteria pending = new Criteria(Column.getColumn("ADSWFSelfUpdateRequest", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("ADSWFSelfUpdateRequest", "POLICY_ID"), policyId, QueryConstants.EQUAL))
			.and(new Criteria(Column.getColumn("ADSWFSelfUpdateRequest", "STATUS"), "PENDING", QueryConstants.EQUAL));
		return Math.max(0, CommonUtil.getPersistence().get("ADSWFSelfUpdateRequest", pending).size("ADSWFSelfUpdateRequest"));
	}
}
