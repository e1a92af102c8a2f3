package com.adventnet.sym.adsm.common.webclient.accounts;

import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.adventnet.sym.adsm.common.server.selfservice.SecureLinkHandler;
import com.adventnet.sym.adsm.common.server.util.AgentSchedulerUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONObject;

/**
 * Secure links of password self-service: the link that resumes the user's steps (the page of the
 * web action PasswordSelfService with Token and operation), mailed by the policy's
 * verification mail (notification 4, %secureLink%).
 */
public class SendSecureLink
{
	private static final String PAGE = "/PasswordSelfService.do";

	/** A new link that resumes the steps the bean holds now. */
	public static String getSecureLink(HttpServletRequest request, DynaValidatorForm bean) throws Exception
	{
		JSONObject params = new JSONObject();
		for(Object entry : bean.getMap().entrySet())
		{
			params.put((String) ((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue());
		}
		String base = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
		return link(base, params);
	}

	private static String link(String base, JSONObject params) throws Exception
	{
		return base + PAGE + "?Token=" + SecureLinkHandler.addSecureLink(params) + "&operation=" + URLEncoder.encode(params.getString("OPERATION"), "UTF-8");
	}

	/**
	 * Mails the user a link that leads straight to the steps of params (FORWARDLIST) under the user's
	 * policy, at the server's access URL: {STATUS: the mail's status key}.
	 */
	public static JSONObject sendSecureLink(JSONObject params) throws Exception
	{
		String userName = params.getString("USERNAME");
		String domainName = params.getString("DOMAIN_NAME");
		Long policyId = (Long) PolicyHandler.checkPermission(domainName, userName).get("policyId");
		Long loginId = ADMPUserHandler.getLoginId(userName, domainName);
		params.put("POLICY_ID", policyId);
		params.put("LOGIN_ID", loginId == null ? 0L : loginId);
		Properties access = new Properties();
		AgentSchedulerUtil.getAccessURLProperties(access);
		String base = access.getProperty("PROTOCOL", "http") + "://" + access.getProperty("SERVER_NAME", "localhost") + ":" + access.getOrDefault("PORT_NO", 8080);
		Hashtable values = new Hashtable();
		values.put("secureLink", link(base, params));
		String status = PolicyNotifications.sendNotification(domainName, userName, policyId, new ArrayList<Long>(Arrays.asList(4L)), values);
		return new JSONObject().put("STATUS", status);
	}

	/** The steps after the link when its token (kept in the session) is still valid, else the first page with the link expired. */
	public static ArrayList validateLink(HttpServletRequest request, DynaValidatorForm bean) throws Exception
	{
		String token = (String) request.getSession().getAttribute(SecureLinkHandler.SESSION_TOKEN);
		if(token != null && SecureLinkHandler.isTokenExists(token, (String) bean.get("OPERATION")))
		{
			return (ArrayList) bean.get("FORWARDLIST");
		}
		request.setAttribute("statusMessage", "adssp.reset_unlock.accounts.secure_link.expired");
		return ValidationUtil.getForwardPage((String) bean.get("isGina"), (String) bean.get("OPERATION"));
	}
}
