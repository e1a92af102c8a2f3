/*
 * Struts dispatch action for the license API. Each action reads request parameters, calls
 * LicenseManager, LicenseUtil or the user handlers, stores the outcome as the request attribute
 * RESPONSE and forwards to the result mapping. unspecified upgrades the license and can store a
 * parent-app license. getLicenseDetails returns license data with localized component labels, and
 * isUserLicensed checks a domain user and may add it. Each action reports an exception's message
 * as RESPONSE instead of throwing. The static handleParentAppLicense stores and applies a
 * parent-app license taken from a license file.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADSSPException;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADAuthHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.manageengine.ads.fw.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.i18n.I18N;
import com.manageengine.ads.fw.i18n.I18NUtil;
import com.manageengine.ads.fw.license.LicenseManager;
import com.manageengine.ads.fw.license.LicenseXMLParser;
import com.manageengine.ads.fw.util.CommonUtil;

import java.io.File;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseMgr extends DispatchAction 
{
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Drives getLicenseDetails: each top-level key names a group in COMPONENT_DETAILS, and each
	 * entry maps a KEY in that group to the resource-bundle key of its label.
	 */
	private static final String DISPLAY_TEXT = "{DomainUsers:[{KEY:NumberOfUsers,DISPLAY_VALUE:adssp.tab.license.ads_text.no_of_domain_users}]}";
	private static final String SUCCESS = "Success";
	private static final String FAILED = "Failed";
	/**
	 * Upgrade the current license using this method
	 * <br>
	 * <br>
	 * <b>Parameters:</b><br>
	 * <b>license :</b> License file's content,<br>
	 * <br><b>Response :</b><br>
	 * Success/Error message will be sent in response object 
	 * **/
	public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		try
		{
			String licenseContent = (String)request.getParameter("license");
			String parentAppLicense = (String)request.getParameter("parentAppLicense");
			LicenseManager licenseManager = new LicenseManager("ManageEngine ADSelfService Plus", licenseContent);
			String upgradeStatus = LicenseUtil.upgradeLicense(request, licenseManager.getLicenseFileLocation());
			// Only the resource key for a finished upgrade becomes Success; any other status
			// string is returned unchanged.
			if(upgradeStatus.equals("adssp.tabcomponents.license.upgraded"))
			{
				upgradeStatus = SUCCESS; 
			}
			// The parent-app license is stored only after the upgrade call returned, so an upgrade
			// exception skips it; a null or empty parameter stores nothing.
			if(parentAppLicense != null && !"".equals(parentAppLicense))
			{
				LicenseManager.storeParentAppLicense(parentAppLicense);
			}
			request.setAttribute("RESPONSE", upgradeStatus);
		}
		catch(Exception e)
		{
			request.setAttribute("RESPONSE", e.getMessage());
		}
		return mapping.findForward("result");
	}
	
	/**
	 * Get the license details using this method
	 * <br>
	 * <br>
	 * <b>Parameters:</b><br>
	 * <b>No parameter</b><br>
	 * <br><b>Response :</b><br>
	 * Success/Error message will be sent in response object 
	 * <br>
	 * <table border=1 cellpadding=1 cellspacing=1 style="border-collapse: collapse;">
	 * 	<tr><td><b>PRODUCT NAME</b></td><td>Product Name</td></tr>
	 *	<tr><td><b>LICENSE TYPE</b></td><td>License Type</td></tr>
	 *	<tr><td><b>LICENSE TYPE CODE</b></td><td>License Type Code</td></tr>
	 *	<tr><td><b>ISSUED TO</b></td><td>Issued To</td></tr>
	 *	<tr><td><b>COMPONENT_DETAILS</b></td>
	 *		<td>
	 *			<table border=1 cellpadding=1 cellspacing=1 style="border-collapse: collapse;">
	 *				<tr><td><b>Domain Users</b></td><td>Number of Domain Users</td></tr>
	 *			</table>
	 *		</td>
	 *	</tr>
	 *	<tr><td><b>ENT</b></td><td>true/false</td></tr>
	 *	<tr><td><b>DIST</b></td><td>true/false</td></tr>
	 *	<tr><td><b>DCVALIED</b></td><td>Days for license expiration</td></tr>
	 * </table> 
	 */
	public ActionForward getLicenseDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			// An explicit locale parameter wins over the request's locale, and the chosen locale
			// selects the bundle used for the labels.
			String localeString = request.getParameter("locale");
			Locale locale = null;
			if(localeString != null)
			{
				locale = I18NUtil.getLocale(localeString);
			}
			else
			{
				locale = I18NUtil.getLocale(request);
			}
			ADSResourceBundle rb = (ADSResourceBundle)I18N.getInstance().getBundle("adssp/ApplicationResources", locale);
			LicenseManager licenseManager = new LicenseManager();
			JSONObject licenseDetails = licenseManager.getLicenseDetails();
			JSONObject components = new JSONObject(DISPLAY_TEXT);
			JSONObject componentDetails = new JSONObject();
			String key = null;
			// Rebuilds COMPONENT_DETAILS with localized labels. Example: for group DomainUsers,
			// the license's COMPONENT_DETAILS.DomainUsers string is parsed as JSON, its
			// NumberOfUsers value is read, and it is stored under the bundle text for the
			// DISPLAY_VALUE key.
			for ( Iterator<String> iter= components.keys(); iter.hasNext();) 
			{
			    key = iter.next();
			    JSONArray propList = components.getJSONArray(key);
				for(int i=0;i<propList.length();i++)
				{
					JSONObject prop = (JSONObject) propList.get(i);
					// Each group value is a JSON string, so it is parsed for every entry; a
					// missing group, key or resource throws and the catch reports its message.
					componentDetails.put(rb.getString(prop.getString("DISPLAY_VALUE")), new JSONObject(licenseDetails.getJSONObject("COMPONENT_DETAILS").getString(key)).get(prop.getString("KEY")));					
				}
			}
			licenseDetails.put("COMPONENT_DETAILS", componentDetails);
			request.setAttribute("RESPONSE", licenseDetails.toString());
		}
		catch(Exception e)
		{
			request.setAttribute("RESPONSE", e.getMessage());
		}
		return mapping.findForward("result");
	}

	/**
	 * Checks whether the given domain user is licensed, adding the user to the
	 * licensed users when the product license still allows it.
	 * <br>
	 * <br>
	 * <b>Parameters:</b><br>
	 * <b>USER_NAME :</b> Login name of the user,<br>
	 * <b>DOMAIN_NAME :</b> Domain of the user<br>
	 */
	public ActionForward isUserLicensed(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			String serviceName = "System";
			boolean isProductPurchased = false;
			JSONObject result = new JSONObject();
			String loginName = request.getParameter("USER_NAME");
			String domainName = request.getParameter("DOMAIN_NAME");
			// A known domain's stored name replaces the one sent, so the account lookup and any
			// added user use that form.
			JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
			if(domainDetails != null && domainDetails.length() > 0) {
				domainName = domainDetails.getString("DOMAIN_NAME");
			}
			LicenseManager lMgr = new LicenseManager(); 
			JSONObject lObj = lMgr.getLicenseDetails();
			// Only codes R or T, in any case, count as purchased; otherwise the response holds
			// just IS_PRODUCT_PURCHASED false.
			if(lObj.has("LICENSE_TYPE_CODE") && ( lObj.getString("LICENSE_TYPE_CODE").equalsIgnoreCase("R") || lObj.getString("LICENSE_TYPE_CODE").equalsIgnoreCase("T") )) {
				isProductPurchased = true;
				boolean isUserLicensed = true;
				DataObject accountDO = ADAuthHandler.getAccountDO(loginName, domainName, serviceName);
				// An existing account means licensed at once; only a missing or empty account
				// leads to adding the user and setting STATUS.
				if(accountDO == null || accountDO.isEmpty()){
					String error = null;
					try {
						if(lObj.getString("LICENSE_TYPE_CODE").equalsIgnoreCase("T")) {
							// Under code T the count is capped at 50. Example: with 50 users the
							// user is not added, error stays null, so STATUS is Success while
							// IS_USER_LICENSED is false.
							if(ADMPUserHandler.getADMPUsersCount() >= 50){
								isUserLicensed = false;
							}else {
								ADMPUserHandler.addDomainUser(loginName, domainName);
							}
						}else {
							ADMPUserHandler.addDomainUser(loginName, domainName);
						}
					}catch(ADSSPException e) {
						error = e.getMessage(request);
					}catch(Exception e) {
						error = e.getMessage();
					}
					// In org.json a null value removes the key, so ERROR_MESSAGE appears only when
					// adding failed.
					result.put("ERROR_MESSAGE", error);
					result.put("STATUS", error == null ? SUCCESS : FAILED);
					// A failed add also clears the flag, so IS_USER_LICENSED is true only when the
					// account existed or the user was added.
					isUserLicensed = isUserLicensed && error == null;
				}
				result.put("IS_USER_LICENSED", isUserLicensed);
			}
			result.put("IS_PRODUCT_PURCHASED", isProductPurchased);
			request.setAttribute("RESPONSE", result.toString());
		}
		catch(Exception e)
		{
			request.setAttribute("RESPONSE", e.getMessage());
		}
		return mapping.findForward("result");
	}

	/**
	 * Reads a license file, stores a parent-app license from it, and applies it only when the flag
	 * is set; exceptions are printed, not thrown.
	 */
	public static void handleParentAppLicense(String licenseFile) {
		try{
			boolean isParentAppLicense = false;
			LicenseXMLParser xmlParser = new LicenseXMLParser(licenseFile);
			String parentAppLicense = xmlParser.getParentAppLicense();
			// A non-empty parent-app license embedded in the file is stored as text and preferred
			// over the whole file.
			if(parentAppLicense != null && !"".equals(parentAppLicense)) {
				isParentAppLicense = true;
				LicenseManager.storeParentAppLicense(parentAppLicense);
			}else {
				try{
					// The returned value only serves as a check: if this call throws, nothing is
					// stored or applied; otherwise the whole file is stored and the flag is set
					// before that store.
					parentAppLicense = xmlParser.getProductLicense(CommonUtil.getParentAppName());
					isParentAppLicense = true;
					LicenseManager.storeParentAppLicense(new File(licenseFile));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if(isParentAppLicense) {
				LicenseManager.applyParentAppLicense();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
