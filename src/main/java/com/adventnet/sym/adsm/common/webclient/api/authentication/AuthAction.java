/*
 * Struts dispatch actions behind the mobile and API login flow. Each builds a JSON object, stores
 * it as the request attribute RESPONSE and forwards to success, except twofactor. login relies on
 * loginAccount, which authenticates through APIAuthenticator, creates the user principal and, with
 * auto login on, keeps an auth token in the session that logout invalidates. The session also
 * holds app tokens from login and homeProps. homeProps sets a request attribute that error reads.
 * isServerAlive, domainList, error and homeProps turn exceptions into a STATUS array built by
 * ADSSPAPIUtil.
 */
package com.adventnet.sym.adsm.common.webclient.api.authentication;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainUtil;
import com.adventnet.sym.adsm.common.server.metracker.METrackHandler;
import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.adventnet.sym.adsm.common.webclient.LoginUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADSSPAPIUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.manageengine.ads.fw.mobile.pushnotification.PNEnrollmentHandler;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthAction extends DispatchAction implements AuthConstants {
	private static Logger logger = Logger.getLogger(AuthAction.class.getName());
	/**
	 * This method used for oneLoginAction without authToken
	 */
	public static ActionForward login(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String loginStatus = "null";
		JSONObject responseObj = new JSONObject();
		String domainName = request.getParameter("domainName");
		String loginName = request.getParameter("userName");
	        String password = request.getParameter("password");
	        HttpSession session = request.getSession();
	        // Concatenating an empty string stores a missing old token as the text null rather
	        // than no value.
	        session.setAttribute("appToken",request.getParameter("oldAppToken")+"");
		logger.log(Level.INFO, "Login Request for the user :: " + loginName);
	        loginStatus = AuthAction.loginAccount(loginName, password, domainName, request, response);
	        if(loginStatus.equals("true")) {
	        	logger.log(Level.INFO, "Login successful for the user :: " + loginName);
	        	responseObj.put("LOGIN_STATUS", "success");
	        	// On success the authorized API handler may write the response itself.
	        	ADSSPAPIUtil.goToAuthorizedAPI(request, response);
	        }
	        // Returning null on a committed response avoids a second forward; this covers the
	        // authorized API call and the change-password forward in loginAccount.
	        if(response.isCommitted()) {
	        	return null;
	        }
	        responseObj.put("FORWARD", "LOGIN");
		// This replaces the earlier success value, so a response built here carries the text true
		// or the error message.
		responseObj.put("LOGIN_STATUS", loginStatus);
		responseObj.put("LOCALE",ADSSPAPIUtil.getLocale(1L,request));
	        request.setAttribute("RESPONSE", responseObj);
	        return mapping.findForward("success");
	}
	/**
	 * This method used for oneLogoutAction
	 */
	public static ActionForward logout(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		HttpSession session = request.getSession();
		// The token is cleared through the session before session.invalidate, since an invalidated
		// session's attributes can no longer be read.
		String authToken = (String)session.getAttribute("AUTH_TOKEN");
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		if(authToken != null)
		{
		    AuthTokenHandler.invalidateAuthToken(session); 
	        }
		session.invalidate();
	    	 responseObj.put("LOGOUT_STATUS","success"); 
	    	 responseObj.put("LOCALE",ADSSPAPIUtil.getLocale(1L, request));
		request.setAttribute("RESPONSE", responseObj);
		logger.log(Level.INFO, "Logout successfull");
		return mapping.findForward("success");
	}
	
	/**
	 * This method used for checking server is on/off
	 */
	public static ActionForward isServerAlive(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		try {
			// DEVICE_ID is optional; its empty default later skips the push-token cleanup.
			String deviceId = "";
			if(request.getParameterMap().containsKey("DEVICE_ID")) {
				deviceId = request.getParameter("DEVICE_ID");
			}
			logger.log(Level.INFO, "API: isServerAlive -Testing the server is available ");

			// METrack device enrollment
			if(((request.getParameter("DEVICE_DETAILS") != null) && (request.getParameter("DEVICE_DETAILS").equals("true"))))
			{
				int providerId = 0;
				String deviceOS = request.getHeader("User-Agent");									
				// Exactly NAPP_Android as User-Agent gives provider 2; any other or missing header
				// gives 1.
				if("NAPP_Android".equals(deviceOS)) 
				{providerId=2;}
				else providerId=1;
				
				String deviceModel = (request.getParameter("DEVICE_MODEL") != null) ? request.getParameter("DEVICE_MODEL") : "";
				String osVersion = (request.getParameter("OS_VERSION") != null)	 ? request.getParameter("OS_VERSION") : "";
				logger.log(Level.INFO, "model=" +deviceModel + "id="+deviceId +"os="+osVersion);
				if (METrackHandler.enrollDeviceDetails(providerId,deviceModel,deviceId,osVersion)) 
				{
					logger.log(Level.INFO, "METrack Device details are updated");
				} 
				else {
					logger.log(Level.INFO, "Exception occured while updating METrack device details");
				}

			}
			// NEWLY_INSTALLED counts by presence alone, whatever its value, and the old token
			// entry is removed only for a non-empty device id.
			if(request.getParameterMap().containsKey("NEWLY_INSTALLED")) {
				logger.log(Level.INFO, "newly installed true");
				String deviceUniqueId = deviceId;
				if (deviceId != null && !deviceUniqueId.equals(""))
				{
					logger.log(Level.INFO, "PURE: "+deviceUniqueId);										
					PNEnrollmentHandler.removeOldTokenEntry(deviceUniqueId);
				}
			}
			responseObj.put("SERVER_STATUS", "success");
			responseObj.put("LOCALE",ADSSPAPIUtil.getLocale(1L, request));
			request.setAttribute("RESPONSE", responseObj);
		}
		catch(Exception e){
			e.printStackTrace();
		        // A failure still goes to the success forward, with a STATUS array in place of
		        // SERVER_STATUS.
		        responseObj.put("STATUS",ADSSPAPIUtil.getStatusArray(ADSSPAPIUtil.getStatusObject("adssp_api_exception", "SEVERITY_HIGH" ,"TYPE", "ACTIVE DIRECOTRY")));
		        request.setAttribute("RESPONSE",responseObj);
		}
		return mapping.findForward("success");
	}
	/**
	 * This method used for dispaly the domainlist info
	 */
	public static ActionForward domainList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws JSONException {
		JSONObject responseObj = new JSONObject();
		try {
			String captcha = null;
			// The domain list, default domain and captcha setting are read before anything is put,
			// so a failure there leaves only the STATUS array.
			ArrayList logonList = DomainUtil.getDropDownDomains(true);
			String domainName = DomainHandler.getDefaultDomain();
			captcha = ADSMPersUtil.getSyMParameter("SHOW_CAPTCHA_LOGIN_PAGE");
			responseObj.put("CAPTCHA", captcha);
			responseObj.put("SHOW_DOMAIN", String.valueOf(MobileUtil.showDomainList()));
			responseObj.put("DOMAIN_LIST", logonList);
			responseObj.put("DEFAULT_DOMAIN", domainName);
			responseObj.put("LOCALE",ADSSPAPIUtil.getLocale(1L, request));
			request.setAttribute("RESPONSE", responseObj);
		}catch(Exception e){
			e.printStackTrace();
			e.printStackTrace();
	        responseObj.put("STATUS",ADSSPAPIUtil.getStatusArray(ADSSPAPIUtil.getStatusObject("adssp_api_exception" ,"SEVERITY_HIGH","TYPE" ,"ACTIVE DIRECOTRY")));
	        request.setAttribute("RESPONSE",responseObj);
		}
		return mapping.findForward("success");
	}	
	/**
	 * This method used for dispaly the errors
	 */
	public static ActionForward error(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws JSONException {
		JSONObject responseObj = new JSONObject();
		try {
			logger.log(Level.INFO, "API: Error -Not authorized to view the content ");
			JSONObject status = ADSSPAPIUtil.getStatusObject("adssp.common.error.not_authorized" ,"SEVERITY_HIGH" ,"ERROR" ,"ACTIVE DIRECTORY");
			JSONArray statusArray = new JSONArray(); 
			statusArray.put(status);
			// String.valueOf turns a missing attribute into the text null, so only an attribute
			// reading true, as homeProps sets, adds home properties.
			String requireHomeProps = String.valueOf(request.getAttribute("homePropsAPICall"));
			if(requireHomeProps != null && requireHomeProps.equalsIgnoreCase("true")) {
				AuthHandler.getHomeProps(request, responseObj);	
			}
			responseObj.put("STATUS", statusArray);
			request.setAttribute("RESPONSE", responseObj);
		}catch(Exception e){
			e.printStackTrace();
			e.printStackTrace();
	        responseObj.put("STATUS",ADSSPAPIUtil.getStatusArray(ADSSPAPIUtil.getStatusObject("adssp_api_exception" ,"SEVERITY_HIGH","TYPE" ,"ACTIVE DIRECOTRY")));
	        request.setAttribute("RESPONSE",responseObj);
		}
		return mapping.findForward("success");

	}
	/**
	 * This method used for dispaly the HomePage of the application
	 */
	public static ActionForward homeProps(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws JSONException {
		JSONObject responseObj = new JSONObject();
		try {
			String newAppToken = request.getParameter("newAppToken");
			String oldAppToken = request.getParameter("oldAppToken");
			logger.log(Level.INFO,"Mobile Home Props ..... New Toke=" +newAppToken+ "  Old Toke=" + oldAppToken);
			// Each app token is saved only when sent, so an absent parameter keeps any earlier
			// session value.
			if(newAppToken != null) {
				HttpSession session = request.getSession();
				session.setAttribute("newAppToken",newAppToken);	
			}
			if(oldAppToken != null) {
				HttpSession session = request.getSession();
				session.setAttribute("appToken",oldAppToken);	
			}
			
			AuthHandler.getHomeProps(request, responseObj);
			// error reads this attribute and, when it is true, adds home properties to its
			// response.
			request.setAttribute("homePropsAPICall", "true");
			AuthHandler.setAutoLoginResponse(request, response, responseObj);
			request.setAttribute("RESPONSE", responseObj);
		}catch(Exception e){
			e.printStackTrace();
	        responseObj.put("STATUS",ADSSPAPIUtil.getStatusArray(ADSSPAPIUtil.getStatusObject("adssp_api_exception" ,"SEVERITY_HIGH","TYPE" ,"ACTIVE DIRECOTRY")));
	        request.setAttribute("RESPONSE",responseObj);
		}
		return mapping.findForward("success");
	}
	/*
	 * Login Account through Mobile Application
	 */
	public static String loginAccount(String loginName, String password, String domainName, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Stays the text null when authenticate returns false without throwing.
		String loginStatus = "null";
		JSONObject responseObj = new JSONObject();
		try {
			APIAuthenticator mADAuth = new APIAuthenticator();
			mADAuth.init(loginName, password, domainName, request);
			if(mADAuth.authenticate())
			{
				mADAuth.createUserPrincipal();
				loginStatus = "true";
				if(MobileUtil.isAutoLoginEnabled()) {
					HttpSession session = request.getSession();
					Long loginId =  (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
					// A token is made only with auto login on and a login id in the session; a
					// client AUTH_TOKEN, or an empty string, is passed along, and a null result
					// stores nothing.
					if(loginId != null) {
						String authToken = "";
						if(request.getParameterMap().containsKey("AUTH_TOKEN")) {
							authToken = request.getParameter("AUTH_TOKEN");
						}
						authToken = AuthTokenHandler.generateAuthToken(loginId,session,authToken);
						if(authToken != null) {
							session.setAttribute("AUTH_TOKEN", authToken);
						}
					}
				}
			}
		} catch(LoginException le) {
			// A user who must change the password and may do so is forwarded to the
			// change-password API with names taken from request attributes; the message is still
			// returned, and login then sees a committed response.
			if(le.getMessage().equals("adssp.login.common.error.must_change_pwd") && LoginUtil.isUserAllowedToChangePwd(request)) {
				logger.log(Level.INFO, "User must change password ");
					loginName =  (String)request.getAttribute("LOGIN_NAME");
				domainName = (String)request.getAttribute("DOMAIN_NAME");			
				logger.log(Level.INFO, "login name " + loginName + " domain name " + domainName);
				String apiToCall = "ChangePasswordAPI?operation=UMCP&loginName=" + loginName + "&domainName=" + domainName;
				logger.log(Level.INFO, "API call :: " + apiToCall);
				RequestDispatcher disp = request.getRequestDispatcher(apiToCall);
			    disp.forward(request, response);
			}
			logger.log(Level.INFO, "API: login - Exception occured :: " + le.getMessage());
			responseObj.put("FORWARD", "LOGIN");
			responseObj.put("LOGIN_STATUS", le.getMessage());
			loginStatus = le.getMessage();
		} catch(Exception e){
			e.printStackTrace();
			loginStatus = e.getMessage();
			logger.log(Level.INFO, "API: login - Exception occured :: " + e.getMessage());
		}
		
		return loginStatus;
	}
	public static ActionForward twofactor(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws JSONException {
		JSONObject responseObj = new JSONObject();
		String forward = "twofactor";
		try {
			// Without AUTH_STATUS in the session, or with LOGIN_NAME or DOMAIN_NAME missing, the
			// request is forwarded to an empty path instead of the two-factor page.
			if( request.getSession().getAttribute("AUTH_STATUS") == null || request.getParameter("LOGIN_NAME") == null || request.getParameter("DOMAIN_NAME") == null) {
				RequestDispatcher disp = request.getRequestDispatcher("");
				disp.forward(request, response);
				return mapping.findForward(null);
			}
			// The names are copied for the two-factor page; message and messageType are copied
			// only when message is present.
			request.setAttribute("LOGIN_NAME",request.getParameter("LOGIN_NAME"));
			request.setAttribute("DOMAIN_NAME",request.getParameter("DOMAIN_NAME"));
			if(request.getParameter("message") != null){
				request.setAttribute("message", request.getParameter("message") );
				request.setAttribute("messageType", request.getParameter("messageType") );
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return mapping.findForward(forward);
	}
	

}
