/*
 * Turns an incoming SAML authentication request into a SAML response for the "page" forward to
 * post back to the service provider. unspecified decodes the request and finds the provider from
 * its ProviderName or Issuer. It checks that SSO is enabled for that provider. It then takes the
 * user from the current domain-user credential, sends the login form back carrying the request, or
 * authenticates the posted j_username and j_password. Per-request values live in instance fields
 * that unspecified fills before it calls setSAMLResponse, which reads them, so that order must
 * hold within one call.
 */
package com.adventnet.sym.adsm.common.webclient.selfservice.iamapps.sso;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.selfservice.LinkAccountsHandler;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.common.webclient.api.authentication.APIAuthenticator;
import com.manageengine.ads.fw.iamapps.handler.sso.SSOSAMLHandler;

import java.util.Hashtable;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SSOSAMLAction extends DispatchAction
{

	  private static Logger out = Logger.getLogger("ADSLogger");
	  private String  userName  = null;
	  private String  password  = null;
	  private String  domainName = null;
	  private String  providerName = null;
	  private String  samlRequest = null;
	  private String  decodedSAMLRequest = null;
	  private String  relayState = null;
	  private Long loginId = null;
	  private Long policyId = null;


	  /**
	   * Returns true only for a non-null credential whose login id fails the ADSSP-user role
	   * check; a null credential gives false.
	   */
	  private boolean isDomainUser(Credential cred){
			if(cred == null) {
			    return false;
			}
			Long loginId = cred.getLoginId();
			boolean isSS = !ADMPRoleHandler.isADSSPUser(loginId); //Used ! to find whether its a domain user or not.
			return isSS; //Return false if the user is not a domain user
	  }
	  /**
	   * The fields hold one request's state, and Struts shares an action instance across requests,
	   * so the lock keeps concurrent requests from overwriting each other's values mid-flow. The
	   * outcome is errorPage for a missing SAMLRequest, a disabled module or policy, a missing
	   * domain or any exception; otherwise it is page.
	   */
	  public synchronized ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		  try {
			   //Getting SSO parameters from request    
			  	samlRequest = request.getParameter("SAMLRequest");
			    relayState = request.getParameter("RelayState");
			    
			    //checking whether the request is a sign out request
			    if(request.getAttribute("isSignOut") != null) {
			    	return mapping.findForward("page");
			    }
			    else if(samlRequest == null) {
					 return mapping.findForward("errorPage");
		      }
			    
             //Parse the SAML request to find the service provider
				decodedSAMLRequest = SSOSAMLHandler.decode(samlRequest);
				
				Document samlReqDoc = SSOSAMLHandler.getStringAsDocument(decodedSAMLRequest);
				Element element = samlReqDoc.getDocumentElement();
				providerName = element.getAttribute("ProviderName");
				// A DOM element with no ProviderName attribute returns an empty string, so the
				// text of the first saml:Issuer is used instead; with no Issuer, item(0) is null
				// and the resulting exception forwards to errorPage.
				if(providerName == null || providerName.equals("")) {
					providerName = element.getElementsByTagName("saml:Issuer").item(0).getTextContent();
				}
				// Substring tests map four known host names to short provider keys, and the first
				// match wins; any other value is passed to the enabled check unchanged.
				if(providerName.contains("zoho.com")) {
					providerName = "zoho";
				}
				else if(providerName.contains("zendesk.com")){
					providerName = "zendesk";
				}
				else if(providerName.contains("google.com")) {
					providerName = "google";
				}
				else if(providerName.contains("salesforce.com")) {
				  providerName = "salesforce";
				}
				
				if(!SSOSAMLHandler.isSSOModuleEnabled(providerName)) {
					 return mapping.findForward("errorPage");
				}
					
				//Login credentials posted back from the login page
				userName = request.getParameter("j_username");
      	  password = request.getParameter("j_password");
      	  domainName = request.getParameter("domainName");
      	  
  	      // A session that already holds a domain user's credential skips the password check and
  	      // uses the credential's name, domain and login id.
  	      Credential credential = AuthUtil.getUserCredential(); 
				if(isDomainUser(credential)) {

					userName = credential.getLoginName(); 
					domainName = credential.getDomainName();
			  	loginId = credential.getLoginId();    //loginId of the Domain User (if the logged in user is domain user)
			  	// On this path the policy comes from the session; on the password path below it is
			  	// read from a request attribute after authentication.
			  	policyId = (Long)request.getSession().getAttribute("POLICY_ID");
			  	if(!SSOSAMLHandler.isSSOModuleEnabledForPolicy(policyId,providerName)) {
					 return mapping.findForward("errorPage");
			  	}
					setSAMLResponse(request,response);
				}	
    	   else if(userName == null || password == null) {
    	  	  //All relevant SSO parameters are set to request attribute which will be again posted to this servlet
    	  	  //from the login page and it will be authenticated using j_username and j_password
    	  	  
    	  	  request.setAttribute("SAMLRequest", samlRequest);
    	  	  request.setAttribute("RelayState",relayState);
    	 	 }
    	 	 else {
                try {

					APIAuthenticator userAuth = new APIAuthenticator();
					userAuth.init(userName, password, domainName, request);
					userAuth.isSessionNeedToSet = false;
					// A false result without an exception sets nothing, and the request falls
					// through to page.
					if (userAuth.authenticate()) {
				  		policyId = (Long) request.getAttribute("POLICY_ID");
						 // UserUtil derives the user and domain from the entered name; if the
						 // domain is still empty the request goes to errorPage.
						 if(domainName == null || "".equals(domainName)) { //If the domain name is empty
							  Hashtable <String,String>userNameAndDomainName = UserUtil.getUserNameAndDomainName(userName, domainName);
							  userName = userNameAndDomainName.get("userName");
							  domainName = userNameAndDomainName.get("domainName");
							  if(domainName == null || "".equals(domainName)) {
									return mapping.findForward("errorPage");
							   }
						 }

					  if(!SSOSAMLHandler.isSSOModuleEnabledForPolicy(policyId,providerName)) {
						 return mapping.findForward("errorPage");
					  }
					  // The login id is looked up by user name and the DOMAIN_NAME value from the
					  // domain's details.
					  loginId = ADMPUserHandler.getLoginId(userName, DomainHandler.getDomainDetails(domainName).getString("DOMAIN_NAME"));
					  setSAMLResponse(request,response);
				  }
				} catch (LoginException le) {
				   //On Authentication Failure, set the error msg to request and forward to login page
				  request.setAttribute("SAMLRequest", samlRequest);
				  request.setAttribute("RelayState",relayState);
				  request.setAttribute("login_status",le.getMessage());
				}
			}
      }catch(Exception e) {
		      e.printStackTrace();
		      return mapping.findForward("errorPage");
    }
      return mapping.findForward("page");
  }
  
       //Create SAML Response and Set Required Parameter to request 	     
   	   private void setSAMLResponse(HttpServletRequest request,HttpServletResponse response) throws Exception{

			String emailId = LinkAccountsHandler.getMappedUserName(providerName, policyId, loginId, userName, domainName);
			
			JSONObject samlProps = SSOSAMLHandler.parseAuthnRequest(decodedSAMLRequest,request);		
			samlProps.put("EMAIL_ID",emailId);
			samlProps.put("ProviderName",providerName);
			// The issuer is built from the request's scheme, server name and local port, followed
			// by the fixed ssologin path.
			samlProps.put("SAML_RESPONSE_ISSUER",request.getScheme()+"://"+request.getServerName()+":"+request.getLocalPort()+"/iamapps/ssologin");
			
			JSONObject resultResponse=SSOSAMLHandler.getSAMLResponse(decodedSAMLRequest,samlProps);

			request.setAttribute("RELAY_STATE", relayState);
			request.setAttribute("SAML_RESPONSE", resultResponse.getString("SAML_RESPONSE"));
			request.setAttribute("SERVICE_URL", resultResponse.getString("SERVICE_URL"));
				
			// An Expires value in the past plus the no-cache headers keeps browsers and proxies
			// from reusing the page that carries the SAML response.
			response.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
			response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
			response.addHeader("Cache-Control", "post-check=0, pre-check=0");
			response.setHeader("Pragma", "no-cache");
	   		  
   }  
   

}
