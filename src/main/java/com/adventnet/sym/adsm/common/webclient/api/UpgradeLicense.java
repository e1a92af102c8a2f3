/*
 * Struts action that upgrades the license from the license parameter: LicenseManager takes the
 * content with the product name, LicenseUtil upgrades from the file location it reports, and the
 * status or exception message becomes the RESPONSE attribute before forwarding to result.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.manageengine.ads.fw.license.LicenseManager;

import java.io.File;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpgradeLicense extends Action 
{
	private static Logger out = Logger.getLogger("ADSLogger");
	private static final String SUCCESS = "Success"; 
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
	{
		try
		{	
			String licenseContent = request.getParameter("license");
			String serverHome = System.getProperty("user.dir");
			String licenseFileLocation = new String(serverHome+File.separator+"license");
			LicenseManager licenseManager = new LicenseManager("ManageEngine ADSelfService Plus", licenseContent);
			String upgradeStatus = LicenseUtil.upgradeLicense(request, licenseManager.getLicenseFileLocation());
			// Only the resource key for a finished upgrade becomes Success; other status strings
			// pass through unchanged.
			if(upgradeStatus.equals("adssp.tabcomponents.license.upgraded"))
			{
				upgradeStatus = SUCCESS; 
			}
			request.setAttribute("RESPONSE", upgradeStatus);
		}
		catch(Exception e)
		{
			request.setAttribute("RESPONSE", e.getMessage());
		}
		return mapping.findForward("result");
	}
}
