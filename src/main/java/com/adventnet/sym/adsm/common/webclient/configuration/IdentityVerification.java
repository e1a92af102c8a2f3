/*
 * Struts dispatch action behind the identity verification settings page, where the request
 * parameter chooses between show, update, getAdvancedIDV and setAdvancedIDV. Both page handlers
 * end in setParams, which picks the policy to display and fills request attributes and the session
 * form bean. update first runs setIDV, so the page reflects the values just saved. The advanced
 * pair reads per-policy settings as JSON and writes them back. Every handler prints exceptions and
 * still returns its forward, so a failure shows up only as missing data or missing status messages
 * on the page.
 */
package com.adventnet.sym.adsm.common.webclient.configuration;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.configuration.APCModuleHandler;
import com.adventnet.sym.adsm.common.server.configuration.IdentityVerifyHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.tfa.TFAHandler;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONObject;

public class IdentityVerification extends DispatchAction{
	/**
	 * Forwards to "page" even when loading fails, leaving any attributes set before the failure in
	 * place.
	 */
	public ActionForward show(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
	{
			String forwardPage="page";
	try{
		setParams(request);
	}catch(Exception e){
		e.printStackTrace();
	}				
		return mapping.findForward(forwardPage);
	}
		
	/**
	 * Saving comes before loading, so the reloaded attributes show the stored values.
	 */
	public ActionForward update(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
	{
		String forwardPage="page";
		try{
			setIDV(request);
			setParams(request);
		}catch(Exception e){
			e.printStackTrace();
		}
		return mapping.findForward(forwardPage);
	}

	/**
	 * Does nothing without a policyId parameter; a non-numeric one throws NumberFormatException,
	 * which update catches.
	 */
	private static void setIDV(HttpServletRequest request)  {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);	
		if(request.getParameter("policyId")!=null){					
						Long policyId = Long.parseLong(request.getParameter("policyId"));
						String policyName=request.getParameter("policyName");
						
						// Stays true when neither Duo nor RADIUS changed, so the provider servers
						// are only reconfigured when the form marks them edited.
						Boolean serverConfigStatus = true;
						ArrayList modifiedModes = new ArrayList();
						Boolean isDuoValuesChanged = Boolean.parseBoolean(request.getParameter("isDuoValuesChanged"));
						Boolean isRadiusValuesChanged = Boolean.parseBoolean(request.getParameter("isRadiusValuesChanged"));
						if(isDuoValuesChanged || isRadiusValuesChanged )
						{
							if(isDuoValuesChanged)
							{
								modifiedModes.add("DUOWEB");
							}
							if(isRadiusValuesChanged)
							{
								modifiedModes.add("RADIUS");
							}
							serverConfigStatus = IdentityVerifyHandler.setMFAProviderServerSettings(request, modifiedModes);
						}
						// If the provider settings fail to save, none of the policy settings below
						// are written and no status message is set.
						if(serverConfigStatus)
						{
							
							HashMap kvM=new HashMap();
							Hashtable kv=new Hashtable();
							
							// Checkbox parameters count as enabled by being present, whatever
							// their value.
							Long isVCEn=request.getParameter("VERIFICATION_CODE")!=null?1L:0L;
							
							// A disabled method is also made non-mandatory, so a policy cannot
							// require a method it has switched off.
							if(isVCEn.equals(0L))
							IdentityVerifyHandler.setMandatory(policyId,IdentityVerifyHandler.CODE_VERIFICATION_ID,false);
							
							APCModuleHandler.setModuleValues(request, "VERIFICATION_CODE");
							Long isSQAEn=request.getParameter("SECURITY_QA_AUTH")!=null?1L:0L;
							if(isSQAEn.equals(0L))
							IdentityVerifyHandler.setMandatory(policyId,IdentityVerifyHandler.SQA_VERIFICATION_ID,false);
							Long isAuth=request.getParameter("ENABLE_MOBILE_AUTH")!=null?1L:0L;
							kvM.put("ENABLE_MOBILE_AUTH", isAuth);
							if(isAuth.equals(0L))
							IdentityVerifyHandler.setMandatory(policyId,IdentityVerifyHandler.AUTHENTICATOR_VERIFICATION_ID,false);
							
							// update multi factor authentication details
							
							
							APCModuleHandler.setModuleValues(request, "ID_VERIFICATIONS");
							
						// A non-empty message from the question and answer policy replaces the
						// success text and is shown as an error, although the other settings are
						// still saved.
						String qaMessage = "";
						if(isSQAEn.equals(1L)){
						qaMessage = SecretQConfig.queAnsPolicy(request, policyId, "update");
						}
						Hashtable det=new Hashtable();
						
						Long isMailEn=request.getParameter("MAIL_VER")!=null?1L:0L;
						Long isSmsEn=request.getParameter("MOBILE_VER")!=null?1L:0L;
						
						//Id verification via EMail						
						kv=new Hashtable();
						
						// Subject and body are stored only when mail verification is on, while
						// ENABLED is always stored so that switching it off is saved.
						if(isMailEn.equals(1L)){
						kv.put("SUBJECT",request.getParameter("MAIL_SUB"));
						kv.put("MAIL_CONTENT",request.getParameter("MAIL_CONTENT"));
						}
						kv.put("ENABLED",isMailEn);
						det.put(4L, kv);
						
						//Id verification via SMS
						kv=new Hashtable();
						if(isSmsEn.equals(1L))
						kv.put("MAIL_CONTENT",request.getParameter("SMS_CONTENT"));
						kv.put("ENABLED",isSmsEn);
						det.put(5L, kv);
						
						// Lists the two entries of det that setPolNotVals should apply, as strings
						// "4" and "5".
						String []notIds=new String[]{Long.toString(4L),Long.toString(5L)};
						det.put("NOTIFICATION_IDS",notIds);
						
						APCUtil.setPolNotVals(policyId,det);
						String statusMessage=MessageFormat.format(rb.getString("adssp.config.selfservice.identity_ver.status.success_update"),policyName);
		   				request.setAttribute("statusMessage", qaMessage.isEmpty() ? statusMessage : qaMessage);
						request.setAttribute("messageType", qaMessage.isEmpty() ? "success" : "error");
								  	
					
						}
		}
	}


	/**
	 * Chooses the policy shown on the page and publishes its settings; the first failure stops the
	 * rest, but attributes already set stay on the request.
	 */
	private static void setParams(HttpServletRequest request){
		try{
		HttpSession session=request.getSession();
		DynaValidatorForm bean=(DynaValidatorForm)session.getAttribute("PolicyConfigBean");
	
	
		Properties policies=PolicyHandler.getPoliciesWithEnrollPermission();
		
		Long defPolicyId=0L;
		if(request.getParameter("policyId")==null){		
		Long defDomainPolicyId=PolicyHandler.getDefaultDomainID();
		
	
		// Without an explicit policy, the default domain policy is preferred if it has enroll
		// permission, else the first key the Hashtable enumerates (not a sorted order), else the
		// default domain id even though it lacks permission. Example: policies {7, 9} and default
		// 3 give whichever of 7 or 9 enumerates first.
		defPolicyId=!policies.isEmpty() ?policies.containsKey(defDomainPolicyId)?defDomainPolicyId:(Long)policies.keys().nextElement():defDomainPolicyId;
		}else{
		defPolicyId=Long.parseLong(request.getParameter("policyId"));
		}
		Hashtable hash=PolicyHandler.getQASettings(defPolicyId);		
		request.setAttribute("policies",policies);
		request.setAttribute("policyProps",hash);
		request.setAttribute("policyId", defPolicyId);

		JSONObject json=APCModuleHandler.getModuleFlagValues(defPolicyId, "ID_VERIFICATIONS");
		
		request.setAttribute("idVerifications", json);
		ArrayList questions=PolicyHandler.getQuestionDetails(defPolicyId);
		request.setAttribute("duoTfaProps",TFAHandler.getTFAProps(false,defPolicyId,"DuoWebAuthenticator"));
		request.setAttribute("radiusTfaProps",TFAHandler.getTFAProps(false,defPolicyId,"RADIUSAuthenticator"));
		

		// The attribute is set only when sdconf.rec is missing from server.home/bin, and its value
		// is the message key to show.
		if(!new File(System.getProperty("server.home") + File.separator + "bin" + File.separator + "sdconf.rec").exists()){
			String configStatus="adssp_login_tfa_rsa_not_configured_copy_config_file";
				request.setAttribute("isSDconfpresent",configStatus);
		}
		// Runs last, so a missing PolicyConfigBean in the session throws only after all request
		// attributes are set.
		bean.set("QUESTIONS", questions);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the advanced settings of one policy as JSON under ADVANCE_PROP straight to the
	 * response instead of forwarding to a page; any failure before setJSONElement leaves the
	 * response body empty.
	 */
	public ActionForward getAdvancedIDV(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
	{
		String forwardPage="advanced";
		try{
			String[] fieldsName=new String[]{"field"};
			Long policyId=Long.parseLong(request.getParameter("policyId"));
			Hashtable hash=PolicyHandler.getDefaultDomainPolicy(policyId);
			Row policyConfig=(Row)hash.get("policyConfig");
			String domain=(String)policyConfig.get("DOMAIN_NAME");
			JSONObject json=new JSONObject();
			JSONObject json1=APCModuleHandler.getModuleFlagValues(policyId, "VERIFICATION_CODE");
			JSONObject json2=APCModuleHandler.getModuleFlagValues(policyId, "ENROLLMENT");
			
			json.put("VERIFICATION_CODE", json1);
			json.put("ENROLLMENT", json2);
			
			ArrayList colNames = new ArrayList(
					Arrays.asList(new String[] {
							"MOBILE_FORMAT"}));
			
			// MOBILE_FORMAT comes from the SSPSecurity values of the policy and may be null when
			// none is stored.
			Hashtable colValues=APCUtil.getRequiredPCValues(policyId , colNames, "SSPSecurity"); 
			String mobileFormat=(String)colValues.get("MOBILE_FORMAT");
			
			json.put("QASettings",IdentityVerifyHandler.getQASettings(policyId));
			 json.put("MOBILE_FORMAT",mobileFormat);
			json.put("VERIFICATION_DETAILS",IdentityVerifyHandler.getIdentityDetails(policyId,request));
			 json.put("DOMAIN", domain);
			 
			 
			 JSONObject responseObj = new JSONObject();
			
			 
			 responseObj.put("ADVANCE_PROP", json);
			 
			 ClientUtil.setJSONElement(response,responseObj);
		}catch(Exception e){
			e.printStackTrace();
		}
		return mapping.findForward(null);		
	}
	
	/**
	 * Each step saves on its own, so an exception partway leaves the earlier steps saved and the
	 * later ones skipped.
	 */
	public ActionForward setAdvancedIDV(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
	{
		String forwardPage="page";
		try{
			HashMap kvM=new HashMap();
			ResourceBundleMgr.getInstance().getBundle(request);	
			if(request.getParameter("policyId") != null)
			{
				Long policyId = Long.parseLong(request.getParameter("policyId"));
				
				// The format is kept only when MOBILE_FORMAT_ENABLE is present and not "0"; blank
				// or whitespace text becomes null. Example: enable "1" with format "  " stores
				// null, as does enable "0" with any format.
				String mobileFormat=(request.getParameter("MOBILE_FORMAT_ENABLE")!=null && !request.getParameter("MOBILE_FORMAT_ENABLE").equals("0"))?request.getParameter("MOBILE_FORMAT"):null;
				mobileFormat=mobileFormat!=null?!mobileFormat.trim().equals("")?mobileFormat:null:null;
				
				kvM.put("MOBILE_FORMAT",mobileFormat);
				
				APCUtil.setRequestedPCValues(policyId , "SSPSecurity", kvM);
				
				APCModuleHandler.setModuleValues(request, "VERIFICATION_CODE");
				
				APCModuleHandler.setModuleValues(request, "ENROLLMENT");
				
				String verifyDet=request.getParameter("VERIFICATION_DETAILS");
				// A missing VERIFICATION_DETAILS parameter is passed on as an empty JSON object;
				// malformed JSON throws and skips setQASettings.
				JSONObject json=request.getParameter("VERIFICATION_DETAILS") == null ?new JSONObject():new JSONObject(verifyDet);
				IdentityVerifyHandler.setIdentityDetails(policyId,json);
				
				IdentityVerifyHandler.setQASettings(request);
			}	
			
			
		}catch(Exception ex){
			ex.printStackTrace();	
		}
		return mapping.findForward(forwardPage);
	}
	
}
