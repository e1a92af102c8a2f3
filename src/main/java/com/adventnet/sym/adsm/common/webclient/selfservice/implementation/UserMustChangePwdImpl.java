/*
 * Runs a forced password change for a domain user and returns the outcome as JSON. changePassword
 * first calls fillRequest, which reads the domainName and loginName parameters. fillRequest then
 * resolves the policy id, policy flags, login id, locale, linked accounts and password policy into
 * both request attributes and the response object. Next SelfServiceHandler.userMustChangePassword
 * performs the change and SelfChangePasswordAction.postAction follows it. construtUMCPStatus
 * builds one status entry for the directory and one for each target in the NONAD_STATUS request
 * attribute. The message keys are gathered in the shared static statusKey list, which is published
 * in the response and then replaced while the class lock is held.
 */
package com.adventnet.sym.adsm.common.webclient.selfservice.implementation;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADSSPException;
import com.adventnet.sym.adsm.common.server.admin.AdvancedPolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.SelfServiceHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADAuthHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADSSPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.api.passwordselfservice.PSSUtil;
import com.adventnet.sym.adsm.common.webclient.api.selfservice.changepassword.ChangePasswordConstants;
import com.adventnet.sym.adsm.common.webclient.api.selfservice.changepassword.ChangePasswordUtil;
import com.adventnet.sym.adsm.common.webclient.selfservice.SelfChangePasswordAction;
import com.adventnet.sym.adsm.common.webclient.selfservice.interfaces.UMCP;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.CustomUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMustChangePwdImpl implements UMCP, ChangePasswordConstants{
	/**
	 * Shared by all requests and holds the resource keys of one response's status messages.
	 * changePassword appends its key, lets construtUMCPStatus append the non-directory keys,
	 * publishes the list and swaps in a new one, all under the class lock.
	 */
	public static List statusKey = new ArrayList();

	/**
	 * Reads the request through fillRequest, changes the password, then builds isSuccess, STATUS
	 * and STATUS_KEY. Failures are turned into an error status rather than thrown, except for
	 * errors raised while building that final JSON.
	 */
	public JSONObject changePassword(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		// The defaults describe success and are overwritten only in the catch blocks.
		String statusMessage = rb.getString("adssp.domain_user.change_pwd.status_msg_success_changed");
		String isSuccess = "true";
		String type = "SUCCESS";
		String key = "adssp.domain_user.change_pwd.status_msg_success_changed";
		boolean isADSuccess = false;
		String domainName = "";
		String loginName = "";
		// Stays 0 when fillRequest throws before it sets the policyId attribute, so the error path
		// then looks up policy 0.
		Long policyId = 0L;
		try {
			fillRequest(request, responseObj);
			policyId = (Long) request.getAttribute("policyId");
			domainName = (String) request.getAttribute("domainName");
			loginName = (String) request.getAttribute("loginName");
			responseObj.put("loginName", loginName);
			responseObj.put("domainName", domainName);
			request.getSession();
			SelfServiceHandler.userMustChangePassword(request);
			// Becomes true only when the directory change returned without throwing, so
			// isADChangePwdFailed is false on this path.
			isADSuccess = true;
			request.setAttribute("isADChangePwdFailed", !isADSuccess);
			SelfChangePasswordAction.postAction(request, policyId, domainName, loginName);
		} catch(ADSSPException le) {
			// With PWD_SYNC_ON_SUCCESS equal to "0", postAction still runs after a failed
			// directory change; with any other value it is skipped. If the exception came from
			// postAction itself, isADSuccess is already true and postAction is not run again.
			String isPSOnSuccessEnabled = AdvancedPolicyHandler.getRequiredPCValue(policyId, "PWD_SYNC_ON_SUCCESS", "SSPPolicyGeneral");
			request.setAttribute("isADChangePwdFailed", !isADSuccess);
			if(!isADSuccess && isPSOnSuccessEnabled.equals("0")) {
				SelfChangePasswordAction.postAction(request, policyId, domainName, loginName);
			}
			isSuccess = "false";
			type = "ERROR";
			// The customized key is used both to look up the message and as the entry recorded in
			// statusKey.
			key = CustomUtil.getCustomizedError(le.getMessage());
			statusMessage = rb.getString(key);
		} catch(Exception e) {
			e.printStackTrace();
			// When the directory change had already succeeded and a later step threw, the response
			// keeps reporting success.
			if(!isADSuccess) {
				isSuccess = "false";
				type = "ERROR";
				key = CustomUtil.getCustomizedError(e.getMessage());
				statusMessage = rb.getString(key);
			}
		}
		synchronized (UserMustChangePwdImpl.class) {
		statusKey.add(key);
		responseObj.put("isSuccess", isSuccess);
		responseObj.put("STATUS", construtUMCPStatus(request, rb, statusMessage, isSuccess));
		responseObj.put("STATUS_KEY", statusKey);

		// A fresh list means the next response starts empty, and the list just placed in
		// responseObj is not appended to again by this class.
		statusKey = new ArrayList();
		}
		// For a native app nothing is written to the response; the caller uses the returned
		// object.
		if (!MobileUtil.isNativeApp(request)) {
			ClientUtil.setJSONElement(response, responseObj);
		}
		return responseObj;

	}


	/**
	 * Fills request attributes (loginName, domainName, policyId, MOBILE_API_ACCESS), the session
	 * locale and the response fields that describe the user, the policy and the linked accounts.
	 * Any failure is printed and rethrown, so changePassword's catch blocks produce the error
	 * status.
	 */
	public void fillRequest(HttpServletRequest request, JSONObject responseObj) throws Exception {
		try {
			String domainName = request.getParameter("domainName");
			HttpSession session = request.getSession(true);
			String loginName=request.getParameter("loginName");
			request.setAttribute("loginName" , loginName);
			request.setAttribute("domainName" , domainName);
			responseObj.put("LOGIN_NAME", loginName);
			responseObj.put("DOMAIN_NAME", domainName);
			Hashtable hash = PolicyHandler.checkPermission(domainName, loginName);
			Long policyId = 0L;
			// policyId stays 0 unless checkPermission returns a table whose status is true.
			if(hash!=null && hash.get("status")!=null && (Boolean)hash.get("status")) {
				policyId = (Long) hash.get("policyId");
			}
			ArrayList cols = new ArrayList();
			cols.add("HIDE_LINK_ACCOUNTS");
			cols.add("MAKE_AD_OPTIONAL");
			Hashtable vals = APCUtil.getRequiredPCValues(policyId, cols, "SSPPolicyGeneral");
			String isADOptional = (String)vals.get("MAKE_AD_OPTIONAL");
			// Inverts the stored flag: a stored "1" is sent as "0", and any other value is sent as
			// "1".
			isADOptional = isADOptional.equals("1") ? "0" : "1"; 
			request.setAttribute("policyId",policyId);
			responseObj.put("POLICY_ID", policyId);
			responseObj.put("HIDE_LINK_ACCOUNTS",vals.get("HIDE_LINK_ACCOUNTS"));
			responseObj.put("MAKE_AD_OPTIONAL",isADOptional);

			// Stays 0 when no account data object is found, and the locale and linked accounts are
			// then looked up for id 0.
			Long loginId = 0L;
			DataObject accountDO = ADAuthHandler.getAccountDO(loginName,domainName,"System");
			if(accountDO!=null && !accountDO.isEmpty()){
				Row row = accountDO.getRow("AaaLogin");
				loginId = (Long) row.get("LOGIN_ID");
			}
			Locale locale = ResourceBundleMgr.getInstance().getClientLocale(loginId,request);
			session.setAttribute("USER_LOCALE",locale);
			responseObj.put("LOCALE", locale);
			responseObj.put("LOGIN_ID", loginId);
			responseObj.put("HOST_LIST", ChangePasswordUtil.linkedAccountsList(request, loginId));
			// An initial one-entry STATUS with no message, typed ERROR for ACTIVE DIRECTORY;
			// changePassword replaces STATUS once the change has been attempted.
			responseObj.put("STATUS",getCustomizedStatus(ADSSPAPIUtil.getStatusObject(null, "SEVERITY_HIGH","ERROR", "ACTIVE DIRECTORY")));
			responseObj.put("PASSWORD_PROPERTIES",ChangePasswordUtil.getPasswordProperties(request));
			request.setAttribute("MOBILE_API_ACCESS",true);
			responseObj.put("PASSWORD_POLICY",PSSUtil.getPasswordPolicy(domainName,loginId,loginName,request));
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}


	/**
	 * Wraps a single status object in a one-element array, the shape the STATUS field uses.
	 */
	public static JSONArray getCustomizedStatus(JSONObject status){
		JSONArray statusGroup = new JSONArray();
		statusGroup.put(status);
		return statusGroup;
	}


	/**
	 * The first entry reports the directory result and is SUCCESS only when isAdSuccess equals
	 * "true" ignoring case. Each key of NONAD_STATUS is a target id. Its DISPLAY_MESSAGE is a
	 * resource key that is localized through rb and recorded in statusKey, and any eSTATUS field
	 * marks the entry ERROR. For example, {"c1":{"DISPLAY_MESSAGE":"k"}} adds a SUCCESS entry for
	 * c1 with the text of k.
	 */
	public static JSONArray construtUMCPStatus(HttpServletRequest request, AdventNetResourceBundle rb, String statusMsg, String isAdSuccess) throws JSONException {
		JSONArray statusArray = new JSONArray();
		String type = "SUCCESS";
		String msg = null;
		statusArray.put(ADSSPAPIUtil.getStatusObject(statusMsg, "SEVERITY_HIGH", "true".equalsIgnoreCase(isAdSuccess) ? "SUCCESS" : "ERROR", "ACTIVE DIRECTORY"));
		if(request.getAttribute("NONAD_STATUS") != null){
			JSONObject nonADStatus = (JSONObject) request.getAttribute("NONAD_STATUS");
			Iterator it = nonADStatus.keys();
			while(it.hasNext()){
				// Reset for every target so that an earlier error or message does not carry over
				// to the next entry.
				type = "SUCCESS";
				msg = null;
				String cId = it.next().toString();
				JSONObject message = nonADStatus.getJSONObject(cId);
				if(message.has("DISPLAY_MESSAGE")){
					msg = (String) message.get("DISPLAY_MESSAGE");
					statusKey.add(msg);
				}
				if(message.has("eSTATUS")){
					type = "ERROR";
				}
				statusArray.put(ADSSPAPIUtil.getStatusObject(msg != null ? rb.getString(msg) : null, "SEVERITY_HIGH", type, cId));
			}
		}
		return statusArray;
	}
}
