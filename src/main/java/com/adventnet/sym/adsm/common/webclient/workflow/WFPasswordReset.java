package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.HelpDeskProvider;

import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONObject;

/**
 * Reset and unlock requests that wait for a help-desk approval: the user's request goes as a new
 * help-desk request (OPERATION_NAME ADD_REQUEST, with the API key TECHNICIAN_KEY) to the linked
 * help-desk product of the provider that the policy's reset/unlock workflow names (ADSWFConfiguration,
 * ADSWFProvider). The help desk's approval is what later sends the user a secure link.
 */
public class WFPasswordReset
{
	private static final String ACTION = "adssp.config.admin_tools.helpdesk.action_reset_pwd_unlock_account";

	public static JSONObject createPasswordResetRequest(DynaValidatorForm bean, HttpServletRequest request) throws Exception
	{
		return createRequest(bean, "Password reset");
	}

	public static JSONObject createUnlockAccountRequest(DynaValidatorForm bean, HttpServletRequest request) throws Exception
	{
		return createRequest(bean, "Account unlock");
	}

	/** {STATUS: [{ACTIVE DIRECTORY: {sSTATUS or eSTATUS, DISPLAY_MESSAGE}}]}, as Result's statuses are. */
	private static JSONObject createRequest(DynaValidatorForm bean, String subject) throws Exception
	{
		JSONObject details = new JSONObject().put("subject", subject + " of " + bean.get("USERNAME") + "@" + bean.get("DOMAIN_NAME"))
			.put("requester", bean.get("USERNAME")).put("description", bean.get("OPERATION") + " " + bean.get("USER_DN"));
		Properties call = addHelpDeskRequest(bean.get("POLICY_ID"), ACTION, details);
		boolean created = call != null && "success".equals(call.getProperty("STATUS"));
		String status = created ? "adssp.reset_unlock.accounts.workflow.request_created" : "adssp.reset_unlock.accounts.reset_result.error_in_action";
		JSONObject result = new JSONObject().put(created ? "sSTATUS" : "eSTATUS", created ? "success" : "error").put("DISPLAY_MESSAGE", status);
		return new JSONObject().append("STATUS", new JSONObject().put("ACTIVE DIRECTORY", result));
	}

	/**
	 * Adds the request (its details) in the linked help-desk product of the provider that the policy's
	 * workflow of the action names; the help desk's answer (STATUS, MESSAGE), null without such a provider.
	 */
	static Properties addHelpDeskRequest(Object policyId, String action, JSONObject details) throws Exception
	{
		Iterator rows = CommonUtil.getPersistence().get("ADSWFConfiguration", new Criteria(Column.getColumn("ADSWFConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("ADSWFConfiguration", "ACTION_KEY"), action, QueryConstants.EQUAL))).getRows("ADSWFConfiguration");
		if(!rows.hasNext())
		{
			return null;
		}
		Object providerId = ((com.adventnet.persistence.Row) rows.next()).get("PROVIDER_ID");
		String provider = (String) CommonUtil.getPersistence().get("ADSWFProvider", new Criteria(Column.getColumn("ADSWFProvider", "PROVIDER_ID"), providerId, QueryConstants.EQUAL))
			.getFirstValue("ADSWFProvider", "PROVIDER_NAME");
		return HelpDeskProvider.call(provider, "ADD_REQUEST", details);
	}
}
