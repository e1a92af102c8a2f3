/*
 * Shows and saves VPN connection settings through a Struts DispatchAction. view loads the provider
 * list and provider settings from VpnUtil into the "VPN_SETTINGS" request attribute and forwards
 * to "page". update either saves the submitted fields or disables VPN, sets a message-key
 * attribute and then re-renders through view. Failures are printed and swallowed rather than
 * passed on.
 */
package com.adventnet.sym.adsm.common.webclient.configuration;

import com.adventnet.sym.adsm.common.server.util.VpnUtil;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class VpnSettingsAction extends DispatchAction{
    public ActionForward view(ActionMapping mapping, ActionForm form,
			      HttpServletRequest request, HttpServletResponse response)
	throws Exception {
	// If loading fails the page is still shown, just without the VPN_SETTINGS attribute.
	String forward="page";
	try {
	    Properties vpnSettings = getVPNSettings();
	    request.setAttribute("VPN_SETTINGS", vpnSettings);
	}catch(Exception e) {
	    e.printStackTrace();
	}
	return mapping.findForward(forward);
    }

    public ActionForward update(ActionMapping mapping, ActionForm form,
			      HttpServletRequest request, HttpServletResponse response)
	throws Exception {
	try {
	    // Whether this parameter is present decides the outcome, not its value; when it is absent,
	    // VPN is disabled.
	    if(request.getParameter("IS_VPN_ENABLED")!= null) {
		// When saving fails, no message attribute is set.
		if (setVPNSettings(request)){
		    request.setAttribute("message","adssp.configuration.admin_tools.vpn_settings.sucess");
		}
	    }else{
		VpnUtil.setVpnDisabled();
		request.setAttribute("message","adssp.configuration.admin_tools.vpn_settings.disabled");
	    }
	}catch(Exception e) {
	    e.printStackTrace();
	}
	// Re-rendering through view makes the page show the settings as stored.
	return view(mapping,form,request,response);
    }

    public static Properties getVPNSettings(){
	// Both values go under fixed keys in one Properties object, the form in which view exposes
	// them to the page.
	Properties prop  = new Properties();
	
	prop.put("VPN_PROVIDER_LIST", VpnUtil.getVPNProviders());
	prop.put("VPN_PROVIDER_SETTINGS",VpnUtil.getVPNProviderSettings());
	return prop;
    }

    private Boolean setVPNSettings(HttpServletRequest request){ 
	Properties vpnSettings = new Properties();
	Properties settings = new Properties();
	try{
	    String vpnServerName = request.getParameter("VPN_SERVER_NAME");
	    String portNo = request.getParameter("VPN_PORT_NO");
	    // VPN_TYPE is passed to setVpnSettings as a separate argument, not kept in the map; a
	    // missing or non-numeric value throws here, so nothing is saved and false is returned.
	    long type = Long.parseLong(request.getParameter("VPN_TYPE"));
	    String vpnClientLocation = request.getParameter("VPN_CLIENT_LOCATION");
	    String vpnClientLocation64 = request.getParameter("VPN_CLIENT_LOCATION_64");
	    String preSharedKey = request.getParameter("PRE_SHARED_KEY");
	    String vpnGroupName = request.getParameter("VPN_GROUP_NAME");
	    String vpnRealmName = request.getParameter("VPN_REALM_NAME");
	    vpnSettings.put("VPN_SERVER_NAME",vpnServerName);
	    vpnSettings.put("VPN_PORT_NO", portNo);
	    vpnSettings.put("IS_VPN_ENABLED", true);
	    // Optional fields are stored only when non-empty, so a blank input leaves its key out of
	    // the map.
	    if(vpnClientLocation!= null && !vpnClientLocation.isEmpty()) vpnSettings.put("VPN_CLIENT_LOCATION",vpnClientLocation);
	    if(vpnClientLocation64 != null && !vpnClientLocation64.isEmpty()) vpnSettings.put("VPN_CLIENT_LOCATION_64",vpnClientLocation64);
	    if(preSharedKey != null &&  !preSharedKey.isEmpty()) vpnSettings.put("PRE_SHARED_KEY",preSharedKey);
	    if(vpnGroupName != null &&  !vpnGroupName.isEmpty()) vpnSettings.put("VPN_GROUP_NAME",vpnGroupName);
	    if(vpnRealmName != null && !vpnRealmName.isEmpty())vpnSettings.put("VPN_REALM_NAME",vpnRealmName);
	    long providerId = Long.parseLong(request.getParameter("PROVIDER_ID"));
	    vpnSettings.put("PROVIDER_ID",providerId);
	    VpnUtil.setVpnSettings(vpnSettings,type);
	}catch (Exception e){
	    // Any failure, including one inside VpnUtil.setVpnSettings, yields false.
	    e.printStackTrace(); return false;
	}
	return true;
    }
}
