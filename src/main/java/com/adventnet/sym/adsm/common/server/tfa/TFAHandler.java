package com.adventnet.sym.adsm.common.server.tfa;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/** The second-factor providers' settings of a policy (SSPTFASettings) and the state of a verification through one. */
public class TFAHandler
{
	/**
	 * The provider's settings for the policy by name. Without withSecrets, as for the settings page, a
	 * setting whose name holds SECRET is left out.
	 */
	public static JSONObject getTFAProps(boolean withSecrets, Long policyId, String providerName) throws Exception
	{
		Row match = new Row("SSPTFASettings");
		match.set("POLICY_ID", policyId);
		match.set("PROVIDER_NAME", providerName);
		JSONObject props = new JSONObject();
		for(Iterator rows = CommonUtil.getPersistence().get("SSPTFASettings", match).getRows("SSPTFASettings"); rows.hasNext();)
		{
			Row row = (Row) rows.next();
			String name = (String) row.get("PARAM_NAME");
			if(withSecrets || !name.contains("SECRET"))
			{
				props.put(name, row.get("PARAM_VALUE"));
			}
		}
		return props;
	}

	/**
	 * Readies a verification through the provider: its settings go to the page (request attributes
	 * TFA_PROPS and TFA_MODE) and the session's MFA_AUTH_STATUS gets a new state under the provider's name.
	 */
	public static void setPropsinRequest(HttpServletRequest request, Long policyId, String providerName, String mode) throws Exception
	{
		request.setAttribute("TFA_PROPS", getTFAProps(false, policyId, providerName));
		request.setAttribute("TFA_MODE", mode);
		HttpSession session = request.getSession();
		JSONObject authStatus = (JSONObject) session.getAttribute("MFA_AUTH_STATUS");
		if(authStatus == null)
		{
			authStatus = new JSONObject();
		}
		authStatus.put(providerName, new JSONObject());
		session.setAttribute("MFA_AUTH_STATUS", authStatus);
	}
}
