package com.adventnet.sym.adsm.common.webclient.accounts;

import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.rsa.authagent.authapi.AuthSession;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.rsa.authagent.authapi.PinData;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONObject;

/**
 * <p>
 * This class is used to do RSA SecurId Authentication
 * </p> 
 */
public class RSAVerification
{
    /**
     * Returns true only when check succeeds without onDemandAccess. Every other path returns
     * false, usually with statusMessage and status set. State between requests lives in the
     * session: MFA_AUTH_STATUS under RSAAuthenticator, and the RSA API objects.
     */
    public static boolean authenticate(HttpServletRequest request, DynaValidatorForm bean) {
        //The below objects will used to perform the RSA SecurID user authentications.
        AuthSessionFactory api = null;  // Api to be used for performing the authentication.
        AuthSession authSession = null; // Store the current session state.
        
        Boolean closeSession = false; //close the session when it is done or any exception is thrown.
        String messageType = "error";
        HttpSession session = request.getSession();
        JSONObject authStatus=null;
        String errMsg = ""; 
        String errorMessage = null;
        String authRule =null;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try {
        	// HIDE_CAPTCHA_RSA must parse as a long, and 1 skips the captcha. A non-numeric value
        	// throws into the catch block.
        	Long captcha = new Long((String) bean.get("HIDE_CAPTCHA_RSA"));
            String loginName = (String) bean.get("USERNAME");
    		String domainName = (String) bean.get("DOMAIN_NAME");
    		Long loginId=ADMPUserHandler.getLoginId(loginName,domainName);
			Long policyId = (Long) bean.get("POLICY_ID");
    		String operation = (String)bean.get("OPERATION");
    		String isGina = (String)bean.get("isGina");
            if (captcha != 1L&&!(ValidationUtil.validateCaptcha(request, session, rb))) {
                request.setAttribute("statusMessage",  "adssp.reset_unlock.accounts.captcha.enter_img_text");
                request.setAttribute("status", messageType);
    			return false;
    		}
			authRule = "RSAAuthenticator";
			authStatus=(JSONObject)session.getAttribute("MFA_AUTH_STATUS");
    		// With no MFA status entry for this rule, the method fails without setting any
    		// message.
    		if(authStatus==null || (authStatus!=null && !authStatus.has(authRule))){
    			return false;
    		}
			int status = 1;
			JSONObject authStatusObj = authStatus.getJSONObject(authRule);
			// The pin policy is cleared on every call, so only the branch that runs now can
			// publish a new one.
			authStatusObj.put("PASS_CODE_POLICY",new JSONObject());
			authStatus.put(authRule,authStatusObj);
			
			String passCode = request.getParameter("passCode");
			String rsaUserName = loginName;
			//Get the authSession object from the session, If it is not available create a new one.
			if(session.getAttribute("RSA_API") == null){
				//Create Api object and the required session object for future 
				//use by performing the authentication.
				api = AuthSessionFactory.getInstance();
				authSession = api.createUserSession();
				//Store the API and session in the session, so that it can be used in later method calls for 
				//performing user operation.
				session.setAttribute("RSA_API", api);
				session.setAttribute("RSA_API_SESSION", authSession);

				 // Lock runs only when a new RSA session is created. The API objects stay in the
				 // session until closeSession is set.
				 status = authSession.lock(rsaUserName); //Every time new session will be created, So lock the user.
			} else {
				//Get the api and session details from the sesison and perform the authentication next steps with those values.
				api = (AuthSessionFactory)session.getAttribute("RSA_API");
				authSession = (AuthSession)session.getAttribute("RSA_API_SESSION");
			}
			// A STATUS stored by an earlier step overrides the lock result and selects the call: 5
			// runs pin, 2 runs next, anything else runs check.
			if(authStatusObj.has("STATUS"))
				status = authStatusObj.getInt("STATUS");
			// The pin step always closes the RSA session and returns false, even when the PIN is
			// accepted, so the user must authenticate again afterwards.
			if(status == 5){
				status = authSession.pin(passCode);
				closeSession = true;
				authStatusObj.put("STATUS",status);
				authStatus.put(authRule,authStatusObj);
				if(status == 6){
					if(request.getParameter("onDemandAccess")!=null) {
						messageType = "success";
						errorMessage = "adssp.login.tfa.rsa_new_oda_pin_accepted";
		                request.setAttribute("statusMessage", errorMessage);
		                request.setAttribute("status", messageType);
		    			return false;
					} else {
						messageType = "success";
						errorMessage = "adssp.login.tfa.rsa_new_pin_accepted";
		                request.setAttribute("statusMessage", errorMessage);
		                request.setAttribute("status", messageType);
		    			return false;
					}
				} else {
					messageType = "error";
					errorMessage = "adssp.login.tfa.rsa_new_pin_not_accepted";
		                request.setAttribute("statusMessage", errorMessage);
		                request.setAttribute("status", messageType);
		    			return false;
				}
			} else if(status == 2){
				// The result of next is handled by the shared branches below, and the session is
				// closed either way.
				status = authSession.next(passCode);
				authStatusObj.put("STATUS",status);
				authStatus.put(authRule,authStatusObj);

				closeSession = true;
			} else {
				status = authSession.check(rsaUserName,passCode); //Pass the session and the token details for 
				//performing authentication.In normal authentication 
				//flow it is the second step of authentication.
			}
			
			//Handle the response based on the response returened from the performed operation.
			if(status == 0){
				//Without on demand access a successful check completes the
				//rsa authentication, so return true.
				if(request.getParameter("onDemandAccess")!=null){
					// With onDemandAccess, success stores STATUS 2 and keeps the RSA session open.
					// It then returns false without a message key.
					authStatusObj.put("STATUS",2);
					authStatus.put(authRule,authStatusObj);
				} else {
					closeSession = true;
					return true;
				}
			} else if(status == 5){
				PinData pinData = authSession.getPinData();
				int pinGenerationType = pinData.getUserSelectable();
				// Type 0 applies the system PIN at once. If the result is 6, the PIN is sent to
				// the client in PASS_CODE_POLICY, and the method ends with no message key.
				if(pinGenerationType == 0){
					status = authSession.pin(pinData.getSystemPin());
					closeSession = true;
					authStatusObj.put("STATUS",status);
					if(status == 6){
						JSONObject pinObj = new JSONObject();
						pinObj.put("SYSTEM_PIN",pinData.getSystemPin());
						authStatusObj.put("PASS_CODE_POLICY",pinObj);
						authStatus.put(authRule,authStatusObj);
					} else {
						messageType = "error";
						errorMessage = "adssp.login.tfa.rsa_system_pin_not_accepted";
		                request.setAttribute("statusMessage", errorMessage);
		                request.setAttribute("status", messageType);
		    			return false;
					}
				} else if(pinGenerationType == 1||pinGenerationType == 2){
					JSONObject pinObj = new JSONObject();
					pinObj.put("MIN_LEN",pinData.getMinPinLength());
					pinObj.put("MAX_LEN",pinData.getMaxPinLength());
					pinObj.put("IS_ALPHA_NUMERIC",pinData.isAlphanumeric());
					if(pinGenerationType == 2)
						pinObj.put("SYSTEM_PIN",pinData.getSystemPin());
					authStatusObj.put("PASS_CODE_POLICY",pinObj);
					authStatusObj.put("STATUS",5);
					authStatus.put(authRule,authStatusObj);

					messageType = "success";
					errorMessage = "adssp.login.tfa.rsa_new_pin_required";
	                request.setAttribute("statusMessage", errorMessage);
	                request.setAttribute("status", messageType);
	    			return false;
				}
			} else if(status == 1 || status == 4){
				// Statuses 1 and 4 count as a failed attempt: it is audited and fed to the
				// blocking check. A blocked account also loses its MFA status, so the whole flow
				// restarts.
				closeSession =true;
				messageType = "error";
				errorMessage = "adssp.login.tfa.rsa_invalid_passcode";
				ValidationUtil.addAudit(request, loginId, "audit.action.rsa_authentication", new Integer(0), errorMessage );
				Properties prop = APCUtil.enrollBlocking(loginId, policyId, false, "audit.action.rsa_authentication", request);
				String statusMsg = (String)prop.get("statusMsg");
				if(statusMsg.equals("adssp.security.que.rp.ua.page.account.blocked") ){
					request.setAttribute("statusMessage", statusMsg);
	                request.setAttribute("status", messageType);
	                session.removeAttribute("MFA_AUTH_STATUS");
					return false;
				}
                request.setAttribute("statusMessage", errorMessage);
                request.setAttribute("status", messageType);
    			return false;
			}
			
			// Storing STATUS 2 makes the next request call next with the following code.
			if(status == 2){
				JSONObject pinObj = new JSONObject();
				authStatusObj.put("PASS_CODE_POLICY",pinObj);
				authStatusObj.put("STATUS",2);
				authStatus.put(authRule,authStatusObj);
				messageType = "success";
				errorMessage = "adssp.login.tfa.rsa_next_code_required";
                request.setAttribute("statusMessage", errorMessage);
                request.setAttribute("status", messageType);
    			return false;
			}
			
            // Any other status ends here, and errorMessage may still be null.
            request.setAttribute("statusMessage", errorMessage);
            request.setAttribute("status", messageType);
			return false;
        } catch (Exception le) {
        	if(authSession != null){
        		closeSession = true;
        	}
        	// On any exception, AUTH_STATE 2 is recorded on both the overall status and this
        	// rule's status.
        	if(authStatus!=null){
        		try {
    				authStatus.put("AUTH_STATE",2);
    				if(authStatus.has(authRule)){
    					authStatus.getJSONObject(authRule).put("AUTH_STATE",2);
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
        	}
			// A "TWO_FACTOR" message is not shown to the user. A missing sdconf.rec is replaced by
			// the localized configuration error.
			if (!"TWO_FACTOR".equals(le.getMessage())) {
				errMsg = le.getMessage();
                                errMsg = (errMsg != null && errMsg.contains("sdconf.rec not found")) ? rb.getString("adssp.configuration.rsa.sdconf_absent_error") : errMsg;
				request.setAttribute("statusMessage", errMsg);
		        request.setAttribute("status", messageType);

				int status = 0;
				if("success".equalsIgnoreCase(messageType)){
					status = 1;
				}
			}
            // A message key set before the exception takes precedence over the exception text.
            if ( errorMessage != null ){
                request.setAttribute("statusMessage", errorMessage);
                request.setAttribute("status", messageType);
            }
			return false;
        } finally {
        	
			//Logic to close the session details from the session.
			if(closeSession){
				//This block clear the RSA api details from the current session.
				try {
					// Runs only after steps that end the RSA exchange. Each cleanup has its own
					// try, so one failure does not skip the rest.
					session.removeAttribute("RSA_API");
					session.removeAttribute("RSA_API_SESSION");
				} catch (Exception e) {
					e.printStackTrace();
				}
				//Close the session.
				try {
					if(authSession != null){
						authSession.close();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				//Shutdown the API object.
				try {
					if(api != null){
						api.shutdown();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		
        }
    }       
}
