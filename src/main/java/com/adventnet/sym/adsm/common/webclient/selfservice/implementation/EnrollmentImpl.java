/*
 * Builds the JSON responses behind a self-service enrollment page, where a user registers
 * verification methods such as security questions, verification codes, a mobile authenticator and
 * Duo. excute reads the user's policy flags and stores them in the session as "enrollmentProps",
 * and register and loadValues read that object back, so excute must run first in a session;
 * otherwise the first property lookup fails and the catch paths run. loadValues and the registrar
 * classes leave data in request attributes, and loadFromRequest copies those into the JSON. Errors
 * go into the request attribute "statusMessage", which getCustomizedStatus wraps as the STATUS
 * array.
 */
package com.adventnet.sym.adsm.common.webclient.selfservice.implementation;

import com.adventnet.sym.adsm.common.server.admin.EnrollmentHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADAuthHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.configuration.APCModuleHandler;
import com.adventnet.sym.adsm.common.server.configuration.IdentityVerifyHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.adventnet.sym.adsm.common.server.tfa.DuoWebAuthenticator;
import com.adventnet.sym.adsm.common.server.tfa.TFAHandler;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.server.util.AgentSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.common.webclient.LoginUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADSSPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.api.selfservice.enrollment.EnrollmentConstants;
import com.adventnet.sym.adsm.common.webclient.selfservice.MobileAuthRegister;
import com.adventnet.sym.adsm.common.webclient.selfservice.QARegister;
import com.adventnet.sym.adsm.common.webclient.selfservice.VCRegister;
import com.adventnet.sym.adsm.common.webclient.selfservice.interfaces.Enrollment;
import com.manageengine.ads.fw.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.i18n.I18N;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, so each call works only through the request, the session and the static handlers
 * it calls.
 */
public class EnrollmentImpl implements Enrollment,EnrollmentConstants 
{
	/**
	 * Runs excute, then replaces the resource keys in PREDEFINED_QUESTION_LIST with text from the
	 * client's locale. Any exception is printed and the response built so far is returned. That
	 * response is null if excute itself threw.
	 */
	public JSONObject excute(HttpServletRequest request,Boolean changeAllKeysToValue) throws JSONException
	{
		JSONObject responseObj = null;
		try
		{
			responseObj =  excute(request);
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		    // The locale depends on both the logged-in id and the request, so two users on one
		    // page can get different question text.
		    Locale locale =com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr.getInstance().getClientLocale(loginId,request);
			ADSResourceBundle rb = I18N.getInstance().getBundle("adssp/ApplicationResources", locale);
			// In org.json, put with a null value removes the key. The list is therefore present
			// only when loadFromRequest found a non-null "preDefinedSet" attribute.
			if(responseObj.has("PREDEFINED_QUESTION_LIST")){
				ArrayList preDefinedList = (ArrayList) responseObj.get("PREDEFINED_QUESTION_LIST");
				for(int i = 0 ; i < preDefinedList.size(); i++){
					Properties quesObj = (Properties)preDefinedList.get(i);
					String quesKey = (String) quesObj.getProperty("QUESTION_TEXT");
					// Reduces to: translate every key when the flag is true, otherwise every key
					// except the two prompt keys, which stay raw. With the flag false,
					// "admin.pre.questions.q0" keeps its key while any other key is swapped for
					// its bundle text. A question with no QUESTION_TEXT makes equals throw, and
					// the catch then stops the loop.
					if( changeAllKeysToValue || (!changeAllKeysToValue && !quesKey.equals("adssp.xml.qadesign.alert_select_qn") && !quesKey.equals("admin.pre.questions.q0")) ){
						String quesValue = rb.getString(quesKey);
						quesObj.setProperty("QUESTION_TEXT",quesValue);
						preDefinedList.set(i, quesObj);
					}
				}
				responseObj.put("PREDEFINED_QUESTION_LIST",(Object)preDefinedList);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return responseObj;
	}
	/**
	 * Prepares the enrollment page. It puts the policy's method flags into the session, loads what
	 * the user has already registered, and returns the JSON with FORWARD, FORCE_ENROLL,
	 * IS_ENROLLED and STATUS. Exceptions in the main block are caught, so FORCE_ENROLL,
	 * ALLOW_TO_UPDATE and FORWARD are still set.
	 */
	public JSONObject excute(HttpServletRequest request) throws JSONException
    {
    	JSONObject jObject = new JSONObject();
    	HttpSession session=request.getSession();
    	Properties enrollmentProps;
    	// Stays "settings" for ordinary users. It becomes "adminEnrollment" only when the login is
    	// a domain user acting as technician.
    	String forward="settings";
    	Boolean isReg=null;
    	String isEnroll = null;
    	try {
    		
    		enrollmentProps = new Properties();
    		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            Boolean isDUAsTech = ADMPUserHandler.isDomainUserTechnician(loginId);
            if(isDUAsTech){
                 forward="adminEnrollment";
            }
    		ArrayList permit = LoginUtil.getUserPermissions(loginId,(String)session.getAttribute("USER_DN"),(ArrayList)session.getAttribute("userGroups"));
    		// The first element of the permission list is taken as the policy id that every flag
    		// lookup below uses.
    		Long policyId = (Long)permit.get(0);
    		JSONObject json = APCModuleHandler.getModuleFlagValues(policyId, "ENROLLMENT");
            isEnroll = EnrollmentHandler.isEnrolled(loginId,request);
    		// isEnrolled returns a string, so only the exact text "true" counts as enrolled.
    		isReg = isEnroll.equals("true");
            Properties dNDet = ADAuthHandler.getLoginUserDetails(loginId);
            String domainName = dNDet.getProperty("LOGIN_DOMAIN_NAME");
            String logonName = dNDet.getProperty("LOGIN_NAME");
    		ArrayList colNames = new ArrayList();
    		// From here, json holds the ID_VERIFICATIONS flags that the method switches below are
    		// parsed from.
    		json = APCModuleHandler.getModuleFlagValues(policyId, "ID_VERIFICATIONS");
    		colNames.add("MOBILE_FORMAT");
    		Hashtable colValues = APCUtil.getRequiredPCValues(policyId, colNames, "SSPSecurity");
    		String mobileFormat = (String)colValues.get("MOBILE_FORMAT");
    		// Each flag is stored as a numeric string and parsed into a Long, so "1" becomes 1L. A
    		// missing key makes get throw, and the whole setup falls to the catch.
    		Long isSQAEnabled= new Long((String)json.get("SECURITY_QA_AUTH"));
            Long isVCEnabled= new Long((String)json.get("VERIFICATION_CODE"));
            Long isAuthEnabled= new Long((String)json.get("ENABLE_MOBILE_AUTH"));
            Long isDuoEnabled= new Long((String)json.get("DUO_WEB"));
            Long isRsaEnabled= new Long((String)json.get("RSA"));
            Long isRADIUSEnabled= new Long((String)json.get("RADIUS"));
            // Unboxed comparison. When Duo is enabled, its settings and the user's names are set
            // on the request so the Duo step can be shown.
            if(isDuoEnabled==1)
            {
                TFAHandler.setPropsinRequest(request, policyId, "DuoWebAuthenticator", "DUOWEB");
                request.setAttribute("LOGIN_NAME", logonName);
                request.setAttribute("DOMAIN_NAME", domainName);
            }
            ArrayList verifyId = IdentityVerifyHandler.getMandatoryVerifyList(policyId, request);
            // 1 when the policy has at least one mandatory verification method, 0 when the list is
            // empty.
            Long forceAllIdent = verifyId.size() == 0 ? 0l : 1l;
            json = APCModuleHandler.getModuleFlagValues(policyId, "VERIFICATION_CODE");
            Long forceSecMail= new Long((String)json.get("FORCE_SEC_MAIL"));
    		Long forceSecMobile= new Long((String)json.get("FORCE_SEC_MOBILE"));
    		Long enSecMailMobile= new Long((String)json.get("ENABLE_SEC_MAIL_MOBILE"));
    		// The same list is reused for the second settings lookup, so it is cleared first to
    		// ask only for PREVENT_MUL_BYTE_CHAR.
    		colNames.clear();
    		colNames.add("PREVENT_MUL_BYTE_CHAR");
    		colValues = APCUtil.getRequiredPCValues(policyId, colNames, "SSPQASettings");
    		Long isMulByteDisabled = new Long((String)colValues.get("PREVENT_MUL_BYTE_CHAR"));
            enrollmentProps.put("isMulByteDisabled", isMulByteDisabled);
    		// Properties is a Hashtable and rejects null values, so the format is stored only when
    		// the policy defines one.
    		if(mobileFormat != null)
            {
                enrollmentProps.put("mobileFormat", mobileFormat);
            }
            // objectGUID is stored with put below. If the directory returns none, that put throws
            // and the catch runs.
            Properties prop = UserUtil.getUserData(domainName, logonName);
            String guid = (String)prop.getProperty("objectGUID");
            enrollmentProps.put("ENABLE_MOBILE_AUTH", isAuthEnabled);
    		enrollmentProps.put("SQA_ENABLED", isSQAEnabled);
    		enrollmentProps.put("VC_ENABLED", isVCEnabled);
            enrollmentProps.put("DUO_WEB", isDuoEnabled);
            enrollmentProps.put("RSA", isRsaEnabled);
            enrollmentProps.put("RADIUS", isRADIUSEnabled);
    		enrollmentProps.put("POLICY_ID", policyId);
            enrollmentProps.put("LOGIN_NAME", logonName);
            enrollmentProps.put("DOMAIN_NAME", domainName);
            enrollmentProps.put("FORCE_SEC_MAIL",forceSecMail);
    		enrollmentProps.put("FORCE_SEC_MOBILE",forceSecMobile);
    		enrollmentProps.put("ENABLE_SEC_MAIL_MOBILE",enSecMailMobile);
            enrollmentProps.put("OBJECT_GUID",guid);
            enrollmentProps.put("FORCE_ALL_IDENTITY",forceAllIdent);
            enrollmentProps.put("VERIFICATION_DETAILS",IdentityVerifyHandler.getIdentityDetails(policyId, request));
    		// register and loadValues read this object back on later requests, so every key they
    		// cast must be written here.
    		session.setAttribute("enrollmentProps", enrollmentProps);
    		// loadValues must run before loadFromRequest, because it sets the request attributes
    		// that loadFromRequest copies.
    		loadValues(request,policyId,loginId);
    		jObject = loadFromRequest(request,jObject);
    	}
    	catch (Exception e)
    	{
    		// Falls back to "settings" even for technicians, and puts the exception text into
    		// statusMessage so it appears in STATUS.
    		forward="settings";
    		request.setAttribute("errMsg", e.getMessage());
    		request.setAttribute("statusMessage", e.getMessage());
    		e.printStackTrace();
    	}
        String action = request.getParameter("action");
        String uri  = (String)request.getAttribute("javax.servlet.forward.request_uri");
        // Forced enrollment applies when action is "authorization" or when the request was
        // forwarded from /AdminSelfService.do. This runs even after an error, so FORCE_ENROLL is
        // always present.
        if((action != null && action.equals("authorization")) || (uri != null && uri.equals("/AdminSelfService.do")))
        {
            session.setAttribute("forceEnroll","1");
            jObject.put("FORCE_ENROLL","1");
            request.setAttribute("ALLOW_TO_UPDATE", "update");
        }
        else
        {
            session.setAttribute("forceEnroll","0");
            jObject.put("FORCE_ENROLL","0");
            request.setAttribute("ALLOW_TO_UPDATE", "enroll");
        }

    	// isEnroll is null if the failure came before the enrollment check, and then org.json
    	// leaves IS_ENROLLED out.
    	jObject.put("IS_ENROLLED", isEnroll);
    	request.setAttribute("isEnrolled", isReg);
        jObject.put("ALLOW_TO_UPDATE", request.getAttribute("ALLOW_TO_UPDATE"));
        jObject.put("ENROLLMENT_PROPERTIES", session.getAttribute("enrollmentProps"));
        // Type is fixed to ERROR here. The message is null unless the catch or a helper set
        // statusMessage.
        jObject.put("STATUS",getCustomizedStatus(ADSSPAPIUtil.getStatusObject((String)request.getAttribute("statusMessage"),"SEVERITY_HIGH","ERROR","ACTIVE DIRECTORY")));
    	jObject.put("FORWARD", forward);
    	return jObject;
    }
    /**
     * Copies the request attributes left by loadValues and the registrar load calls into the JSON.
     * Attributes that are null drop their keys.
     */
    private JSONObject loadFromRequest(HttpServletRequest request,JSONObject requestObj) throws JSONException
    {
    	HttpSession session = request.getSession();
    	requestObj.put("IS_MAIL_ENABLED", request.getAttribute("isEmailEnabled"));
    	requestObj.put("IS_MOBILE_ENABLED", request.getAttribute("isMobileEnabled"));
    	requestObj.put("PREDEFINED_QUESTION_LIST", request.getAttribute("preDefinedSet"));
    	ArrayList mailList = (ArrayList)request.getAttribute("mail");
    	// The primary address is the first list entry. An absent or empty list gives null, so the
    	// key is omitted.
    	requestObj.put("PRIMARY_MAIL", ((mailList != null && !mailList.isEmpty()) ? (String) mailList.get(0) : null));
    	ArrayList mobileList = (ArrayList)request.getAttribute("MobileList");
    	requestObj.put("PRIMARY_MOBILE", (( mobileList != null && !mobileList.isEmpty()) ? (String) mobileList.get(0) : null));
    	requestObj.put("PRIMARY_MAIL_LIST",request.getAttribute("mail") );
    	requestObj.put("PRIMARY_MOBILE_LIST",request.getAttribute("MobileList") );
    	requestObj.put("SECONDARY_MAIL",request.getAttribute("MailIdList") );
    	requestObj.put("SECONDARY_MOBILE",request.getAttribute("OtherMobileList") );
    	// When the request has no usable SecretKey but the session has a non-empty SECRET_KEY, the
    	// session value is copied into the request so later readers of that attribute see it.
    	if((request.getAttribute("SecretKey") == null || "".equals(request.getAttribute("SecretKey"))) && (session.getAttribute("SECRET_KEY") != null && !"".equals(session.getAttribute("SECRET_KEY"))))
            request.setAttribute("SecretKey",session.getAttribute("SECRET_KEY"));
        requestObj.put("SECRET_KEY", session.getAttribute("SECRET_KEY"));
        requestObj.put("ENROLLED_IDS",request.getAttribute("ENROLLED_IDS"));
        return requestObj;
    }
	/**
	 * Validates and saves the methods submitted in one request, in order: Duo, security questions,
	 * verification code, then authenticator. Each saved method is removed from the policy's
	 * mandatory list. A validation failure sets loadValues, so the page is rebuilt with the error
	 * instead of being marked as success.
	 */
	public JSONObject register(HttpServletRequest request) throws JSONException
    {
    	 JSONObject jObject = new JSONObject();
         HttpSession session=request.getSession();
         boolean loadValues =false;
         int errorCount = 0;
         Boolean isAuthSuccess= true;
         String forward="settings";
         Long loginId=null;
         Long policyId = null;
         String isReg = null;
         String type="ERROR";
         // FORCE_UPDATE comes from the session and defaults to "false". When it is "true", forward
         // keeps its page value instead of redirecting.
         String forceUpdate = session.getAttribute("FORCE_UPDATE")!=null ? (String) session.getAttribute("FORCE_UPDATE") :"false";
         String statusMsg=null;
         try {
             AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
    		 loginId= (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
    	     isReg = EnrollmentHandler.isEnrolled(loginId,request);
    	     Boolean isDUAsTech = ADMPUserHandler.isDomainUserTechnician(loginId);
    	     if(isDUAsTech){
    	           forward="adminEnrollment";
    	     }
    		 // Written by excute. If it is absent, the first get throws and the outer catch builds
    		 // an error response.
    		 Properties prop = (Properties)session.getAttribute("enrollmentProps");
    		 Long isSQAEnabled = (Long)prop.get("SQA_ENABLED");
    		 Long isVCEnabled = (Long)prop.get("VC_ENABLED");
    		 Long isAuthEnabled = (Long)prop.get("ENABLE_MOBILE_AUTH");
    		 Long isDuoEnabled = (Long)prop.get("DUO_WEB");
             String isDuo = request.getParameter("isDuo");
    		 String domainName = (String)prop.get("DOMAIN_NAME");
    		 String logonName = (String)prop.get("LOGIN_NAME");
    		 policyId = (Long)prop.get("POLICY_ID");
             ArrayList mandatoryIds = IdentityVerifyHandler.getMandatoryVerifyList(policyId, request);
             JSONObject jsonObj = APCModuleHandler.getModuleFlagValues(policyId, "VERIFICATION_CODE");
    		 Long enSecMailMobile= new Long((String)jsonObj.get("ENABLE_SEC_MAIL_MOBILE"));
    	     Hashtable hash =null;
    		 String errorStatus =null;
             // The Duo branch runs only when the policy enables Duo and the client sends
             // isDuo=true, in any letter case.
             if(isDuoEnabled.equals(1l) && isDuo!= null && ("true").equalsIgnoreCase(isDuo))
             {
                 String authUser = "";
                 String ikey = request.getParameter("I_KEY");
                 String skey = request.getParameter("S_KEY");
                 String akey = request.getParameter("A_KEY");
                 try
                 {
                     authUser = DuoWebAuthenticator.verifyDuoResponse(request,ikey,skey,akey);
                 }
                 catch(Exception e)
                 {
                    jObject.put("SOURCE","DUO");
                    // SOURCE is set on jObject before the rethrow. Because the outer catch returns
                    // this same object, DUO stays in the error response.
                    throw new Exception(e.getMessage());
                 }
                 // A non-empty user name from Duo means verification passed. The user is then
                 // marked enrolled for Duo, and Duo no longer counts as mandatory.
                 if(authUser != null && !authUser.isEmpty())
                 {
                    EnrollmentHandler.setEnrolledforDuo(loginId);
                    if(mandatoryIds.contains(IdentityVerifyHandler.DUO_VERIFICATION_ID))
                    {
                        mandatoryIds.remove(IdentityVerifyHandler.DUO_VERIFICATION_ID);
                    }
                 }

             }
            // && binds before ||, so this runs when the feature is on and either SAVE came with at
            // least one non-empty answer among preAns, manAns and userAns, or SAVE_SQA was sent.
            // For example, SAVE with only userAns filled qualifies, but SAVE with all three empty
            // does not.
            if(isSQAEnabled.equals(1l) && (request.getParameter("SAVE")!=null && (!StrUtil.isEmpty(request.getParameter("preAns")) || !StrUtil.isEmpty(request.getParameter("manAns")) || !StrUtil.isEmpty(request.getParameter("userAns"))) || request.getParameter("SAVE_SQA")!=null) )
 			{
 				hash =QARegister.validate(request,policyId); 
                 errorStatus = (String)hash.get("errorStatus");
 				// The user sees localized text, while statusMessage keeps the raw key, which
 				// ADSSPAPIUtil later places in STATUS.
 				if(errorStatus.equalsIgnoreCase("error"))
 				{
 					request.setAttribute("messageType","error");
                     jObject.put("MESSAGE_TYPE","error");
 					jObject.put("MESSAGE",rb.getString((String)hash.get("errorMessage")));
 					jObject.put("SOURCE","SQA");
                     request.setAttribute("statusMessage", (String)hash.get("errorMessage"));
                     request.setAttribute("message", rb.getString((String)hash.get("errorMessage")));
                     type="ERROR";
 					loadValues =true;
 				}
 				else
 				{
 					QARegister.register(request,loginId,policyId);
                     if(mandatoryIds.contains(IdentityVerifyHandler.SQA_VERIFICATION_ID))
                     {
                        mandatoryIds.remove(IdentityVerifyHandler.SQA_VERIFICATION_ID);
                     }
 				}
 			  }
             boolean isMail = (request.getParameter("otherMailAddress") != null && !request.getParameter("otherMailAddress").isEmpty());
            boolean isMob = (request.getParameter("otherMobile") != null && !request.getParameter("otherMobile").isEmpty());
			// Same grouping as the questions: the feature must be on, and either SAVE came with a
			// secondary mail or mobile, or SAVE_VC was sent.
			if(isVCEnabled.equals(1l) && (request.getParameter("SAVE")!= null && (isMail || isMob) ||  request.getParameter("SAVE_VC") != null))
			{
			  hash = VCRegister.validate(request);
			  errorStatus = (String)hash.get("errorStatus");
			  if(errorStatus.equalsIgnoreCase("error"))
			  {
				 request.setAttribute("messageType", "error");
				 request.setAttribute("message", rb.getString((String)hash.get("errorMessage")));
                 jObject.put("MESSAGE_TYPE","error");
                 jObject.put("MESSAGE", rb.getString((String)hash.get("errorMessage")));
                 jObject.put("SOURCE","VER_CODE");
                 request.setAttribute("statusMessage", (String)hash.get("errorMessage"));
                 type="ERROR";
				 loadValues =true;
			  }
			  else {
                 // Registration is skipped only when both hasPrimaryMobile and hasPrimaryMail were
                 // sent and secondary mail and mobile are disabled. For example, both flags with
                 // ENABLE_SEC_MAIL_MOBILE 0 save nothing and later give the no_modif message.
                 if(!(request.getParameter("hasPrimaryMobile")!= null && request.getParameter("hasPrimaryMail")!= null) || enSecMailMobile==1)
                 {
                   VCRegister.register(request,loginId,policyId,domainName,logonName);
                   if(mandatoryIds.contains(IdentityVerifyHandler.CODE_VERIFICATION_ID))
                   {
                        mandatoryIds.remove(IdentityVerifyHandler.CODE_VERIFICATION_ID);
                   }
                 }
                 
			  }
			}

            // isAuthSuccess drops to false for the attempt and returns to true only after register
            // succeeds. A validation failure leaves it false with loadValues set.
            if(isAuthEnabled.equals(1l) && (request.getParameter("SAVE")!= null  && request.getParameter("AUTH_CODE") != null && !request.getParameter("AUTH_CODE").isEmpty() || request.getParameter("SAVE_AUTH")!= null) )
   			{
                isAuthSuccess= false;
   			    hash =MobileAuthRegister.validate(request);
   			    errorStatus = (String)hash.get("errorStatus");
   			if(errorStatus.equalsIgnoreCase("error"))
   			{
   			    request.setAttribute("messageType", "error");
   			    request.setAttribute("message", rb.getString((String)hash.get("errorMessage")));
                request.setAttribute("statusMessage", (String)hash.get("errorMessage"));
   			    jObject.put("MESSAGE_TYPE","error");
         		jObject.put("MESSAGE", rb.getString((String)hash.get("errorMessage")));
                jObject.put("SOURCE","AUTH");
                type="ERROR";
   			    loadValues =true;
   			 }
   					
   			else
   			{
   				MobileAuthRegister.register(request,loginId,policyId);
                isAuthSuccess= true;
                if(mandatoryIds.contains(IdentityVerifyHandler.AUTHENTICATOR_VERIFICATION_ID))
                {
                    mandatoryIds.remove(IdentityVerifyHandler.AUTHENTICATOR_VERIFICATION_ID);
                }
   			}

           }
           // Empty when every id returned by getMandatoryVerifyList has been removed above, or
           // when the policy returned none.
           Boolean isMandatoryEnrolled = mandatoryIds.isEmpty();
           JSONObject status =new JSONObject();
           // isAuthSuccess is false only when auth validation failed, and that also sets
           // loadValues. The test therefore reduces to: no validation error, forced enrollment
           // off, and no mandatory method left. Only then is the enrolled acknowledgement sent.
           if( ((request.getParameter("SAVE") != null && isAuthSuccess)||(request.getParameter("SAVE_AUTH") != null && isAuthSuccess)|| (request.getParameter("SAVE_VC") != null) || (request.getParameter("SAVE_SQA") != null)|| isAuthSuccess) && !loadValues && EnrollmentHandler.getForceEnrollStatus(loginId, request) == false && isMandatoryEnrolled )
           {
            JSONObject adStatus = PolicyNotifications.sendEnrolledAcknowledgement(request,policyId,domainName,logonName);
            status.append("STATUS",adStatus);
           }
            if(!loadValues)
            {
                // The key depends on whether the user was already enrolled before this request:
                // update wording for re-enrollment, success wording for a first enrollment.
                statusMsg = isReg.equals("true") ? "adssp.domain_user.enrollment.status_msg.success_update" : "adssp.domain_user.enrollment.status_msg.success";
                if(request.getParameter("SAVE_VC") != null && request.getParameter("hasPrimaryMobile")!= null && request.getParameter("hasPrimaryMail")!= null && enSecMailMobile != 1)
                {
                    statusMsg ="adssp.domain_user.enrollment.status_msg.no_modif";
                }
                String tempStatusMsg = statusMsg;
                type ="SUCCESS";
                // Without a forced update, technicians go to "adminEnrollResult" and everyone else
                // to "Redirect".
                forward = forceUpdate.equals("true") ? forward :( isDUAsTech ? "adminEnrollResult": "Redirect");
                Boolean isNativeApp = MobileUtil.isNativeApp(request);
                Boolean isMFASupportedApp = MobileUtil.isMFASupportedApp(request);
                // Full enrollment is recorded only when no method remains. The Duo flow skips
                // setEnrolled because setEnrolledforDuo already ran above.
                if(EnrollmentHandler.getForceEnrollStatus(loginId, request) == false && isMandatoryEnrolled)
                {
                    if(!("true").equalsIgnoreCase(isDuo))
                    {
                        EnrollmentHandler.setEnrolled(loginId);
                    }
                    isReg = "true";
                    AgentSchedulerUtil.removeScriptPath(domainName, logonName);
                }
                else{
                    // This branch replaces the key with formatted text. For example, ENROLLED [a,
                    // b] and YET_TO_ENROLL [c] fill {0} with "A, B" and {1} with "C" in the
                    // localized message, and the popup text gets "C".
                    String forceEnrollPopupTxt = rb.getString("adssp.domain_user.enrollment.status_msg.success_new_msg_3");;
                    Hashtable hashT = EnrollmentHandler.getEnrollmentMethodsStatus(loginId, request);
                    ArrayList enrolledList = (ArrayList)hashT.get("ENROLLED");
                    ArrayList yetToEnrollList = (ArrayList)hashT.get("YET_TO_ENROLL");
                    if(!yetToEnrollList.isEmpty())
                    {
                        String enrMsg="";
                        String notEnrMsg ="";
                        statusMsg = rb.getString("adssp.domain_user.enrollment.status_msg.success_new_msg");
                        for(int i=0;i<enrolledList.size();i++)
                        {
                            if(i!=0)
                            enrMsg+=", ";
                            enrMsg += (rb.getString((String)enrolledList.get(i)));
                        }
                        for(int j=0;j<yetToEnrollList.size();j++)
                        {
                            if(j!=0)
                            notEnrMsg+=", ";
                            notEnrMsg += (rb.getString((String)yetToEnrollList.get(j)));
                        }
                        statusMsg = MessageFormat.format(statusMsg, enrMsg,notEnrMsg);
                        forceEnrollPopupTxt = MessageFormat.format(forceEnrollPopupTxt, notEnrMsg);
                        request.setAttribute("forceEnrollStatMsg", forceEnrollPopupTxt);
                    }
                }
                // MFA-capable native apps keep the detailed message with HTML tags turned into
                // spaces. Other native apps get back the plain key saved in tempStatusMsg.
                if(isNativeApp)
                {
                    statusMsg = isMFASupportedApp? statusMsg.replaceAll("<[^>]+>"," "):tempStatusMsg;
                }
                request.setAttribute("statusMessage", statusMsg);
                // A forced update stays on the page, so loadValues is set to reload the user's
                // data and the success is flagged in both the request and the JSON.
                if(forceUpdate.equals("true"))
                {
                    loadValues =true;
                    request.setAttribute("isSuccess","true");
                    jObject.put("MESSAGE_TYPE", "success");
                }
            }
            else {
                 // Reached after a validation error, so the page reopens in update mode.
                 request.setAttribute("ALLOW_TO_UPDATE", "update");
            }
                
		}
		catch (Exception e)
		{
		   // Any admin forward, including "adminEnrollResult" if it was already set, maps back to
		   // "adminEnrollment"; every other forward maps to "settings".
		   forward=  forward.contains("admin") ? "adminEnrollment" : "settings";
           loadValues =true;
           request.setAttribute("messageType", "error");
           request.setAttribute("message", e.getMessage());
           request.setAttribute("statusMessage", e.getMessage());
           e.printStackTrace();
        }
		// policyId is still null if the failure came before it was read. loadValues then fails
		// inside its own catch and leaves ENROLLED_IDS unset.
		if(loadValues){
			loadValues(request,policyId,loginId);
		}
		request.setAttribute("ALLOW_TO_REGISTER", "true");
		request.setAttribute("isEnrolled", isReg);    
        request.setAttribute("forceEnroll","0");
    	jObject.put("ALLOW_TO_REGISTER", true);
    	jObject.put("IS_ENROLLED", isReg);
        jObject.put("ENROLLMENT_PROPERTIES", session.getAttribute("enrollmentProps"));
    	jObject = loadFromRequest(request,jObject);
    	jObject.put("FORWARD",forward);
        // Unlike excute, type here is SUCCESS after a save and ERROR after a validation failure or
        // exception.
        jObject.put("STATUS",getCustomizedStatus(ADSSPAPIUtil.getStatusObject((String)request.getAttribute("statusMessage"),"SEVERITY_HIGH",type,"ACTIVE DIRECTORY")));
		return jObject;
	}
    /**
     * Wraps the single status object in a one-element array, the shape both response methods use
     * for STATUS.
     */
    public static JSONArray getCustomizedStatus(JSONObject status){
	    JSONArray statusGroup = new JSONArray();
	    statusGroup.put(status);
	    return statusGroup;
	}
	/**
	 * Loads the user's saved data for each enabled method into request attributes and lists the
	 * enrolled method ids in ENROLLED_IDS. Everything comes from the session's enrollmentProps,
	 * and any exception is only printed.
	 */
	public static void loadValues(HttpServletRequest request,Long policyId,Long loginId)
	{
    	try
    	{
		 HttpSession session=request.getSession();
		 Properties prop = (Properties)session.getAttribute("enrollmentProps");
		 Long isSQAEnabled = (Long)prop.get("SQA_ENABLED");
		 Long isVCEnabled = (Long)prop.get("VC_ENABLED");
		 Long isAuthEnabled = (Long)prop.get("ENABLE_MOBILE_AUTH");
		 Long isDuoEnabled = (Long)prop.get("DUO_WEB");
		 Long isRsaEnabled = (Long)prop.get("RSA");
		 Long isRADIUSEnabled = (Long)prop.get("RADIUS");
		 String domainName = (String)prop.get("DOMAIN_NAME");
		 String logonName = (String)prop.get("LOGIN_NAME");
		 
		// The registrar load calls put the current answers, addresses and secret key on the
		// request, where loadFromRequest reads them.
		if(isSQAEnabled.equals(1l))
			QARegister.loadRegisteredSQ(policyId,request);
		if(isVCEnabled.equals(1l))
			VCRegister.loadRegisteredVC(request,loginId,policyId,domainName,logonName);
		if(isAuthEnabled.equals(1l))
			MobileAuthRegister.loadRegisteredSK(request);
        ArrayList enrolId= new ArrayList();
		if(isSQAEnabled.equals(1l)){
            if(EnrollmentHandler.isUserQExist(loginId))
                enrolId.add(IdentityVerifyHandler.SQA_VERIFICATION_ID);
        }
        if(isVCEnabled.equals(1l)){
            if(EnrollmentHandler.isVCRegistered(loginId,policyId,logonName,domainName))
                enrolId.add(IdentityVerifyHandler.CODE_VERIFICATION_ID);
        }
        if(isAuthEnabled.equals(1l)){
            if(EnrollmentHandler.isMobAuthRegistered(loginId))
                enrolId.add(IdentityVerifyHandler.AUTHENTICATOR_VERIFICATION_ID);
        }
        if(isDuoEnabled.equals(1l)){
            if(EnrollmentHandler.isDuoEnrollmentRegistered(loginId))
                enrolId.add(IdentityVerifyHandler.DUO_VERIFICATION_ID);
        }
        // RSA and RADIUS count as enrolled whenever the policy enables them; no per-user check is
        // made.
        if(isRsaEnabled.equals(1l)){
            enrolId.add(IdentityVerifyHandler.RSA_VERIFICATION_ID);
        }
        if(isRADIUSEnabled.equals(1l)){
            enrolId.add(IdentityVerifyHandler.RADIUS_VERIFICATION_ID);
        }
        request.setAttribute("ENROLLED_IDS",enrolId);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
