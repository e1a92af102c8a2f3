/*
 * Struts dispatch actions for the password self-service API. verifyUser and passwordSelfService
 * first check the PasswordSelfService license and make sure a LoginBean form sits in the session
 * through initBean. They then delegate to VerifyUserImpl or PasswordSelfServiceImpl, and the
 * resulting JSON, or a high-severity error status when anything throws, is stored on the request
 * and forwarded to the success mapping. passwordSelfService also answers client-software and
 * sync-agent requests by writing plain text straight to the response. selfServiceApproval builds
 * the parameters for a secure reset or unlock link, and verifiedUserSelfService verifies the
 * session's user and then forwards internally to the password self-service API.
 */
package com.adventnet.sym.adsm.common.webclient.api.passwordselfservice;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.configuration.PPEHandler;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;
import com.adventnet.sym.adsm.common.webclient.accounts.SendSecureLink;
import com.adventnet.sym.adsm.common.webclient.accounts.implementation.PasswordSelfServiceImpl;
import com.adventnet.sym.adsm.common.webclient.accounts.implementation.VerifyUserImpl;
import com.adventnet.sym.adsm.common.webclient.api.ADSSPAPIUtil;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionFormClass;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.config.FormBeanConfig;
import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONObject;

import org.apache.commons.codec.binary.Base64;

/**
 * Action class to implement Password Self Service API
 * 
 * 
 */
public class PSSAction extends DispatchAction
{
	private static Logger logger = Logger.getLogger(PSSAction.class.getName());

	/**
	 * Verify the user
	 * 
	 * @DESC Verifies the user through VerifyUserImpl for the operation
	 *       given in the PSS_OPERATION parameter.
	 */

	public static ActionForward verifyUser(ActionMapping mapping,
	    ActionForm form, HttpServletRequest request,
	    HttpServletResponse response)
	    throws Exception
	{
		JSONObject responseObj = new JSONObject();
		String moduleName ="PasswordSelfService";
		try
		{
			// An unlicensed module stops here: the license error is set on the request and no
			// response object is stored.
			if(!LicenseManager.getInstance().isModuleLicensed(moduleName))
			{
				ADSSPAPIUtil.setLicenseError(request);
				return mapping.findForward("success"); 
			}
			String operation = request.getParameter("PSS_OPERATION");
			// The LoginBean must exist in the session before VerifyUserImpl runs; initBean creates
			// it only once per session.
			initBean(mapping, request);
			VerifyUserImpl vuIpml = new VerifyUserImpl();
			// PSS_OPERATION is passed through as read, so a missing parameter reaches
			// VerifyUserImpl as null.
			responseObj = vuIpml.excute(request, operation);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// On any failure the response carries a STATUS array built from the
			// adssp_api_exception key at high severity.
			responseObj.put("STATUS", ADSSPAPIUtil.getStatusArray(
			        ADSSPAPIUtil.getStatusObject("adssp_api_exception",
			            "SEVERITY_HIGH", "TYPE", "ACTIVE DIRECOTRY")));
		}
		// Stored on the request for the view behind the success forward to render.
		ADSSPAPIUtil.setResponseObjet(request, responseObj);
		return mapping.findForward("success");
	}

	/**
	 * Password Self Service
	 * 
	 * @DESC Serves dictionary files and the password policy to the client software
	 *       and the password sync agent; other requests go to PasswordSelfServiceImpl.
	 */
	public static ActionForward passwordSelfService(ActionMapping mapping,
	    ActionForm form, HttpServletRequest request,
	    HttpServletResponse response)
	    throws Exception
	{
		String moduleName ="PasswordSelfService";
		JSONObject responseObj = new JSONObject();
		try
		{
			if(!LicenseManager.getInstance().isModuleLicensed(moduleName))
			{
				ADSSPAPIUtil.setLicenseError(request);
				return mapping.findForward("success"); 
			}
			initBean(mapping, request);
			// Captcha is excluded and MOBILE_API_ACCESS is set before branching, so both apply to
			// whichever branch handles the request.
			PSSUtil.excludeCaptcha(request);
			request.setAttribute("MOBILE_API_ACCESS", true);
			PasswordSelfServiceImpl PSSImpl = new PasswordSelfServiceImpl();
			String userAgent = request.getHeader("User-Agent");
			// Three routes: a dict parameter returns dictionary files, the client-software or
			// sync-agent User-Agent returns policy text, and every other request goes to
			// PasswordSelfServiceImpl.
			if(request.getParameter("dict") != null)
			{
				logger.log(Level.INFO, userAgent+" is requesting for dictionary");
				PrintWriter out1 = response.getWriter();
				String domainName = request.getParameter("domainName");
				String dictNeeded = request.getParameter("dictNeeded");
				// A Base64 '+' sent unencoded in a query string arrives as a space after form
				// decoding, so it is restored before decoding; a missing domainName or dictNeeded
				// throws NullPointerException and falls to the catch.
				domainName = domainName.replaceAll(" ", "+");
				dictNeeded = dictNeeded.replaceAll(" ", "+");
				byte[] decodedDomain =
				    Base64.decodeBase64(domainName);
				String decodedDomainStr = new String(decodedDomain);
				byte[] decodedDictNeeded =
				    Base64.decodeBase64(dictNeeded);
				String decodedDictNeededStr = new String(decodedDictNeeded);
				out1.println(PPEHandler.getDictFilesForSyncAgent(
				    decodedDomainStr, decodedDictNeededStr));
				// The plain-text branches write directly to the response and skip the JSON success
				// view.
				return mapping.findForward(null);
			}
			else if("ADSSPClientSoftware".equalsIgnoreCase(userAgent) ||
			    "PwdSyncAgent".equalsIgnoreCase(userAgent))
			{
				logger.log(Level.INFO, userAgent+" is requesting for password policy");
				String requestFrom = "GinaOrAgent";
				String domainName =
				    request.getParameter("domain");
				String loginName = request.getParameter("loginName");
				domainName = domainName.replaceAll(" ", "+");
				loginName = loginName.replaceAll(" ", "+");
				byte[] decodedDomain =  Base64.decodeBase64(domainName);
				String decodedDomainStr = new String(decodedDomain);
				byte[] decodedName = Base64.decodeBase64(loginName);
				String decodedNameStr = new String(decodedName);
				logger.log(Level.INFO, domainName+" "+decodedDomainStr);
				logger.log(Level.INFO, loginName+" "+decodedNameStr);
				// A login name carrying its own domain, marked by '@' or '\\', is split by
				// UserUtil, and its domain part replaces the domain parameter.
				if(decodedNameStr.contains("@")
						|| decodedNameStr.contains("\\"))
				{
					Hashtable h= UserUtil.getUserNameAndDomainName(decodedNameStr, decodedDomainStr);
					decodedNameStr = (String)h.get("userName");
					decodedDomainStr =(String)h.get("domainName");
				}
				JSONObject domainDetails = DomainHandler.getDomainDetails(decodedDomainStr);
				// An unknown domain leaves domain empty, and the server status check below then
				// decides whether to go on.
				String domain = domainDetails.has("DOMAIN_NAME")? domainDetails.getString("DOMAIN_NAME") : "";
				PrintWriter out = response.getWriter();
				// Replies with the literal text dc_not_available when the check fails.
				if(!ADHandler.CheckServerStatus(domain, 1L))
				{
					out.println("dc_not_available");
					return mapping.findForward(null);
				}
				String objectGUID= UserUtil.getReqUserAttribute(decodedNameStr, domain, "OBJECT_GUID");
				// Restricted users get the text 0 instead of a policy.
				if(PolicyHandler.isUserRestricted(objectGUID))
				{
					out.println("0");
					return mapping.findForward(null);
				}
				Hashtable h= PolicyHandler.checkPermission(domain, decodedNameStr);
				Long policyId = (Long)h.get("policyId");
				logger.log(Level.INFO, String.valueOf(policyId));
				// The sync agent receives the policy text alone; the client software also gets the
				// policy's GINA custom text in front of it.
				if(userAgent.equalsIgnoreCase("PwdSyncAgent"))
				{
					out.println(PPEHandler.getPwdPolicyForAgent(policyId));
				}
				else
				{
					Hashtable customText = PPEHandler.getPwdPolCustomText(
					    policyId, "GINA");
					// Each custom text entry becomes key=value|| in Hashtable iteration order; for
					// example, entries A=x and B=y give A=x||B=y|| (or B first), followed directly
					// by the policy text.
					StringBuilder sb = new StringBuilder();
					Set<String> keys = customText.keySet();
					for(String key : keys)
					{
						sb.append(key);
						sb.append("=");
						sb.append(customText.get(key));
						sb.append("||");
					}
					// A null policy for the client software yields 0, and the custom text is
					// dropped.
					if(PPEHandler.getPwdPolicyForAgent(policyId)!=null)
					{
						out.println(sb.toString() + PPEHandler.getPwdPolicyForAgent(
					    policyId));						
					}
					else
					{
						out.println("0");
					}
					
				}
				return mapping.findForward(null);
			}
			else
			{
				responseObj = PSSImpl.excute(request);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			responseObj.put("STATUS", ADSSPAPIUtil.getStatusArray(
			        ADSSPAPIUtil.getStatusObject("adssp_api_exception",
			            "SEVERITY_HIGH", "TYPE", "ACTIVE DIRECOTRY")));
		}
		ADSSPAPIUtil.setResponseObjet(request, responseObj);
		return mapping.findForward("success");
	}

	/**
	 * selfServiceApproval
	 * 
	 * @DESC Sends a secure link to the user for resetting the password
	 *       or unlocking the account.
	 */
	public static ActionForward selfServiceApproval(ActionMapping mapping,
	    ActionForm form, HttpServletRequest request,
	    HttpServletResponse response)
	    throws Exception
	{
		JSONObject params = new JSONObject();
		String operation = request.getParameter("ACTION_TO_PERFORM");
		// The DOMAIN_NAME parameter is resolved through DomainHandler and the resolved name goes
		// into params; if the details lack DOMAIN_NAME, getString throws JSONException.
		JSONObject domainDetails = DomainHandler.getDomainDetails(request.getParameter("DOMAIN_NAME"));
		String userDN = request.getParameter("USER_DN");
		params.put("DOMAIN_NAME", domainDetails.getString("DOMAIN_NAME"));
		params.put("USERNAME",  request.getParameter("USERNAME"));
		params.put("OPERATION", operation);
		params.put("OBJECT_SID", request.getParameter("OBJECT_SID"));
		params.put("OBJECT_GUID", request.getParameter("OBJECT_GUID"));
		// A missing, empty or literal "null" USER_DN is looked up in the directory from the raw
		// DOMAIN_NAME and USERNAME parameters.
		if(userDN==null || userDN.isEmpty() || userDN.equals("null"))
		{
			userDN =  UserUtil.getUserDNFrmAD(request.getParameter("DOMAIN_NAME"),  request.getParameter("USERNAME"));
		}
		params.put("USER_DN",userDN );
		// The workflow flag is always set off, as the string "false".
		params.put("IS_WF_ENABLED","false");
		
		ArrayList forwardList = new ArrayList();
		// Only "reset", in any letter case, selects ResetPassword, and every other value selects
		// UnlockAccount; a null ACTION_TO_PERFORM throws NullPointerException.
		if (operation.equalsIgnoreCase("reset")) 
		{
			forwardList.add("ResetPassword");
		}
		else
		{
			forwardList.add("UnlockAccount");
		}
		
		// Result always closes the forward list; for example, a reset gives [ResetPassword,
		// Result].
		forwardList.add("Result");
		params.put("FORWARDLIST", forwardList);
		
		// The secure-link outcome is stored as RESPONSE; this method catches nothing, so
		// exceptions propagate to the framework.
		request.setAttribute("RESPONSE", SendSecureLink.sendSecureLink(params));
		return mapping.findForward("success");
	}

	/**
	 * verifiedUserSelfService
	 * 
	 * @DESC Verifies the logged-in user for reset and forwards the request
	 *       to the password self service API.
	 */
	public static ActionForward verifiedUserSelfService(ActionMapping mapping,
	    ActionForm form, HttpServletRequest request,
	    HttpServletResponse response)
	    throws Exception
	{
		HttpSession session = request.getSession();
		// The login ID is read through string concatenation, so an absent attribute becomes "null"
		// and Long.valueOf throws NumberFormatException.
		Long loginId = Long.valueOf(session.getAttribute("ADMP_SESSION_LOGIN_ID")+"");
		initBean(mapping, request);
		JSONObject userAccountDetails = new JSONObject();
		userAccountDetails = UserUtil.getUserDetailsFromLoginId(loginId,
		    new String[] {"DOMAINNAME", "NAME"}, userAccountDetails);
		String domainName = userAccountDetails.getString("DOMAINNAME");
		String name = userAccountDetails.getString("NAME");
		VerifyUserImpl userImpl = new VerifyUserImpl();
		// Verification runs for the reset operation before forwarding, and its returned JSON is
		// not kept.
		userImpl.excute(request, "reset");
		// Name and domain are URL-encoded in UTF-8 so that spaces and reserved characters survive
		// in the forwarded query string.
		String apiToCall = "PasswordSelfServiceAPI?operation=passwordSelfService&PRODUCT_NAME=ADSSP&userName="+URLEncoder.encode(name, "UTF-8")+"&domainName="+URLEncoder.encode(domainName, "UTF-8");
		RequestDispatcher disp = request.getRequestDispatcher(apiToCall);
		disp.forward(request, response);
		// Returns null because the forward has already produced the response.
		return null;
	}

	/**
	 * Puts a new LoginBean form into the session if it has none.
	 */
	private static void initBean(ActionMapping mapping,
	    HttpServletRequest request)
	    throws Exception
	{
		try
		{
			HttpSession session = request.getSession();
			// The bean is built once per session from the LoginBean form-bean config and reused
			// afterwards.
			if(session.getAttribute("LoginBean") == null)
			{
				FormBeanConfig formBean =
				    mapping.getModuleConfig().findFormBeanConfig("LoginBean");
				DynaValidatorForm bean =
				    (DynaValidatorForm)DynaActionFormClass.createDynaActionFormClass(
				        formBean).newInstance();
				session.setAttribute("LoginBean", bean);
			}
		}
		catch(Exception e)
		{
			// Errors are printed and swallowed, so callers continue even when no bean could be
			// created.
			e.printStackTrace();
		}
	}
}
