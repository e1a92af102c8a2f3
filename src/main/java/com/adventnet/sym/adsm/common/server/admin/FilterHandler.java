/*
 * Decides whether a request path may be served, in two ways. isAuthorizedURL maps the path to an
 * action id and checks that the id is among the current user's role actions. isAuthorizedURLBL
 * allows a fixed set of login-page paths, and two of them also need flags from search profile 1.
 * The single shared instance also keeps one NTLM security service per domain, and replacing a
 * service destroys the old one.
 */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.TechnicianUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import jespa.http.HttpSecurityService;

import org.json.JSONObject;

public class FilterHandler {

    @SuppressWarnings("all")
    private static Logger logger = Logger.getLogger(FilterHandler.class.getName());
    /**
     * The only instance; the constructor is private, so callers go through getInstance.
     */
    private static FilterHandler handler = new FilterHandler();
    /**
     * Maps domain names to HttpSecurityService objects stored as JSON values. It is only read or
     * changed through getNTLMService and setNTLMService.
     */
    @SuppressWarnings("unchecked")
	private JSONObject domainVsService = new JSONObject();

    /**
     * Paths listed here as allowed by default; nothing in this class reads the array.
     */
    public static final String[] DEFAULT_ALLOW_URLS = {
        "/login.cc", "/showLogin.cc", "/adminLogin.cc","/errorPage.cc", "/AccountsSignOut.cc", "/404Error.cc","/UnAuthAction.cc", 
        "/OrgChartLink.cc", "/authorization.do", "/logout.do", "/home.do", "/inputDC.do", "/errorPage.do", "/404Error.do","/AgentStatusUpdate.cc",
        "/UserMustChangePwd.cc", "/umcpLogin.cc", "/GinaProfessionalPage.do","/GinaProfessionalPage.cc","/checkURL.do","/CheckEnrollment.cc",
        "/inputDC.do","/RestAPIResponse.do", "/LoadFrame.do", "/JumpToAction.do", "/PasswordSelfService.do", "/mPasswordSelfService.do",
        "/mSessionExpiry.do","/twofactor.cc","/mTwofactor.cc",
        };
    
    public static FilterHandler getInstance() {
        return handler;
    }

    private FilterHandler() {
    }

	public static boolean isAuthorizedURL(String path, HttpServletRequest servletReq) {
		// replace changes every ".cc" into ".do", so "/Reports.cc" is looked up as "/Reports.do",
		// matching how the action mapping is keyed.
		if(path.endsWith(".cc"))
		{
			 path = path.replace(".cc",".do");
		}
		// The URL-to-action map is loaded on the first call, using that request, and is then
		// reused for every later request.
		if(uRLVsActionIds == null) {
			uRLVsActionIds = TechnicianUtil.getURLVsActionIds(servletReq);
		}
 		ArrayList roleActionsList = ADMPUserHandler.getRoleActions(servletReq);
	    Long actionId = null;
		String getActionIdOfPath = uRLVsActionIds.getProperty(path);
		if (getActionIdOfPath != null) {
			actionId = Long.valueOf(getActionIdOfPath);
			if(roleActionsList.contains(actionId))
			{
				return true;	
			}
			logger.log(Level.INFO,"Not Authorized URL :: {0}",path);
			return false;
		} 
        // A path with no mapped action id is not role-restricted, so it is allowed.
        return true;
    }
	
	/**
	 * Reads the employee-search and org-chart flags of one search profile. On failure it returns
	 * whatever was put before the error, possibly an empty table. Hashtable rejects null values,
	 * so a null column also ends filling there.
	 */
	public static Hashtable getESAndOCProps(Long spId)
	{
		Hashtable ESAndOCProps = new Hashtable();
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMSearchProfile", "SEARCH_PROFILE_ID"), spId, 0);
			DataObject dataObj = (DataObject) CommonUtil.getCachedPersistence().get("ADSMSearchProfile", crit);
			Row row = dataObj.getFirstRow("ADSMSearchProfile");
			ESAndOCProps.put("IS_ENABLED", row.get("IS_ENABLED"));
			ESAndOCProps.put("SHOW_ON_LOGIN_PAGE", row.get("SHOW_ON_LOGIN_PAGE"));
			ESAndOCProps.put("ENABLE_OU_CHART", row.get("ENABLE_OU_CHART"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ESAndOCProps;
	}
	
	//Checks the organization chart and employee search URLs that may be shown on the login page
	public static boolean isAuthorizedURLBL(String path) {
		// Profile 1 is the one consulted. A feature path passes only when its own flag and
		// SHOW_ON_LOGIN_PAGE are both "1"; any other path is refused.
		boolean isAuthorized = false;
		Hashtable searchProfile = getESAndOCProps(1L);
		String showOnLoginPage = (String) searchProfile.get("SHOW_ON_LOGIN_PAGE");

		if (path.equals("/OrganizationChart.cc")) {
			String isOCEnabled = (String) searchProfile.get("ENABLE_OU_CHART");
			if (isOCEnabled.equals("1") && showOnLoginPage.equals("1")) {
				isAuthorized = true;
			}
		} else if (path.equals("/EmployeeSearch.cc")) {
			String isESEnabled = (String) searchProfile.get("IS_ENABLED");
			if (isESEnabled.equals("1") && showOnLoginPage.equals("1")) {
				isAuthorized = true;
			}
		} else if (path.equals("/LanguageList.cc") || path.equals("/SSOSAMLAuthenticator.cc")) {
			isAuthorized = true;
		}
		return isAuthorized;
	}
	
	/**
	 * Cache shared across all requests and filled by isAuthorizedURL; no code here ever clears or
	 * reloads it.
	 */
	private static Properties uRLVsActionIds = null;


	@SuppressWarnings("unchecked")
	public HttpSecurityService getNTLMService(String domain)
	{
		// Returns null when no service is registered for the domain.
		HttpSecurityService service = null;
		try {
			if(domainVsService.has(domain)) {
				service = (HttpSecurityService)domainVsService.get(domain);	
			}
		} catch (Exception e) {
				e.printStackTrace();
		}
		return service;
	}

	@SuppressWarnings("unchecked")
	public void setNTLMService(String domain,HttpSecurityService service)
	{
		try {
			// An existing service is destroyed before it is dropped. A failure while destroying is
			// only logged, and the entry is still removed.
			if(domainVsService.has(domain))	{
				try {
					((HttpSecurityService)domainVsService.get(domain)).destroy();
				} catch(Exception e) {
					logger.log(Level.INFO,"Exception in destroying jespa service : "+e.getMessage());
				}

				domainVsService.remove(domain);
			}
			// Passing null just clears the domain's entry.
			if(service != null) {
				domainVsService.put(domain,service);	
			}
		} catch (Exception e)	{
			e.printStackTrace();
		}		
	}
}
