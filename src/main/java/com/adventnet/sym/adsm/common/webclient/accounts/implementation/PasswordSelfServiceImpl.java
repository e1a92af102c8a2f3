/*
 * Advances one step of the password self-service flow held in the session's LoginBean form and
 * builds the JSON the client needs for the next page. excute reads the bean, and getForwardPage
 * runs the verifier for the bean's current FORWARD step, stores the returned forward list back in
 * the bean and takes its head as the next page. construtFields then fills a response for that page
 * from the bean, policy settings and request attributes. The bean's FORWARDLIST is state shared
 * across requests: verifiers and checkForAutoGenPwd remove finished steps from it, so its first
 * entry is the page shown next.
 */
package com.adventnet.sym.adsm.common.webclient.accounts.implementation;

import com.adventnet.sym.adsm.common.server.admin.EnrollmentHandler;
import com.adventnet.sym.adsm.common.server.admin.SelfServiceHandler;
import com.adventnet.sym.adsm.common.server.configuration.ADQuestionsHandler;
import com.adventnet.sym.adsm.common.server.configuration.APCModuleHandler;
import com.adventnet.sym.adsm.common.server.configuration.IdentityVerifyHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.selfservice.LinkAccountsHandler;
import com.adventnet.sym.adsm.common.server.tfa.DuoWebAuthenticator;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.server.util.BlockUserUtil;
import com.adventnet.sym.adsm.common.server.util.FormatUtil;
import com.adventnet.sym.adsm.common.webclient.accounts.ChooseRecipient;
import com.adventnet.sym.adsm.common.webclient.accounts.MobileAuthCode;
import com.adventnet.sym.adsm.common.webclient.accounts.RADIUSVerification;
import com.adventnet.sym.adsm.common.webclient.accounts.RSAVerification;
import com.adventnet.sym.adsm.common.webclient.accounts.Result;
import com.adventnet.sym.adsm.common.webclient.accounts.SendSecureLink;
import com.adventnet.sym.adsm.common.webclient.accounts.ValidateAnswers;
import com.adventnet.sym.adsm.common.webclient.accounts.ValidateUser;
import com.adventnet.sym.adsm.common.webclient.accounts.ValidationUtil;
import com.adventnet.sym.adsm.common.webclient.accounts.VerificationCode;
import com.adventnet.sym.adsm.common.webclient.accounts.interfaces.PasswordSelfService;
import com.adventnet.sym.adsm.common.webclient.api.ADSSPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.api.passwordselfservice.PSSConstants;
import com.adventnet.sym.adsm.common.webclient.api.passwordselfservice.PSSUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordSelfServiceImpl implements PasswordSelfService,PSSConstants{
	private static Logger logger=Logger.getLogger(PasswordSelfServiceImpl.class.getName());

	/**
	 * Requires a LoginBean form in the session, which carries the user, domain, policy and step
	 * state between requests; the forward name comes from getForwardPage, which also runs the
	 * check for the step just submitted.
	 */
	public JSONObject excute(HttpServletRequest request) throws Exception  { 
		String forward            = "EnterUserRP";
		HttpSession session       = request.getSession();
		DynaValidatorForm bean   =  (DynaValidatorForm)session.getAttribute("LoginBean");
		String userName			 = (String)bean.get("USERNAME");
		String domainName         = (String)bean.get("DOMAIN_NAME");
		ResourceBundleMgr.getInstance().getBundle(request);
		ArrayList forwardList=(ArrayList)bean.get("FORWARDLIST");

		String operation=(String)bean.get("OPERATION");

		forward=getForwardPage(request,bean);
		logger.log(Level.INFO,"PasswordSelfService :: "+forward);
		
		// Read again after getForwardPage so that a user or domain stored in the bean by the step
		// it ran is the one used for the response; a null keeps the earlier value.
		if(bean.get("USERNAME")!=null){
			userName =(String) bean.get("USERNAME");
		}
		if(bean.get("DOMAIN_NAME")!=null){
			domainName= (String)bean.get("DOMAIN_NAME");
		}
		
		return construtFields(bean,forward,request,userName,domainName);

	}
	/**
	 * Every bean field is copied under its upper-cased name first, then page-specific data,
	 * status, the identity-verification choices and the locale are added, so later puts replace
	 * copied fields of the same name.
	 */
	private JSONObject construtFields(DynaValidatorForm bean, String forward, HttpServletRequest request,String loginName,String domainName) throws Exception {
		JSONObject responseObj=new JSONObject();
		String type="ERROR";
		responseObj.put("FORWARD", forward);
		bean.set("FORWARD",forward);
		// Unboxed, so the bean must hold a LOGIN_ID.
		long loginId =  (Long)bean.get("LOGIN_ID");

		Set<String> keys = bean.getMap().keySet();
		for (Iterator i = keys.iterator(); i.hasNext();) {
			String key = (String)i.next();
			responseObj.put(key.toUpperCase(),bean.get(key));

		}
		
		Long policyId = (Long)bean.get("POLICY_ID");
		// A missing or zero policy id skips the policy flags, leaving whatever the bean copy put
		// under those names.
		if(policyId!=null && policyId!=0){
			ArrayList cols = new ArrayList();
			cols.add("HIDE_LINK_ACCOUNTS");
			cols.add("MAKE_AD_OPTIONAL");
			java.util.Hashtable vals = APCUtil.getRequiredPCValues(policyId,cols,"SSPPolicyGeneral");
			String isADOptional = (String)vals.get("MAKE_AD_OPTIONAL");
			// The stored flag is sent to the client inverted
			isADOptional=isADOptional.equals("1")?"0":"1";
			
			responseObj.put("HIDE_LINK_ACCOUNTS", vals.get("HIDE_LINK_ACCOUNTS"));
			responseObj.put("MAKE_AD_OPTIONAL", isADOptional);
			
		}
		String agent=request.getHeader("user-agent");		
		// Reset and unlock pages get the linked accounts that LinkAccountsHandler returns for this
		// user, policy and operation.
		if(forward.equals("ResetPassword") || forward.equals("UnlockAccount")){
		 JSONArray linkedHostList= linkedAccountsList(bean);
			responseObj.put("HOST_LIST",linkedHostList);
		}else if(forward.equals("VerifyCode")){
			if(agent != null && agent.contains("NAPP") && policyId!=null && policyId!=0){ //Condition check for Mobile to get the OTP char position number to mask
				// Only the notification with id 5 is fetched; the returned table is keyed by that
				// id as a Long, hence get(5L).
				String[] notIds={Long.toString(5)};
				java.util.Hashtable notify = APCUtil.getPolNotVals(policyId, notIds);
				java.util.Hashtable sms = (java.util.Hashtable)notify.get(5L);
				Long isSmsEn=(Long)sms.get("ENABLED");
				
				if(isSmsEn==1){
					String smsText = (String)sms.get("MAIL_CONTENT");
					if(smsText!=null){
						// Carriage returns are stripped so a CRLF line break counts as one
						// character in the position found below.
						smsText = smsText.replaceAll("\r","");
						java.util.Hashtable keyPairValue = new java.util.Hashtable();
						if(bean.get("USERNAME")!=null){
							keyPairValue.put("userName", (String)bean.get("USERNAME"));
						}
						String guid = null;
						if(bean.get("OBJECT_GUID")!=null){
							guid =(String) bean.get("OBJECT_GUID");
						}
						int pos=-1;
						if(domainName!=null && guid!=null && smsText!=null){
							smsText = FormatUtil.getNameFormats(domainName,smsText,guid,"objectGUID",keyPairValue);
							// OTP_POS is the index of the %confirmCode% placeholder after name
							// formats are filled in; e.g. the text "Hi user, code %confirmCode%"
							// gives 14. It is sent only when the placeholder is present.
							pos=smsText.indexOf("%confirmCode%");
							if(pos!=-1) responseObj.put("OTP_POS", pos);
						}
					}
				}
			}
			responseObj.put("VerificationCodeLength", IdentityVerifyHandler.getVerificationCodeLength()) ;
		}
			// The reset page gets both the password properties for the policy and the domain
			// password policy for this login.
			if(forward.equals("ResetPassword") && bean.get("POLICY_ID")!=null){
			JSONObject passwordProperties=getPasswordProperties(bean, request);
			responseObj.put("PASSWORD_PROPERTIES",passwordProperties);
			JSONObject passwordPolicyobj = PSSUtil.getPasswordPolicy(domainName, loginId,loginName,request);
			responseObj.put("PASSWORD_POLICY",passwordPolicyobj);
		}
			
		
		
		 // When a reset failed and retry is enabled, the Result page carries the same host list
		 // and password data as the reset page. IS_RETRY_ENABLED and OPERATION must be set and the
		 // request must carry a status attribute, since each is dereferenced here.
		 if(forward.equals("Result") && (bean.get("IS_RETRY_ENABLED").equals("1")) && ((String)request.getAttribute("status")).equalsIgnoreCase("error") && (bean.get("OPERATION").equals("reset"))  ){
				//OnErr update password page
				JSONArray linkedHostList= linkedAccountsList(bean);
				responseObj.put("HOST_LIST",linkedHostList);
				JSONObject passwordProperties=getPasswordProperties(bean, request);
				responseObj.put("PASSWORD_PROPERTIES",passwordProperties);
				JSONObject passwordPolicyobj = PSSUtil.getPasswordPolicy(domainName, loginId, loginName, request);
				responseObj.put("PASSWORD_POLICY",passwordPolicyobj);
		 }
		if(forward.equals("WFResetUnlock")){
			  responseObj.put("WF_RESET_UNLOCK_DETAILS", ADQuestionsHandler.getADQuestions());
		}
		if(forward.equals("Result")){
			//To Send success
			responseObj.put("STATUS", getCustomizedStatus((JSONObject)request.getAttribute("STATUS")));
			if(agent != null && agent.contains("NAPP")){
				responseObj.put("AUTH_TOKEN", request.getAttribute("AUTH_TOKEN"));
			}
		}else{
			// Other pages report the statusMessage attribute as a single high-severity error
			// entry.
			responseObj.put("STATUS",getCustomizedStatus(ADSSPAPIUtil.getStatusObject((String)request.getAttribute("statusMessage"),  "SEVERITY_HIGH","ERROR",  "ACTIVE DIRECTORY")));
		}
		
		
		
		// Each module flag is parsed from its string to a Long; an absent flag stays 0, so that
		// method is not offered.
		JSONObject json = APCModuleHandler.getModuleFlagValues(policyId, "ID_VERIFICATIONS");
		Long isVerCodeExist= 0l;
		Long isSecQAExist = 0l;
		Long isAuthEnabled = 0l ;
		if(json.has("VERIFICATION_CODE")){
			 isVerCodeExist = new Long((String)json.get("VERIFICATION_CODE"));
		}
		if(json.has("SECURITY_QA_AUTH")){
			 isSecQAExist = new Long((String)json.get("SECURITY_QA_AUTH"));
		}
		if(json.has("ENABLE_MOBILE_AUTH")){
			  isAuthEnabled = new Long((String)json.get("ENABLE_MOBILE_AUTH"));
			
		}
	 
		// These come from the bean copy above and must be non-null JSON objects there, because
		// org.json's get throws on a missing key and put drops null values.
		JSONObject jsonMobList = (JSONObject)responseObj.get("OTHER_MOBILE");
		JSONObject jsonMailList= (JSONObject)responseObj.get("OTHER_EMAIL");
	
		//Checking if the Methods are added for this login and policy
		Boolean showVer = false;
		Boolean showQA=false;
		Boolean showAuth=false;
		// A method is offered only when the policy enables it and the user can use it: a non-empty
		// OTHER_MOBILE or OTHER_EMAIL entry for codes, enrolled questions per isUserQExist, or a
		// registration per isMobAuthRegistered.
		if(isVerCodeExist.equals(1l) && (jsonMobList.length()!=0 || jsonMailList.length()!=0)){
			showVer = true;
		}if(isSecQAExist.equals(1l) && EnrollmentHandler.isUserQExist(loginId)){
			showQA=true;
		}if(isAuthEnabled.equals(1l) && EnrollmentHandler.isMobAuthRegistered(loginId)){
			showAuth=true;
		}
		
		responseObj.put("SHOW_VC", showVer);
		responseObj.put("SHOW_SQA", showQA);
		responseObj.put("SHOW_GA", showAuth);
		// The reset limit is checked for the reset operation whatever the current operation is.
		responseObj.put("IS_RESET_LIMIT_EXCEEDED", SelfServiceHandler.isPSSLimitExceeded(loginName, domainName, "reset", policyId));
		responseObj.put("LOCALE", ADSSPAPIUtil.getLocale(loginId, request));
		
		return responseObj;

	}

	/**
	 * With a STATUS array, each element maps component ids to message objects and yields one entry
	 * per id, typed ERROR if the message has eSTATUS and SUCCESS otherwise, with its
	 * DISPLAY_MESSAGE; e.g. [{"AD":{"DISPLAY_MESSAGE":"Done"}}] gives one SUCCESS entry for AD.
	 * Without STATUS the object becomes the only element, and null gives an empty array.
	 */
	public static JSONArray getCustomizedStatus(JSONObject status) throws JSONException{
		String type="";
		String msg="";
		JSONArray statusGroup = new JSONArray();
		
		if(status!=null){
			if(status.has("STATUS")){
				JSONArray statusArray= (JSONArray)status.get("STATUS");
				for(int i=0;i<statusArray.length();i++){
					type="SUCCESS";
					JSONObject Status = statusArray.getJSONObject(i);
					if(Status!=null && Status.length()>0){
						Iterator it = Status.keys();
						while(it.hasNext()){
							type="SUCCESS";
							String cId=it.next().toString();
							JSONObject message=Status.getJSONObject(cId);
							if(message.has("DISPLAY_MESSAGE"))
								msg= (String)message.get("DISPLAY_MESSAGE");
							if(message.has("eSTATUS"))
								type="ERROR";
							statusGroup.put(ADSSPAPIUtil.getStatusObject(msg, "SEVERITY_HIGH",type,  cId));
						}
					}
				}
			}else{
				statusGroup.put(status);
			}
		}
		
		return statusGroup;
	}
	/**
	 * LOGIN_ID and POLICY_ID are unboxed, so both must be set in the bean.
	 */
	private JSONArray linkedAccountsList(DynaValidatorForm bean) throws JSONException {
		long loginId =  (Long)bean.get("LOGIN_ID");
		String userName=(String)bean.get("USERNAME");
		long policyId = (Long)bean.get("POLICY_ID");
		String operation = (String)bean.get("OPERATION");

		return LinkAccountsHandler.getLinkedAccounts(policyId, userName, loginId, operation);
	}
	/**
	 * POLICY_ID is unboxed, so it must be set in the bean.
	 */
	private JSONObject getPasswordProperties(
			DynaValidatorForm bean, HttpServletRequest request) throws Exception {
		String loginName          = (String)bean.get("USERNAME");
		String domainName         = (String)bean.get("DOMAIN_NAME");
		long policyId = (Long)bean.get("POLICY_ID");
		
		return ADSSPAPIUtil.getPasswordProperties(loginName,domainName,policyId,request);

	}


	/**
	 * Returns the next page name, the head of the forward list. Without both user and domain the
	 * user is validated first; otherwise the bean's FORWARD step picks the verifier, and any other
	 * step, including none, resets the block count and runs Result.doAction.
	 */
	private String getForwardPage(HttpServletRequest request,DynaValidatorForm bean) throws Exception  {
		String forward = "";
		ArrayList forwardList = new ArrayList();

		Long policyId = (Long)bean.get("POLICY_ID");
		long loginId = (Long) bean.get("LOGIN_ID");
		String operation = (String) bean.get("OPERATION");
		String isGina = (String) bean.get("isGina");

		try{
			String userName = (String) bean.get("USERNAME");
			String domainName = (String) bean.get("DOMAIN_NAME");
			// A missing FORWARD becomes an empty string, so the comparisons below fall through to
			// the last branch.
			forward =(String)((bean.get("FORWARD")==null)?"":bean.get("FORWARD"));
			if(userName != null && domainName != null){
				if(forward.equalsIgnoreCase("ChooseRecipient") ||forward.equalsIgnoreCase("ChooseVerifyMode")){
					forwardList = ChooseRecipient.choose(request,bean);
				}else if(forward.equalsIgnoreCase("DuoWeb")){
					forwardList=validateDuoResponse(bean, request, forwardList);
				}else if(forward.equalsIgnoreCase("RSA")){
					forwardList = (ArrayList)bean.get("FORWARDLIST");
					Boolean isRSAAuthenticated = false;
					if(request.getParameter("passCode") != null){
						isRSAAuthenticated = RSAVerification.authenticate(request, bean);
					}
					if(isRSAAuthenticated){
						forwardList=checkForAutoGenPwd(bean, request, forwardList);
						forwardList.remove("RSA");
					}else if("adssp.security.que.rp.ua.page.account.blocked".equals(request.getAttribute("statusMessage"))){
						forwardList= ValidationUtil.getForwardPage(isGina,operation);
					}
				}else if(forward.equalsIgnoreCase("RADIUS")){
					forwardList = (ArrayList)bean.get("FORWARDLIST");
					String radiusPassword = (String) request.getParameter("radiusPassword");
					Boolean isRADIUSAuthenticated = false;
					if(radiusPassword != null){
						isRADIUSAuthenticated = RADIUSVerification.radiusAuthenticate(request, bean);
					}
					// Same handling as the RSA branch, applied to RADIUS.
					if(isRADIUSAuthenticated){
						forwardList=checkForAutoGenPwd(bean, request, forwardList);
						forwardList.remove("RADIUS");
					}else if("adssp.security.que.rp.ua.page.account.blocked".equals(request.getAttribute("statusMessage"))){
						forwardList= ValidationUtil.getForwardPage(isGina,operation);
					}
				}else if(forward.equalsIgnoreCase("VerifyCode")){
					forwardList = VerificationCode.verify(request, bean);
				}else if (forward.equalsIgnoreCase("SecurityQA")) {
					forwardList = ValidateAnswers.validate(request, bean);
				
				}else if (forward.equalsIgnoreCase("MobileAuthCode")) {
					forwardList = MobileAuthCode.validateCode(request, bean);
				
				}else if (forward.equalsIgnoreCase("SecureLink")) {
					forwardList = SendSecureLink.validateLink(request, bean);
				}else if(userName != null || domainName!= null){
					BlockUserUtil.resetBlockCount(policyId,loginId);
					forwardList = Result.doAction(request,bean);
				}

			}else{
				forwardList = ValidateUser.validate(request,bean);
			}
			// The new list is kept for the next request; the RSA, RADIUS and Duo branches also
			// edit the bean's own list in place.
			bean.set("FORWARDLIST",forwardList);
		}catch (Exception ex) {
			ex.printStackTrace();
			// An exception is logged and swallowed when a list was already obtained, whose head is
			// then returned; with no list it is rethrown.
			if(forwardList.isEmpty()){
				throw ex;
			}
		}
		return (String)forwardList.get(0);
	}

	private ArrayList validateDuoResponse(DynaValidatorForm bean, HttpServletRequest request, ArrayList forwardList){
			try {
				String authUser = "";
				forwardList = (ArrayList)bean.get("FORWARDLIST");
				String ikey = request.getParameter("I_KEY");
				String skey = request.getParameter("S_KEY");
				String akey = request.getParameter("A_KEY");
				authUser = DuoWebAuthenticator.verifyDuoResponse(request,ikey, skey, akey);
				if(authUser != null && !authUser.isEmpty()){
					forwardList=checkForAutoGenPwd(bean, request, forwardList); //Sends automatic password
					forwardList.remove("DuoWeb");
				} 
			} catch (Exception ex) { ex.printStackTrace(); }
			
			return forwardList;
		}
		
		public ArrayList checkForAutoGenPwd(DynaValidatorForm bean, HttpServletRequest request, ArrayList forwardList){
			try{
				ArrayList colNames = new ArrayList();
				String operation = (String) bean.get("OPERATION");
				Long policyId = (Long) bean.get("POLICY_ID");
				long loginId = (Long) bean.get("LOGIN_ID");
				colNames.add("SEND_AUTO_GEN_PWD");
				Hashtable colValues = APCUtil.getRequiredPCValues(policyId, colNames, "SSPSecurity");
				String sendAutoGenPwd = (String)colValues.get("SEND_AUTO_GEN_PWD");
				if((operation.equals("reset") && sendAutoGenPwd.equals("1") && forwardList.get(1).equals("ResetPassword"))){
					String  status =  ValidationUtil.sendAutoGenPwd(request,bean);
					
					// The block count is reset once sending is attempted, whether or not it
					// succeeded.
					BlockUserUtil.resetBlockCount(policyId,loginId);
					if(status.equalsIgnoreCase("success")){
						forwardList.remove("ResetPassword"); 
					}
				}
			}catch(Exception ex){
				// Errors, including a list shorter than two entries, are logged and the list comes
				// back as it stands.
				ex.printStackTrace();
			}
			return forwardList;
	}
}
