/*
 * Struts dispatch API for changing a password and for the user-must-change-password flow. Both
 * actions set MOBILE_API_ACCESS on the request before any work, so PSSUtil.getPasswordPolicy skips
 * the editPwdPolicy parameter for these calls. changePassword checks the DirectoryUpdate licence,
 * validates the session and delegates to ChangePasswordImpl. After an Active Directory success
 * from the native app it replaces the session's auth token. ChangePasswordUtil then finishes the
 * response. Each action forwards to "success" and reports errors only through the STATUS entry.
 */
package com.adventnet.sym.adsm.common.webclient.api.selfservice.changepassword;

import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;
import com.adventnet.sym.adsm.common.webclient.api.ADSSPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthTokenHandler;
import com.adventnet.sym.adsm.common.webclient.selfservice.implementation.ChangePasswordImpl;
import com.adventnet.sym.adsm.common.webclient.selfservice.implementation.UserMustChangePwdImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChangePasswordAction extends DispatchAction implements ChangePasswordConstants  {
	
	private static Logger logger = Logger.getLogger(ChangePasswordAction.class.getName());
	
	public static ActionForward changePassword(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String moduleName = "DirectoryUpdate";
		JSONObject responseObj = new JSONObject();
		try {
			// An unlicensed call returns here without passing through ChangePasswordUtil, so the
			// response carries only what setLicenseError put on the request.
			if(!LicenseManager.getInstance().isModuleLicensed(moduleName)){
				ADSSPAPIUtil.setLicenseError(request);
				return mapping.findForward("success");
			}
			logger.log(Level.INFO, "API:ChangePassword calling ChangePasswordImpl");
			// Must be set before ChangePasswordImpl runs, because code downstream reads it.
			request.setAttribute("MOBILE_API_ACCESS", true);
			if (ADSSPAPIUtil.isValidUserSession(request) == false) {
				responseObj.put("STATUS", ADSSPAPIUtil.getStatusArray(ADSSPAPIUtil.getStatusObject("adssp_api_exception", "SEVERITY_HIGH", "TYPE", "ACTIVE DIRECOTRY")));
				ADSSPAPIUtil.setResponseObjet(request, responseObj);
				return mapping.findForward("success");
			}
			ChangePasswordImpl cImpl = new ChangePasswordImpl();
			responseObj = cImpl.excute(request,response);
			// After a successful AD password change from the native app, replace the auth token
			if(MobileUtil.isAutoLoginEnabled()){
				// If the implementation's result has no STATUS array, getJSONArray throws and the
				// catch below replaces the status with the generic error.
				JSONArray statusArray = responseObj.getJSONArray("STATUS");
				if(statusArray.length() > 0){
					JSONObject adStatus = statusArray.getJSONObject(0);
					// Only the first status entry decides the token rotation, and it must be an
					// Active Directory success.
					if(adStatus.getString("SOURCE").equals("Active Directory") && adStatus.getString("TYPE").equals("SUCCESS")){
						String agent = request.getHeader("user-agent");
						// The token is rotated only when the user-agent header contains "NAPP".
						if(agent != null && agent.contains("NAPP")){
							HttpSession session = request.getSession();
							Long loginId = ((Long) session.getAttribute("ADMP_SESSION_LOGIN_ID"));
							if(loginId!=null){
								String authToken="";
								authToken = (String) session.getAttribute("AUTH_TOKEN");
								// The decrypted form of the session token is the one removed. A
								// new token is then generated for the same login ID and session,
								// and it replaces the old one in the session. ChangePasswordUtil
								// later copies it into the response.
								authToken = AuthTokenHandler.decryptAuthToken(authToken);
								AuthTokenHandler.removeAuthToken(authToken);
								authToken = AuthTokenHandler.generateAuthToken(loginId, session,"");
								logger.log(Level.INFO, "Newly generate AuthToken");
								session.setAttribute("AUTH_TOKEN", authToken);
							}
						}
					}
				}
			}
			
		}  catch (Exception e) {
			e.printStackTrace();
			responseObj.put("STATUS", ADSSPAPIUtil.getStatusArray(ADSSPAPIUtil.getStatusObject("adssp_api_exception", "SEVERITY_HIGH", "TYPE", "ACTIVE DIRECOTRY")));
		}
		ChangePasswordUtil.changePasswordResponse(request, responseObj);
		return mapping.findForward("success");
	}
	
	/**
	 * A request without the umcp parameter gets the view data. With the parameter, the password is
	 * changed. In both cases FORWARD is "UMCP".
	 */
	public static ActionForward UMCP(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject responseObj = new JSONObject();
		String moduleName ="DirectoryUpdate";
		try{
			logger.log(Level.INFO, "API:UMCP calling ChangePasswordImpl");
			request.setAttribute("MOBILE_API_ACCESS", true);
			if(request.getParameter("umcp")==null){
				logger.log(Level.INFO, "API:UMCP calling View");
				responseObj.put("FORWARD", "UMCP");
				UserMustChangePwdImpl umcpImpl = new UserMustChangePwdImpl();
				umcpImpl.fillRequest(request, responseObj);
			}else{
				logger.log(Level.INFO, "API:UMCP calling ChangePassword");
				UserMustChangePwdImpl umcpImpl = new UserMustChangePwdImpl();
				// The implementation's result replaces responseObj, so FORWARD is added only after
				// the change returns.
				responseObj=umcpImpl.changePassword(request, response);
				responseObj.put("FORWARD", "UMCP");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			responseObj.put("STATUS", ADSSPAPIUtil.getStatusArray(ADSSPAPIUtil.getStatusObject("adssp_api_exception", "SEVERITY_HIGH", "TYPE", "ACTIVE DIRECOTRY")));
		}
		ChangePasswordUtil.UMCPResponse(request, responseObj);
		return mapping.findForward("success");
		
	}
	

}
