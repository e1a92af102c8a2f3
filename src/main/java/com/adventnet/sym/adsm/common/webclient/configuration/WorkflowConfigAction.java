/*
 * Shows and saves the help-desk workflow provider settings and edits the AD question settings
 * through Struts dispatch methods. The page handlers put the provider actions, the stored workflow
 * configuration and the mail server into request attributes and forward to "Page". update parses a
 * provider JSON parameter and clears the configurations of policies whose domain the provider does
 * not report. It then saves the result and sets a success, warning or error status, consulting
 * checkPolicyPermissions and, on failure, errorHandler. updateConfiguration answers AD question
 * edits with plain text instead of a page.
 */
package com.adventnet.sym.adsm.common.webclient.configuration;

import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.configuration.ADQuestionsHandler;
import com.adventnet.sym.adsm.common.server.configuration.WorkflowConfigHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.mailalias.GSConfigHandler;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.adventnet.sym.adsm.common.server.workflow.interfaces.WFProvider;
import com.adventnet.sym.adsm.common.webclient.api.ADSSPAPIErrorHandler;
import com.adventnet.sym.adsm.common.webclient.util.HtmlUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowConfigAction extends DispatchAction{
	/**
	 * Runs when no dispatch method is named; a failure while loading is only printed, and the page
	 * is still forwarded with whatever attributes were set before it.
	 */
	public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try{
		Logger logger = Logger.getLogger("ADSLogger");
		JSONObject pro=WorkflowConfigHandler.getAllProviderActions();
		JSONObject config=WorkflowConfigHandler.getWorkflowConfiguration();
		request.setAttribute("workflowProviders",pro);
		request.setAttribute("workflowConfigs",config);
		request.setAttribute("MAIL_SERVER",ServerUtil.getMailServerSettings().getProperty("MAIL_SERVER"));
		logger.log(Level.INFO,"Getting the workflow settings from table: "+pro);
		}catch(Exception e){e.printStackTrace();}
		return mapping.findForward("Page");
	}
	public ActionForward viewConfiguration(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception		
	{
		String forward=null;
		// Loads the reset and unlock configuration details for the AD questions page.
		request.setAttribute("WF_RESET_UNLOCK_DETAILS",WorkflowConfigHandler.getResetUnlockConfigurationDetails());
		forward="showADQuestions";
		return mapping.findForward(forward);
	}
	public ActionForward updateConfiguration(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception	{
		// The type parameter picks the AD question operation; an unrecognised type changes nothing
		// yet still answers "success", and a missing type throws inside the try and lands in the
		// catch branch.
		String type = request.getParameter("type");
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		Logger logger = Logger.getLogger("ADSLogger");
		try
		{
			if(type.equalsIgnoreCase("add_update"))
			{
				ADQuestionsHandler.updateADQuestion(request.getParameter("QID"), request.getParameter("QTEXT"), request.getParameter("ATTRIB_LDAP_NAME"));
			}
			else if(type.equalsIgnoreCase("delete"))
			{
				ADQuestionsHandler.deleteADQuestion(request.getParameter("QID"));
			}
			else if(type.equalsIgnoreCase("select"))
			{
				ADQuestionsHandler.selectADQuestion(request.getParameter("QID"), request.getParameter("QSELECT"));
			}
			else if(type.equalsIgnoreCase("attribute"))
			{
				ADQuestionsHandler.changeAttribute(request.getParameter("QID"), request.getParameter("ATTRIB_LDAP_NAME"));
			}
			response.getWriter().write("success");
		}catch (Exception e)
		{
			logger.log(Level.INFO,"Exception occured : "+e.getMessage());
			// The exception message is used as a resource key; String.valueOf turns a null message
			// into the text "null" so getString still gets a key.
			response.getWriter().write(rb.getString(String.valueOf(e.getMessage())));		//No I18N
		}
		// The reply was already written to the response, so no forward name is given.
		return mapping.findForward(null);
	}
	public ActionForward update(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		// Loaded before the try so the provider list can still be put on the request after a
		// failure.
		JSONObject pro=WorkflowConfigHandler.getAllProviderActions();
		// Declared outside the try so the catch block can clear the configurations of the provider
		// that was being processed.
		String providerId = null;
		JSONObject providerObject = new JSONObject();
		try
		{
			String provObject=request.getParameter("PROVIDER_OBJECT");
			// The parameter arrives HTML-escaped and must be unescaped before it parses as JSON.
			provObject=HtmlUtil.htmlUnescape(provObject);
			providerObject = new JSONObject(provObject);
			// Each key is a provider id whose value holds a "policies" array of objects with
			// "policyId" and "configurations".
			Iterator it = providerObject.keys();
			while(it.hasNext())
			{
				providerId = (String)it.next();
				JSONObject obj = providerObject.getJSONObject(providerId);
				JSONArray providerArray = obj.getJSONArray("policies");
				JSONObject providerObj = pro.getJSONObject(providerId);
				String providerClass = providerObj.getString("providerClass");
				// The provider class named in the stored provider actions is created through its
				// no-argument constructor and asked for the domains it has configured.
				WFProvider workflowProvider = (WFProvider) Class.forName(providerClass).newInstance();
				Boolean check=true;
				// presentCount counts policies whose domain the provider lacks, and totalCount
				// counts policies that have at least one configuration.
				int presentCount=0,totalCount=0;
				JSONArray exepArray=new JSONArray();
				for(int policyItem=0;policyItem<providerArray.length();policyItem++)
				{
					JSONObject policies = providerArray.getJSONObject(policyItem);
					Long policyId = policies.getLong("policyId");
					JSONArray configs = policies.getJSONArray("configurations");
					// Policies with no configurations are neither checked nor counted.
					if(configs.length()!=0)
					{
						JSONArray objectArray = workflowProvider.getConfiguredDomains();	//Getting configured domains from provider
						totalCount++;
						JSONObject domainNames=new JSONObject(APCUtil.getDomainName(policyId)); //Getting names of domain from policyId to compare with provider
						Boolean isPresent=false;
						for(int objItem=0;objItem<objectArray.length();objItem++)
						{
							// A policy's domain matches when either its DNS name or its flat name
							// equals a provider domain, ignoring case.
							if(objectArray.getString(objItem).equalsIgnoreCase(domainNames.getString("DOMAIN_DNS_NAME")) || (objectArray.getString(objItem).equalsIgnoreCase(domainNames.getString("DOMAIN_FLAT_NAME"))) )
							{
								isPresent=true;
							}
						}
							// With no match, the policy is saved with an empty configuration list,
							// and an entry holding its id and a localized message naming the
							// domain is added to the STATUS array.
							if(!isPresent)						//Excluding the domain which is not present in the provider and adding to an object to get details to show in user
							{
								presentCount++;	
								JSONObject policyObj = providerArray.getJSONObject(policyItem);
								policyObj.put("configurations",new JSONArray());
								providerArray.put(policyItem,policyObj);
								JSONObject exepResult=new JSONObject();
								check=false;
								exepResult.put("POLICY_ID",policyId);
								exepResult.put("EXCEPTION",MessageFormat.format(rb.getString("adssp.config.admin_tools.helpdesk.domain_not_found_txt"),domainNames.getString("DOMAIN_NAME"))); //No I18N
								exepArray.put(exepResult);
								request.setAttribute("STATUS", exepArray);
							}
					}
				}
				obj.put("policies", providerArray);
				providerObject.put(providerId, obj);
				// Saves the whole provider object once per provider, after all of that provider's
				// policies are processed.
				WorkflowConfigHandler.updateWorkflowConfiguration(providerObject);
				// The single & makes checkPolicyPermissions run even when check is false. With 3
				// configured policies and 1 missing domain, totalCount 3 and presentCount 1 give
				// wSTATUS; with all 3 missing, eSTATUS. With no configured policies and a failed
				// permission check, 0 equals 0 and eSTATUS is set.
				if(check & checkPolicyPermissions(request,providerObject))
				{
					request.setAttribute("sSTATUS", rb.getString("adssp.config.admin_tools.helpdesk.successfully_updated"));		//No I18N
				}
				else if(totalCount==presentCount)		//Domain not found in provider for the all assigned policy
				{
					request.setAttribute("eSTATUS", rb.getString("adssp.config.admin_tools.helpdesk.update_failed"));			//No I18N
				}
				else //Domain not found in provider for one or more assigned policy, or missing policy permissions
				{
					request.setAttribute("wSTATUS",rb.getString("adssp.config.admin_tools.helpdesk.partially_updated"));//No I18N
				}
			}
		}
		catch(Exception e)
		{
			try{
				// The exception message is read as JSON; when it is not JSON this throws, and the
				// inner catch passes the raw message to errorHandler instead.
				JSONObject errObj = new JSONObject(e.getMessage());
				String err = errObj.has("ERROR_CODE") ? errObj.getString("ERROR_CODE") : "adssp.config.admin_tools.helpdesk.update_failed";
				// Clears every configuration of the provider being processed and saves it.
				// Providers saved earlier in the loop keep their settings, and a null providerId
				// makes this throw into the inner catch.
				JSONObject obj = providerObject.getJSONObject(providerId);
	        	JSONArray providerArray = obj.getJSONArray("policies");
	        	for(int polItem =0;polItem < providerArray.length();polItem++)
	        	{
	        		JSONObject policyObj = providerArray.getJSONObject(polItem);
	        		Long policyId = (policyObj.getLong("policyId"));
	        		policyObj.put("configurations",new JSONArray());
	        		providerArray.put(polItem, policyObj);
	        	}
				obj.put("policies", providerArray);
				providerObject.put(providerId, obj);
				WorkflowConfigHandler.updateWorkflowConfiguration(providerObject);
				request.setAttribute("eSTATUS", rb.getString(errorHandler(err)));			//No I18N
			}catch(Exception ex){
				request.setAttribute("eSTATUS", rb.getString(errorHandler(e.getMessage())));			//No I18N
		}
			e.printStackTrace();	
		}
		// Reloaded after success or failure so the page shows what is actually stored.
		JSONObject config=WorkflowConfigHandler.getWorkflowConfiguration();
		request.setAttribute("workflowProviders",pro);
		request.setAttribute("workflowConfigs",config);
		request.setAttribute("MAIL_SERVER",ServerUtil.getMailServerSettings().getProperty("MAIL_SERVER"));
		return mapping.findForward("Page");		
	}
	
	/**
	 * Builds the list of permissions each policy grants, then returns false at the first
	 * configured action needing a permission its policy lacks. Any exception, such as a policy id
	 * missing from the policy properties, also gives false.
	 */
	private boolean checkPolicyPermissions(HttpServletRequest request,JSONObject configuration)
	{
		Logger logger = Logger.getLogger("ADSLogger");
		try{
			// Collects the domain names of mail group subscriptions whose STATUS is true.
			JSONObject gsDetails=GSConfigHandler.getSubscriptionsList();
			ArrayList<String>gsDomains=new ArrayList<String>();
			if(gsDetails!=null)
			{
				Iterator keys = gsDetails.keys();
				while(keys.hasNext())
				{
					JSONObject gDetail = gsDetails.getJSONObject((String)keys.next());
					if((Boolean)gDetail.get("STATUS"))
					{
						gsDomains.add(gDetail.getString("DOMAIN_NAME"));
					}
				}
			}
			ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject permissions = WorkflowConfigHandler.getAllRequestActionPermissions();
			Hashtable policyProperties=PolicyHandler.getPolicyProps();
			// These four lists run parallel to POLICY_IDS, so position index in each holds the
			// flag for the policy at that position.
			ArrayList resetPwd=(ArrayList)policyProperties.get("RESET_PWD_LIST");
			ArrayList unlockAcc=(ArrayList)policyProperties.get("UNLOCK_ACC_LIST");
			ArrayList selfUpdate=(ArrayList)policyProperties.get("SELF_UPDATE_LIST");
			ArrayList pwdChange=(ArrayList)policyProperties.get("CHANGE_PWD_LIST");
			Hashtable policyPermissions=new Hashtable();
			int index=0;
			for(Long pId:(List<Long>)policyProperties.get("POLICY_IDS"))
			{
				ArrayList<String> pList=new ArrayList<String>();
				if(resetPwd.get(index).equals("true"))
				{
					pList.add("RESET_PASSWORD");
				}
				if(unlockAcc.get(index).equals("true"))
				{
					pList.add("UNLOCK_ACCOUNT");
				}
				if(selfUpdate.get(index).equals("true"))
				{
					pList.add("SELF_UPDATE");
				}
				if(pwdChange.get(index).equals("true"))
				{
					pList.add("CHANGE_PASSWORD");
				}
				JSONObject domainDeatils=new JSONObject(APCUtil.getDomainName(pId));
				// A policy also gets MAIL_GROUP_SUBSCRIPTION when its domain has an active
				// subscription.
				if(gsDomains.contains(domainDeatils.getString("DOMAIN_NAME")))
				{
					pList.add("MAIL_GROUP_SUBSCRIPTION");
				}
				policyPermissions.put(pId,pList);
				index++;
			}
			Iterator it = configuration.keys();
			while(it.hasNext())
			{
				JSONObject providerObj = configuration.getJSONObject((String)it.next());
				JSONArray providerArray = providerObj.getJSONArray("policies");
				for(int policyItem=0;policyItem < providerArray.length();policyItem++)
				{
					JSONObject policies = providerArray.getJSONObject(policyItem);
					Long policyId=policies.getLong("policyId");
					ArrayList<String> pList=(ArrayList<String>)policyPermissions.get(policyId);
					JSONArray polConfiguration=policies.getJSONArray("configurations");
					for(int i=0;i<polConfiguration.length();i++)
					{
						// Each configured action maps to a comma-separated permission string; for
						// example "RESET_PASSWORD,UNLOCK_ACCOUNT" requires the policy to grant
						// both.
						String pArray=permissions.getString(polConfiguration.get(i).toString());
						for(String permission:pArray.split(",")){
							if(!pList.contains(permission))
							{
								return false;
							}
							
						}
					}
				}
			
		}
		}
		catch(Exception e){
				logger.log(Level.INFO,"Excpetion occured : "+e);
				return false;
			 }
		return true;
	}
	
	/**
	 * Returns a resource key for an error code. The domain-not-found and API-not-found REST
	 * messages map to help-desk keys, other known codes return their own STATUS_MESSAGE, and codes
	 * with no properties fall back to update_failed.
	 */
	private String errorHandler(String errorCode)
	{
		ADSSPAPIErrorHandler errorHandlerObj = new  ADSSPAPIErrorHandler();
		Properties errorProps = errorHandlerObj.getErrorProperties(errorCode);
		if(errorProps != null)
		{
			if("ads.restapi.error.domain_not_found".equals(errorProps.get("STATUS_MESSAGE")))       //No I18N
				return "adssp.config.admin_tools.helpdesk.domain_not_found";
			else if("ads.restapi.error.api_not_found".equals(errorProps.get("STATUS_MESSAGE")))      //No I18N
				return "adssp.config.admin_tools.helpdesk.api_not_found";
			else
			return errorProps.get("STATUS_MESSAGE").toString();
		}
		else
		{
			return "adssp.config.admin_tools.helpdesk.update_failed";
		}
	}

}
