/*
 * Runs the self-service change-password flow for a logged-in user and returns the JSON the page
 * needs. excute resolves the user and policy. When OK is posted and AD is in scope, it changes the
 * AD password and, depending on the sync-on-success setting, calls postAction. postAction runs
 * ADChangePassword for the script and notifications and nonAdChangePassword for linked accounts.
 * Results travel in request attributes (isADChangePwdFailed, NONAD_STATUS, STATUS), where STATUS
 * holds a STATUS array of {account label: message} objects that getCustomizedStatus flattens for
 * the response.
 */
package com.adventnet.sym.adsm.common.webclient.selfservice.implementation;

import com.adventnet.sym.adsm.common.server.ADSSPException;
import com.adventnet.sym.adsm.common.server.admin.AdvancedPolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.SelfServiceHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADAuthHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.selfservice.nonad.NonADHandler;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.CustomPolicyUtil;
import com.adventnet.sym.adsm.common.server.util.TimeZoneUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;
import com.adventnet.sym.adsm.common.webclient.LoginUtil;
import com.adventnet.sym.adsm.common.webclient.accounts.ValidationUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADSSPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.api.passwordselfservice.PSSUtil;
import com.adventnet.sym.adsm.common.webclient.api.selfservice.changepassword.ChangePasswordConstants;
import com.adventnet.sym.adsm.common.webclient.api.selfservice.changepassword.ChangePasswordUtil;
import com.adventnet.sym.adsm.common.webclient.selfservice.interfaces.ChangePassword;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.CustomScript;
import com.adventnet.sym.adsm.common.webclient.util.CustomUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordImpl implements ChangePassword,ChangePasswordConstants{
	
	private static Logger logger = Logger.getLogger(ChangePasswordImpl.class.getName());		
	
	/**
	 * This method changes the password when requested and returns the details for the change password page, including the page to forward to
	 * @param request
	 * @return jObject
	 * @throws Exception
	 */
	
	@Override
	public JSONObject excute(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject jObject=new JSONObject();
		JSONObject status = new JSONObject();
		String domainName="";
		String loginName="";
		String forwardPage="page";
		HttpSession session = request.getSession();
		// The session login id, user DN and groups drive both the permission lookup and the user
		// details.
		Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
	    String userdN = (String)session.getAttribute("USER_DN"); 
	    ArrayList userGroups = (ArrayList)session.getAttribute("userGroups");
		Boolean isDUAsTech = ADMPUserHandler.isDomainUserTechnician(loginId);
		// Unlicensed gives a license-error page chosen by technician role, and a licensed
		// technician gets adminChangePwd. A posted OK later overrides either choice with a result
		// page, so an unlicensed technician posting OK ends at adminChangePwdResult.
		if(!LicenseManager.getInstance().isModuleLicensed("DirectoryUpdate")){
		  forwardPage = (isDUAsTech) ? "AdminLicenseError" : "DULicenseError";
		} else if (isDUAsTech) {
		  forwardPage = "adminChangePwd";
		}
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Boolean isFailed = false;
 		Long policyId=0L;
		try {
			Properties prop = ADAuthHandler.getLoginUserDetails(loginId);
			domainName = (String)prop.get("LOGIN_DOMAIN_NAME");		
			loginName=(String)prop.get("LOGIN_NAME");
			policyId=ChangePasswordImpl.getPolicyId(loginId, response, userdN, userGroups);
			// A null policy means getPolicyId either redirected to errorPage or failed internally;
			// the bare object is returned without status data.
			if(policyId == null) {
				return jObject;
			}
			ArrayList cols = new ArrayList();
			cols.add("HIDE_LINK_ACCOUNTS");
			cols.add("MAKE_AD_OPTIONAL");
			Hashtable vals = APCUtil.getRequiredPCValues(policyId,cols, "SSPPolicyGeneral");
			String isADOptional=(String)vals.get("MAKE_AD_OPTIONAL");
			// Inverts the stored flag: "1" becomes "0" and any other value "1". A missing value
			// throws, which the generic catch records as a failure.
			isADOptional=isADOptional.equals("1") ? "0" : "1" ;
			String hideLinkAccounts=(String)vals.get("HIDE_LINK_ACCOUNTS");
			request.setAttribute("policyId",policyId);
			request.setAttribute("loginName",loginName);
			request.setAttribute("domainName",domainName);
			
			jObject.put("POLICY_ID",policyId);
			jObject.put("DOMAIN_NAME",domainName);
			jObject.put("LOGIN_NAME",loginName);
			jObject.put("HIDE_LINK_ACCOUNTS",hideLinkAccounts);
			jObject.put("MAKE_AD_OPTIONAL",isADOptional);
			if (request.getParameter("OK") != null) {
				// The AD password is changed when AD=enable is posted, when link accounts are
				// hidden, or when the stored MAKE_AD_OPTIONAL is not "1". AD is skipped only when
				// it is optional, link accounts are shown and AD was not enabled.
				if ((((request.getParameter("AD") != null) && request.getParameter("AD").equals("enable")) )|| hideLinkAccounts.equalsIgnoreCase("1") || !(isADOptional.equalsIgnoreCase("0") )) {
					SelfServiceHandler.changePassword(request);
					request.setAttribute("statusMsg","adssp.domain_user.change_pwd.status_msg_success_changed");
					ValidationUtil.addAudit(request, loginId, "audit.action.change_pwd", new Integer(1), "adssp.common.text.success");
				}
				forwardPage = (isDUAsTech) ? "adminChangePwdResult" : "userChangePwdResult";
			}	
			
			 String fE   = (String)session.getAttribute("forceEnroll");
			  if((fE != null) && (fE.equals("1"))){
			    request.setAttribute("ALLOW_TO_REGISTER","false");
			  }
		}
		catch (ADSSPException le) {
			String statusMessage = le.getMessage();
			request.setAttribute("statusMessage", CustomUtil.getCustomizedError(statusMessage));
			ValidationUtil.addAudit(request, loginId, "audit.action.change_pwd", new Integer(0), statusMessage);
			isFailed = true;
		}
		catch (Exception e) {
			String statusMessage = e.getMessage();
			request.setAttribute("statusMessage", statusMessage);
			isFailed = true;
			ValidationUtil.addAudit(request, loginId, "audit.action.change_pwd", new Integer(0), statusMessage);
		}
		// With sync-on-success set to "0", linked accounts are processed even after an AD failure;
		// otherwise only after success. If the exception came before getPolicyId, policyId is
		// still 0L here.
		String isPSOnSuccessEnabled = AdvancedPolicyHandler.getRequiredPCValue(policyId, "PWD_SYNC_ON_SUCCESS", "SSPPolicyGeneral");
		if(isPSOnSuccessEnabled.equals("0") || !isFailed) {
			if (request.getParameter("OK") != null){
				// postAction unboxes this attribute, so it must be set before the call.
				request.setAttribute("isADChangePwdFailed", isFailed);
				postAction(request,policyId,domainName,loginName);
				session.setAttribute("changeSuccess", rb.getString("adssp.domain_user.change_pwd.status_msg_success_changed"));
				JSONObject nonADStatus = (JSONObject)request.getAttribute("NONAD_STATUS");
				String ipAddress = request.getRemoteAddr();
				String forwardedFor = request.getHeader("X-FORWARDED-FOR");
				InetAddress inetAddr = InetAddress.getByName(ipAddress);
				// The forwarded header is used only when the direct peer is loopback, and its last
				// entry is taken: "A, B" gives "B".
				if (forwardedFor != null && inetAddr.isLoopbackAddress()) {
					ipAddress = forwardedFor.substring(forwardedFor.lastIndexOf(',') + 1).trim();
				}
				String host = (ipAddress != null) ? Inet4Address.getByName(ipAddress).getHostName() : request.getRemoteHost();
				NonADHandler.addAudit(loginId, SelfServiceHandler.getUserId(loginName, domainName), "audit.action.change_pwd", host,ipAddress, null, nonADStatus);
			}
		}
		
		// Builds a failure STATUS with the AD error under the localized AD label, plus any
		// linked-account status. This replaces the attribute postAction set.
		if(isFailed){
				JSONObject adMsg = new JSONObject();
				JSONObject adStatus = new JSONObject();
				adMsg.put("eSTATUS","failure");
				adMsg.put("DISPLAY_MESSAGE",request.getAttribute("statusMessage"));
				adStatus.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"),adMsg);
				status.append("STATUS",adStatus);
			if(request.getAttribute("NONAD_STATUS") != null){
				status.append("STATUS",(JSONObject)request.getAttribute("NONAD_STATUS"));
			}
			request.setAttribute("STATUS",status);
		}
		jObject.put("HOST_LIST", ChangePasswordUtil.linkedAccountsList(request));
		jObject.put("PASSWORD_PROPERTIES", ChangePasswordUtil.getPasswordProperties(request));
		jObject.put("PASSWORD_POLICY", PSSUtil.getPasswordPolicy(domainName,loginId,loginName,request));
		jObject.put("LOGIN_ID", (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID"));
		jObject.put("FORWARD", forwardPage );
		// Without a posted OK, STATUS is null and the result is an empty array.
		jObject.put("STATUS",getCustomizedStatus((JSONObject)request.getAttribute("STATUS")));
		return jObject;
	}
	
	

	
	/**
	 * This method return the custimized status object
	 * @param status
	 * @return customizedStatus
	 * @throws JSONException
	 */

	public JSONArray getCustomizedStatus(JSONObject status) throws JSONException{
		// Each key of each STATUS entry becomes one status object. The type is ERROR when the
		// message has an eSTATUS key, whatever its value, so {AD label: {sSTATUS:"success",
		// DISPLAY_MESSAGE:m}} yields one SUCCESS item with message m.
		String type = "SUCCESS";
		JSONArray statusGroup = new JSONArray();
		if((status != null)&&(status.has("STATUS")))
		{
			// The cast holds because JSONObject.append always stores an array under the key.
			JSONArray statusArray=(JSONArray) status.get("STATUS");
			String msg = "";
			for(int i=0;i<statusArray.length();i++){
				JSONObject Status =(JSONObject) statusArray.getJSONObject(i);
				if(Status!=null && Status.length()>0)
				{
					Iterator it=Status.keys();
					while(it.hasNext()){
						// Reset for each key so one entry's error or message does not carry into
						// the next.
						type = "SUCCESS";
						msg = "";
						String cId = (String) it.next().toString();
						JSONObject message = (JSONObject) Status.getJSONObject(cId);
						if(message.has("DISPLAY_MESSAGE"))
						msg = (String) message.get("DISPLAY_MESSAGE");
						if(message.has("eSTATUS"))
						type = "ERROR";
						statusGroup.put(ADSSPAPIUtil.getStatusObject(msg,"SEVERITY_HIGH",type,cId));	
					}
				}
			}
				
		}
		
		return statusGroup;
	}
	/**
	 * The AD step runs only when AD=enable is posted and the AD change did not fail; the
	 * linked-account step always runs. Callers must set isADChangePwdFailed first, because
	 * unboxing a missing value throws.
	 */
	public static void postAction(HttpServletRequest request,Long policyId,String domainName,String loginName) throws Exception{
				request.getSession();
				JSONObject status = new JSONObject();
				Boolean isFailed = (Boolean)request.getAttribute("isADChangePwdFailed");
				if ((request.getParameter("AD") != null) && request.getParameter("AD").equals("enable") && !isFailed) {
					JSONObject adStatus = ADChangePassword(request,policyId,domainName,loginName);
					status.append("STATUS",adStatus);
				}
				status.append("STATUS",nonAdChangePassword(request,policyId,domainName,loginName));
				request.setAttribute("STATUS",status);
	}
	
	public static JSONObject ADChangePassword(HttpServletRequest request,Long policyId,String domainName,String loginName) throws Exception{
		JSONObject adMsg = new JSONObject();
		JSONObject adStatus = new JSONObject();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try{
			// umcp equal to "true" suppresses both user and admin notifications further down.
			String isUmcP = request.getParameter("umcp");
			String newPassword = request.getParameter("newPassword");
			request.getParameter("oldPassword");
			Hashtable customScriptValues = AdvancedPolicyHandler.getCustomScriptValues(policyId, 1L);
			Object enabled = customScriptValues.get("isEnabled");
			// The custom script for type 1 runs only when its isEnabled value is "1", receiving
			// the login name and the new password.
			if ("1".equals(enabled)) {
			  Hashtable<String, String> keyPairValue = new Hashtable<String, String>();
			  keyPairValue.put("userName", loginName);
			  keyPairValue.put("password", newPassword);
			  CustomScript.runCustomScript((String) customScriptValues.get("scriptCommand"),
			      keyPairValue);
			}
     		Hashtable<String, String> keyPairValue = new Hashtable<String, String>();
     		keyPairValue.put("password", newPassword);
	    	// The user notification gets the time formatted with null; it is replaced with the 1L
	    	// form before the admin mail is sent.
	    	keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(request, null));
			String ipAddress = request.getRemoteAddr();
			String forwardedFor = request.getHeader("X-FORWARDED-FOR");
			InetAddress inetAddr = InetAddress.getByName(ipAddress);
			if (forwardedFor != null && inetAddr.isLoopbackAddress()) {
				ipAddress = forwardedFor.substring(forwardedFor.lastIndexOf(',') + 1).trim();
			}
			Map result = (HashMap) ReportsUtil.getHostDetails(ipAddress);
			keyPairValue.put("hostName", (String) result.get("host"));
			keyPairValue.put("ipAddress", (String) result.get("ip"));
		 	ArrayList nIds = new ArrayList(); 
			nIds.add(new Long(3L));
			nIds.add(new Long(8L));
			nIds.add(new Long(12L));
			// A native-app request with DEVICE_ID passes that device along as exempted in the
			// notification values.
			if(MobileUtil.isNativeApp(request)&& request.getParameterMap().containsKey("DEVICE_ID")){
					keyPairValue.put("EXEMPTED_DEVICE",request.getParameter("DEVICE_ID"));
			}
			if (!(isUmcP != null && isUmcP.equals("true"))) {
				PolicyNotifications.sendNotification(domainName, loginName, policyId, nIds, keyPairValue);
				AdventNetResourceBundle adminRb = ResourceBundleMgr.getInstance().getBundle();
				keyPairValue.put("action", adminRb.getString("adssp.domain_user.change_pwd.title"));
				keyPairValue.put("actionPhrase", adminRb.getString("adssp.notification.actio.change_pwd_admin"));
				keyPairValue.put("dateTime", TimeZoneUtil.getPresentDateTime(request, 1L));
				PolicyNotifications.sendMailToAdmin(domainName, loginName, policyId, keyPairValue);
			}
			}catch(Exception e){
				e.printStackTrace();
			}
     		// Uses sSTATUS rather than eSTATUS so getCustomizedStatus classifies the entry as
     		// SUCCESS.
     		adMsg.put("sSTATUS","success");
			adMsg.put("DISPLAY_MESSAGE",request.getAttribute("statusMsg"));
			adStatus.put(rb.getString("adssp.domain_user.link_acc.multiplatform_accounts.active_directory"),adMsg);
			return adStatus;
	}
	
	@SuppressWarnings("unchecked")
	public static JSONObject nonAdChangePassword(HttpServletRequest request,Long policyId,String domainName,String loginName) throws Exception{
		JSONArray list = new JSONArray();
		long loginId = 0;
		String newPassword = request.getParameter("newPassword"); 
		String oldPassword = request.getParameter("oldPassword");
		String hideLinkAccounts=AdvancedPolicyHandler.getRequiredPCValue(policyId, "HIDE_LINK_ACCOUNTS", "SSPPolicyGeneral");
		HttpSession session=request.getSession();
		JSONObject nonADStatus = new JSONObject();
		if (request.getParameter("umcp")!=null) {
		    loginId = Long.parseLong(request.getParameter("loginId"));
			if(request.getParameter("hostlist")!=null){
				String host = request.getParameter("hostlist");
				// "4,7" becomes [4, 7]; a non-numeric entry throws NumberFormatException out of
				// the method.
				String hostList[] = host.split(",");
				for (int listcount = 0; listcount < hostList.length; ++listcount) {
					list.put(Long.parseLong(hostList[listcount]));
				}
				nonADStatus=NonADHandler.changePassword(loginName,oldPassword,newPassword,list,loginId); 	
			}
			else if(hideLinkAccounts.equals("1")){
				nonADStatus=NonADHandler.changePassword(policyId,loginName,oldPassword,newPassword,loginId); 	
			}
	 	}
		else if(request.getParameterValues("hostlist")!=null){
			 loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String[] hostlist = request.getParameterValues("hostlist");
			
			for(int listcount=0; listcount<hostlist.length; ++listcount)
			{
				list.put(Long.parseLong(hostlist[listcount]));
			}
			nonADStatus=NonADHandler.changePassword(loginName,oldPassword,newPassword,list,loginId); 	
		}
		else if(hideLinkAccounts.equals("1")){
			loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			nonADStatus=NonADHandler.changePassword(policyId,loginName,oldPassword,newPassword,loginId); 	
		}
		request.setAttribute("NONAD_STATUS",nonADStatus);
		session.setAttribute("NONAD_STATUS",nonADStatus);
		return nonADStatus;
	}

	
	/**
	 * The permission list holds the enable flag at index 4 as a string, tested case-insensitively
	 * for "true", and the policy id at index 0. A null, empty or false list redirects to errorPage
	 * and returns null; an exception is printed and also yields null.
	 */
	public static Long getPolicyId(Long loginId,HttpServletResponse response, String userdN, ArrayList userGroups){
		Long policyId = null;
		try{
			ArrayList permit = LoginUtil.getUserPermissions(loginId, userdN, userGroups);
			if(permit==null || permit.isEmpty() || !Boolean.valueOf((String) permit.get(4)) ){
		       response.sendRedirect("errorPage.do");
		       return null;
			}
			policyId = (Long) permit.get(0);
			}catch(Exception e){
				e.printStackTrace();
			}
		return policyId;
	}
	
	
    
    
    /**
     * Starts from the domain's generic policy HTML file, named by the domain table name plus
     * "_PasswordPolicy.html". It switches to the custom policy for the user's resultant PSO only
     * when policy editing is off and the PSO is non-empty and not "-". Any exception keeps the
     * generic text.
     */
    public static String getPwdPolicy(HttpServletRequest request,String loginName, String domainName){
      String psoString = ClientUtil.outWriter(request, "", CommonUtil.getDomainTableName(domainName)+"_PasswordPolicy.html"); 
 	  try {
    	  boolean editPwdPolicy = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("editPwdPolicy"));
          String pso = UserUtil.getReqUserAttribute(loginName, domainName, "PSO_RESULTANT");
   	      if(!editPwdPolicy && pso!=null && !pso.equals("") && !pso.equals("-"))
   		  {
   	    	psoString=CustomPolicyUtil.getPwdPolicy(domainName,pso);
   		  }
   	
    	} catch (Exception e) {
    	  e.printStackTrace();
    	}	
    return psoString;	
    }

}
