/*
 * Handles the product license page as a Struts dispatch action, where the request picks which
 * public method runs. loadDetails reads the current license state from LicenseManager and sets
 * request attributes for the "licensePage" view. upgrade stores an uploaded license file and
 * applies it. If that fails, it tries the file as a suite license that embeds this product's
 * license, and it ends by calling loadDetails so the page shows the result. changeFeaturesStatus
 * toggles features and rebuilds the session's tab list. registerAdmin and installAsService save
 * the user's prompt choices as persisted parameters.
 */
package com.adventnet.sym.adsm.common.webclient.tabcomponent;

import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPRoleHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.metracker.METrackScheduler;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.adventnet.sym.adsm.common.server.util.WrapperUtil;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.adventnet.sym.adsm.common.webclient.api.LicenseMgr;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.manageengine.ads.fw.license.LicenseXMLParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.upload.MultipartRequestWrapper;

public class LicenseUpgradeAction extends DispatchAction
{
	private static Logger logger = Logger.getLogger(LicenseUpgradeAction.class.getName());
	/**
	 * Keys of persisted parameters: "deny" stops a prompt, while "later" stores the status and the
	 * current time in milliseconds.
	 */
	private static final String NOTIFY_ADMIN_REG = "NOTIFY_ADMIN_REG";
	private static final String NOTIFY_INSTALL_SERVICE = "NOTIFY_INSTALL_SERVICE";
	private static final String ADMIN_MAIL = "FREE_TOOL_REG_MAIL";
	private static final String NOTIFY_REG_STATUS = "NOTIFY_REG_STATUS";		
	private static final String NOTIFY_SERVICE_STATUS = "NOTIFY_SERVICE_STATUS";
	
	/**
	 * Builds the license page from LicenseManager and product details, then forwards to
	 * "licensePage". Any exception is only logged, so attributes set before the failure stay and
	 * later ones are missing.
	 */
	public ActionForward loadDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		try{
			LicenseManager licenseMgr = LicenseManager.getInstance();
			String productExpiryDate = licenseMgr.getLicenseProperty("UserInfo", "expiryDate");
			String licenseType = licenseMgr.getLicenseType();
			String userType = licenseMgr.getUserType();
			// A null or non-numeric daysToExpire throws here, so the catch block skips every
			// attribute below.
			long noOfDays = Long.parseLong(licenseMgr.getLicenseProperty("UserInfo", "daysToExpire"));
			String upgradeMsg = null; 
			
			Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			request.setAttribute("adminUser", ADMPRoleHandler.isAdminUser(loginId));
			// Default message key; only the free edition swaps it for upgrade_msg2.
			upgradeMsg = "adssp.tab.component.license.upgrade_msg";
			// The first matching case wins. If none matches, userType keeps the value from
			// getUserType and is later looked up as a resource key.
			if(licenseMgr.isTrial()) {
				userType = "adssp.tab.component.license.evaluation_trial";
				request.setAttribute("noOfDaysToGo", String.valueOf(noOfDays));
			} else if (licenseMgr.isFree()) {
				userType = "adssp.tab.component.license.free_edition";
				upgradeMsg = "adssp.tab.component.license.upgrade_msg2";
				// The free edition is always shown with a single domain.
				request.setAttribute("numberOfDomains", 1);
			} else if (licenseMgr.isRegistered()) {
				userType = licenseType + " - " + rb.getString("adssp.tab.component.license.registered_edition");
				String numberOfDomains = licenseMgr.getLicenseProperty("Domains", "NumberOfDomains");
				String numberOfUsers = licenseMgr.getLicenseProperty("DomainUsers", "NumberOfUsers");
				// A license without a user count is shown as "0".
				if(numberOfUsers == null) {
					numberOfUsers = "0";
				}
				// "never", in any letter case, shows the forever text. Any other value is
				// converted to milliseconds and formatted as abbreviated month, two-digit day and
				// four-digit year.
				if("never".equalsIgnoreCase(productExpiryDate)) {
					productExpiryDate = rb.getString("adssp.tab.license.text.license_validity_forever");
				} else {
					Long time = LicenseUtil.getLongForPdtExpiryDate(productExpiryDate);
					SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
					// DateFormat.format accepts a Number and treats it as epoch milliseconds, so
					// the Long can be passed directly.
					productExpiryDate = sdf.format(time);
				}
				request.setAttribute("productExpiryDate", productExpiryDate);
				request.setAttribute("licensedTo", licenseMgr.getLicenseProperty("UserInfo", "companyName"));
				request.setAttribute("numberOfDomains", numberOfDomains);
				request.setAttribute("numberOfUsers", numberOfUsers);
				
			}
			request.setAttribute("licenseType",rb.getString(userType));
			request.setAttribute("upgradeMsg",rb.getString(upgradeMsg));
			request.setAttribute("productName", LicenseManager.getInstance().getProductName());
			Properties pdtDetails = LicenseUtil.getProductDetails();
			request.setAttribute("productVersion", pdtDetails.get("product.version"));
			request.setAttribute("productArchitecture", pdtDetails.get("product.processor_architecture"));
			request.setAttribute("buildNumber", pdtDetails.get("product.build_number"));
			
			// A missing SMS count counts as zero. For example, 500 purchased and 120 sent shows a
			// balance of 380 when the add-on is configured. If the add-on is not configured, the
			// page prompts for API settings. Zero purchased sets no SMSGateway attribute.
			String isSMSPurchased =licenseMgr.getLicenseProperty("SMSGateway", "NumberOfSMS");
			Long noOfSMSPurchased = isSMSPurchased != null ? Long.parseLong(isSMSPurchased) : new Long(0);
			if(noOfSMSPurchased > 0 && ServerUtil.isSMSAddonConfigured()){
				String providerName = licenseMgr.getLicenseProperty("SMSGateway", "ProviderName");
				Long balanceLeft = noOfSMSPurchased - ServerUtil.getSMSSentCount(providerName);
				request.setAttribute("SMSGateway", rb.getString("adssp.tabcomponents.license.smsgateway_balance") + " "+ balanceLeft );
			}						
			else if(noOfSMSPurchased > 0){
				request.setAttribute("SMSGateway", rb.getString("adssp.tabcomponents.license.smsgateway_apply_api_settings"));
			}					
		}
		catch(Exception ex){
			ex.printStackTrace();
			logger.log(Level.WARNING,"Exception while loading upgrade license page ",ex);
		}
		return mapping.findForward("licensePage");
	}
	
	/**
	 * Applies an uploaded license file and records the outcome as a resource key in
	 * "upgradestatus", then reuses loadDetails to rebuild the page.
	 */
	public ActionForward upgrade(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try{
			
			String licensePath = null;
			String upgradeStatus = null;
			DynaActionForm dynForm = (DynaActionForm)form;
			// The multipart wrapper is unwrapped so ClientUtil can read the file field "browse"
			// from the underlying request.
			request =  ((MultipartRequestWrapper) request).getRequest();
			File file = ClientUtil.getFileFromRequest(request,"browse");
			String fileName = null;
			if(file != null) {
			      fileName = file.getName();
			}
			if(fileName != null) {
			   try {
			      licensePath = LicenseUtil.storeFile(fileName, file);
			   } catch(Exception e) {
				  upgradeStatus = "adssp.tabcomponents.license.permission_denied_store_file";
				  logger.log(Level.WARNING,"Exception while storing the license file ",e);
			   }
			   // upgradeLicense returns a resource key. Only
			   // "adssp.tabcomponents.license.upgraded" counts as success.
			   upgradeStatus = LicenseUtil.upgradeLicense(request, licensePath);	   
			   String successStatus = "adssp.tabcomponents.license.upgraded"; 
			   if(!upgradeStatus.equals(successStatus)) {
				   // As a fallback, the same file is read as a suite license. A null return from
				   // upgradeAD360License does not equal the success key, so the failed status is
				   // kept.
				   if(successStatus.equals(upgradeAD360License(request, licensePath))) { //to check for AD360 license being used for upgrade
					   upgradeStatus = successStatus;
				   }
			   } 
			   // The parent application license is handled only after one of the two upgrade paths
			   // has succeeded.
			   if(upgradeStatus.equals(successStatus)){ //To make sure the parentapp license is integrated only if the ADSS+ is upgraded using the file
				   LicenseMgr.handleParentAppLicense(licensePath);
			   }
			} else {
			   // With no uploaded file, the user is told to contact sales.
			   upgradeStatus="adssp.tabcomponents.license.contact_sales";
			}
			request.setAttribute("upgradestatus",upgradeStatus);
		}
		catch(Exception ex) {
			logger.log(Level.WARNING,"Exception while upgrading the license file ",ex);
		}
		return loadDetails(mapping, form, request, response);
	}
	/**
	 * Parses the license file. If it contains a component named by the fixed product string, it
	 * extracts that component's license, builds a framework LicenseManager for it, and applies the
	 * license file at the location that manager reports. Returns null when the component is absent
	 * or any step throws.
	 */
	public static String upgradeAD360License(HttpServletRequest request, String licensePath) {
		 String upgradeStatus = null;
		 try{
		 LicenseXMLParser  xmlParser = new LicenseXMLParser(licensePath);
		 if(xmlParser.isComponentPresent("ManageEngine ADSelfService Plus")) {
			 logger.log(Level.INFO, "AD360 License : ADSSP License is available! Going to upgrade ADSSP");
			 String adsspLicense = xmlParser.getComponentLicense("ManageEngine ADSelfService Plus");			 
			 com.manageengine.ads.fw.license.LicenseManager licenseManager = new com.manageengine.ads.fw.license.LicenseManager("ManageEngine ADSelfService Plus", adsspLicense);
			 upgradeStatus = LicenseUtil.upgradeLicense(request, licenseManager.getLicenseFileLocation());
			}    
		 	}catch(Exception e) {
		 		logger.log(Level.WARNING,"Exception while upgrading the AD360 license");
		 	}
		 return upgradeStatus;
	}
	
	/**
	 * Shows or hides all features, refreshes the session's available tabs and redirects to authorization.do
	 */
	public ActionForward changeFeaturesStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try{
			// Only "true", in any letter case, shows features. A missing or other value hides
			// them.
			String show=request.getParameter("show");
			if(show!=null&&show.equalsIgnoreCase("true")){
				LicenseUtil.changeFeaturesStatus("true");
			}
			else{
				LicenseUtil.changeFeaturesStatus("false");
			}
			HttpSession session=request.getSession();
			Hashtable aaaDetails=(Hashtable)session.getAttribute("ADMP_AAA_DETAILS");
			ArrayList availableTabs=(ArrayList)aaaDetails.get("AVAILABLE_TABS");
			// Tabs are recomputed from the login and policy IDs only when the session already has
			// a non-empty tab list.
			if(availableTabs!=null&&!availableTabs.isEmpty()){
				Long loginId=(Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
				Long policyId=(Long)session.getAttribute("POLICY_ID");
				aaaDetails.put("AVAILABLE_TABS", ADMPRoleHandler.getTabsForRole(loginId,policyId ));
				// The updated table is stored back in the session so later requests see the new
				// tabs.
				session.setAttribute("ADMP_AAA_DETAILS", aaaDetails);
			}
			
			// The browser is sent to authorization.do, so the return value below does not drive
			// navigation.
			response.sendRedirect("authorization.do");
			
		}
		catch(Exception ex){
			ex.printStackTrace();
			logger.log(Level.WARNING, "Exception while changing all features status ",ex);
		}
		return mapping.findForward(null);
	}
	/**
	 * Records the answer to the registration prompt. "register" stops both prompts, saves the
	 * submitted email and uploads tracking data through METrackScheduler. "deny" only stops the
	 * prompts. "later" stores the current time and the "later" status. Any other or missing choice
	 * changes nothing, and exceptions are only printed.
	 */
	public ActionForward registerAdmin(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try {
			String choice=request.getParameter("choice");
			if(choice!=null && choice.equalsIgnoreCase("register")){				
				String mail=request.getParameter("email");
				ADSMPersUtil.updateSyMParameter(NOTIFY_ADMIN_REG,"deny");
				ADSMPersUtil.updateSyMParameter(NOTIFY_REG_STATUS,"deny");
				ADSMPersUtil.updateSyMParameter(ADMIN_MAIL,mail);
				METrackScheduler track=new METrackScheduler();
				track.uploadData();
			}else if(choice!=null && choice.equalsIgnoreCase("deny")){
				ADSMPersUtil.updateSyMParameter(NOTIFY_ADMIN_REG,"deny");	
				ADSMPersUtil.updateSyMParameter(NOTIFY_REG_STATUS,"deny");
			}
			else if(choice!=null && choice.equalsIgnoreCase("later")){
				ADSMPersUtil.updateSyMParameter(NOTIFY_ADMIN_REG,String.valueOf(System.currentTimeMillis()));	
				ADSMPersUtil.updateSyMParameter(NOTIFY_REG_STATUS,"later");
			}
		}
		catch (Exception e) {
		e.printStackTrace();
		}
		return mapping.findForward(null);
	}
	/**
	 * Records the answer to the install-as-service prompt. "install" stops both prompts before
	 * calling WrapperUtil.installAsService. "later" stores the "later" status and the current
	 * time. Other or missing choices do nothing.
	 */
	public ActionForward installAsService(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try {			
			String choice=request.getParameter("choice");
			if(choice!=null && choice.equalsIgnoreCase("install")){			
				ADSMPersUtil.updateSyMParameter(NOTIFY_SERVICE_STATUS, "deny");
				ADSMPersUtil.updateSyMParameter(NOTIFY_INSTALL_SERVICE, "deny");			
				WrapperUtil.installAsService();
			}else if(choice!=null && choice.equalsIgnoreCase("later")){
				ADSMPersUtil.updateSyMParameter(NOTIFY_SERVICE_STATUS, "later");
				ADSMPersUtil.updateSyMParameter(NOTIFY_INSTALL_SERVICE, String.valueOf(System.currentTimeMillis()));
			}
		}
		catch (Exception e) {
		e.printStackTrace();
		}
		return mapping.findForward(null);
	}
}
