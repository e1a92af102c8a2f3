/*
 * Finishes the JSON responses of the change-password APIs and publishes them through
 * ADSSPAPIUtil.setResponseObjet. It adds push-registration status, the session auth token, the
 * profile image, permitted fields, locale and enrollment flags. Session attributes it reads
 * include appToken, AUTH_TOKEN, ADMP_SESSION_LOGIN_ID, USER_DN and userGroups. Request attributes
 * it reads include loginName, domainName, policyId and dontForceEnrol, so callers must set these
 * first.
 */
package com.adventnet.sym.adsm.common.webclient.api.selfservice.changepassword;

import com.adventnet.sym.adsm.common.server.admin.EnrollmentHandler;
import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.adventnet.sym.adsm.common.server.selfservice.LinkAccountsHandler;
import com.adventnet.sym.adsm.common.webclient.api.ADSSPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.util.ImageUtil;
import com.manageengine.ads.fw.mobile.pushnotification.PNEnrollmentHandler;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordUtil implements ChangePasswordConstants {
	
	public static void changePasswordResponse(HttpServletRequest request, JSONObject responseObj) throws JSONException{
		HttpSession session = request.getSession();
		Long loginID = null;
		// LOGIN_ID is optional here but must be a Long when present.
		if(responseObj.has("LOGIN_ID")){
			loginID = (Long)responseObj.get("LOGIN_ID");
		}
		String appToken = "";
		appToken = (String) session.getAttribute("appToken");
		// Push configuration is updated only when both a login ID and a non-empty app token exist;
		// otherwise IS_NEW_USER defaults to true.
		if(loginID!=null && appToken!=null && !appToken.equals("")){
			responseObj.put("IS_NEW_USER", PNEnrollmentHandler.updatePushConfigure(loginID,appToken));
			session.setAttribute("newAppToken", appToken);
		}
		else{
			responseObj.put("IS_NEW_USER", true);
		}
		// Sent as the string "true" or "false", not as a JSON boolean.
		responseObj.put("AUTO_LOGIN_STATUS", String.valueOf(MobileUtil.isAutoLoginEnabled()).toLowerCase());
		String authToken = (String) session.getAttribute("AUTH_TOKEN");
		if(authToken != null && !authToken.equals("")){
		  responseObj.put("AUTH_TOKEN", authToken);
		}
		// A failure while reading the profile photo is printed and leaves PROFILE_IMAGE out
		// without stopping the response.
		try{
			byte[] profileImageBytes = ImageUtil.getUserProfilePhoto(request);
			if (profileImageBytes != null){
				String base64String = Base64.encodeBase64String(profileImageBytes);	
				responseObj.put("PROFILE_IMAGE",base64String);
				}
		}catch(Exception e){ 
			e.printStackTrace();
		}
		responseObj.put("PUSH_CONFIG_ALERT_DISABLE_PERIOD", MobileUtil.getPNConfigAlertDisablePeriod());
		responseObj.put("FORWARD","FORWARD_CHANGE_PASSWORD");
		responseObj.put("PERMITED_FIELDS", getPermitedFields(request));
		responseObj.put("LOCALE",getUserLocale(request));
		// loginID can be null here, in which case no enrollment lookup is made.
		fetchEnrolledStatus(loginID, responseObj, request);
		ADSSPAPIUtil.setResponseObjet(request, responseObj);						
	
	}
	
	public static void fetchEnrolledStatus(Long loginID, JSONObject responseObj, HttpServletRequest request){
		try{
			String isEnrolled = "true";
			// A missing attribute becomes the string "null" and parses as false; only "true" in
			// any letter case turns enforcement off.
			Boolean ignoreEnrollForcement = Boolean.valueOf(request.getAttribute("dontForceEnrol")+"");
			if (loginID != null && !ignoreEnrollForcement) {
				responseObj.put("FORCE_ENROLL", EnrollmentHandler.getForceEnrollStatus(loginID,request));
				isEnrolled = EnrollmentHandler.isEnrolled(loginID,request);
				// Unless the response already has NO_PRIM_MFC_ENABLED set to true, IS_ENROLLED is
				// reported as "true" whatever isEnrolled returned. For example, "false" from the
				// lookup with the flag absent still becomes "true".
				if(!responseObj.optBoolean("NO_PRIM_MFC_ENABLED", false)){
					isEnrolled = "true";
				}
			}
			responseObj.put("IS_ENROLLED", isEnrolled);
			// Reset is allowed only when the mobile reset option is on and enrollment is enforced.
			responseObj.put("ALLOW_TO_RESET", (MobileUtil.isResetOptEnabled() && !ignoreEnrollForcement));
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void UMCPResponse(HttpServletRequest request, JSONObject responseObj)throws JSONException{
		HttpSession session = request.getSession();
		// Unlike changePasswordResponse, LOGIN_ID is required here: get throws JSONException when
		// the key is absent, and the exception goes back to the caller.
		Long loginID = (Long) responseObj.get("LOGIN_ID");
		String appToken = "";
		// The app token is read only when UPDATE_NEW_USER is "true", so otherwise IS_NEW_USER is
		// always true.
		if(request.getParameterMap().containsKey("UPDATE_NEW_USER") && request.getParameter("UPDATE_NEW_USER").equals("true")){
			appToken = (String) session.getAttribute("appToken");
		}
		if(appToken != null && !appToken.equals("") && loginID != null){
			responseObj.put("IS_NEW_USER", PNEnrollmentHandler.updatePushConfigure(loginID,appToken));
		}
		else{
			responseObj.put("IS_NEW_USER", true);
		}
		String authToken = (String) session.getAttribute("AUTH_TOKEN");
		if(authToken != null && !authToken.equals("")){
		  responseObj.put("AUTH_TOKEN", authToken);
		}
		responseObj.put("LOCALE",getUserLocale(request));
		ADSSPAPIUtil.setResponseObjet(request, responseObj);						

	}
	
	private static String getUserLocale(HttpServletRequest request){
		// Falls back to login ID 1 when the session has no login.
		Long loginId = 1L;
		HttpSession session = request.getSession();
		if(session.getAttribute("ADMP_SESSION_LOGIN_ID")!=null){
			loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		}
		return ADSSPAPIUtil.getLocale(loginId,request);
	}
	
	public static JSONObject getPasswordProperties(HttpServletRequest request) throws Exception{
		String loginName = (String) request.getAttribute("loginName");
		String domainName = (String) request.getAttribute("domainName");
		// Unboxing throws NullPointerException when the policyId attribute is missing.
		long policyId = (Long) request.getAttribute("policyId");
		return ADSSPAPIUtil.getPasswordProperties(loginName, domainName,policyId,request);
	}
	
	private static JSONObject getPermitedFields(HttpServletRequest request) throws JSONException{
		HttpSession session = request.getSession();
		Long loginId = ((Long) session.getAttribute("ADMP_SESSION_LOGIN_ID"));
		return ADSSPAPIUtil.getPermitedFileds(request, loginId, (String) session.getAttribute("USER_DN"), (ArrayList) session.getAttribute("userGroups"));
	}

	public static JSONArray linkedAccountsList(HttpServletRequest request)
			throws JSONException {
		// Falls back to login ID 0 when the session has no login.
		Long loginId = 0L;
		HttpSession session = request.getSession();
		if (session.getAttribute("ADMP_SESSION_LOGIN_ID") != null) {
			loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		}
		return linkedAccountsList(request, loginId.longValue());
	}
	
	public static JSONArray linkedAccountsList(HttpServletRequest request, long loginId) throws JSONException {
		String loginName = (String) request.getAttribute("loginName");
		long policyId = (Long) request.getAttribute("policyId");
		// Linked accounts are fetched for the "change" operation.
		String operation = "change";
		return LinkAccountsHandler.getLinkedAccounts(policyId, loginName, loginId, operation);
	}

		
	
}
