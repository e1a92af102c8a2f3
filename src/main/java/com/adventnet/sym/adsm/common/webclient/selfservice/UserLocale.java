/*
 * A Struts action that shows and saves a self-service user's theme color, font family, font size
 * and naming format, together with a locale. It first takes the session login's permission list
 * and redirects to the error page if the list is empty or the policy's HIDE_PERSONALIZE value is
 * 1. A Save parameter takes the values from the request, and a Reset parameter takes the static
 * defaults. Either set must pass validate before it is stored and the locale is applied.
 * Afterwards the stored values, the naming formats and a status message are put on the request for
 * the chosen forward.
 */
package com.adventnet.sym.adsm.common.webclient.selfservice;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.admin.AdvancedPolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.NamingFormatHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.common.webclient.LoginUtil;
import com.adventnet.sym.adsm.common.webclient.admin.UICustomizationAction;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UserLocale extends Action {

	/**
	 * Keys are read from the request, stored per user and copied back as request attributes;
	 * defaultValArr is matched to this array by index, so the two must keep the same order.
	 */
	private static String[] userPersonalProps = {"THEME_COLOR", "THEME_FONT_FAMILY", "THEME_FONT_SIZE", "NAMING_FORMAT_ID"};
	/**
	 * Reset defaults, index-aligned with userPersonalProps; the last one comes from
	 * NamingFormatHandler while the class is being initialized.
	 */
	private static String[] defaultValArr = {
		"5499dd", "verdana", "10px",
		Long.toString(((Long)NamingFormatHandler.getDefaultNamingFormat("FORMAT_ID")).longValue())};

	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {

		AdventNetResourceBundle rb = (AdventNetResourceBundle)ResourceBundleMgr.getInstance().getBundle(request);

		HttpSession session = request.getSession();

		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		String forward = "userLocale";
		
		String statusMsg = null;
		String messageType = null;
		try {
			// Domain users who are technicians go through the same processing but end on the
			// adminPersonalize forward.
			Boolean isDUAsTech = ADMPUserHandler.isDomainUserTechnician(loginId);
			if(isDUAsTech){
				forward = "adminPersonalize";
			}
			ArrayList permit = null;
			Long policyId = null;
			permit = LoginUtil.getUserPermissions(loginId, (String)session.getAttribute("USER_DN"),(ArrayList)session.getAttribute("userGroups"));
			if(permit == null || permit.isEmpty()) {
				response.sendRedirect("errorPage.do");
				return null;
			}
			// Only the first entry of the permission list is used, as the policy id.
			policyId = (Long)permit.get(0);
			Long hidePersonalize = new Long(AdvancedPolicyHandler.getRequiredPCValue(policyId,"HIDE_PERSONALIZE","SSPPolicyGeneral"));
			if(hidePersonalize.longValue()==1) {
				response.sendRedirect("errorPage.do");
				return null;
			}

			
			Hashtable props = null;
			Long localeId = null;
			if(request.getParameter("Save") != null) {		
				localeId = Long.parseLong(request.getParameter("localeId"));
				// For id 0, the request's locale language and country are passed with that id
				// before it is applied as the user's locale.
				if(localeId.longValue() == 0) {
					Locale locale = request.getLocale();
					ResourceBundleMgr.getInstance().updateLocaleDetails(localeId, locale.getLanguage(), locale.getCountry());
				}
				props = new Hashtable();
				for (String key : userPersonalProps) {
					String val = request.getParameter(key);
					// Blank or missing fields are left out, so validate then rejects the set if
					// the font family, font size or color is absent.
					if(val != null && !val.trim().equals("")) {
						props.put(key, val);		
					}
				}

				session.removeAttribute("WELCOME_NAME");
       	        }
			else if(request.getParameter("Reset") != null) {
				localeId = new Long(0);
				props = new Hashtable();
				int x = 0;
				for (String key : userPersonalProps) {
					props.put(key, defaultValArr[x]);
					x++;
				}
				session.removeAttribute("WELCOME_NAME");
			}

			// With neither Save nor Reset, props stays null, nothing is stored and the page only
			// shows the current values.
			if(props != null && validate(props)) {	
					UserUtil.setUserPersonal(loginId, props);

					ResourceBundleMgr.getInstance().setUserLocale(loginId, localeId, request);
					// The bundle is fetched again after setUserLocale, so the success text is
					// taken from the bundle the request now resolves to.
					rb = (AdventNetResourceBundle)ResourceBundleMgr.getInstance().getBundle(request);
					statusMsg = rb.getString("adssp.common.text.success_update");
					messageType = "success";
			}
		}catch (Exception e) {
			messageType = "error";
			statusMsg = rb.getString(ClientUtil.htmlEscape(e.getMessage()));
			e.printStackTrace();
		}
		Hashtable hash = UserUtil.getUserPersonal(loginId, userPersonalProps);
		// If nothing is stored, no theme attributes are set; otherwise each missing key becomes an
		// empty string.
		if (!hash.isEmpty()) {
			for (String key : userPersonalProps) {
				String val = (String)hash.get(key);
				if(val == null) {
					val = "";
				}
				request.setAttribute(key, val);	
			}
		}
		request.setAttribute("namingFormats",NamingFormatHandler.getNamingFormats(loginId, AuthUtil.getUserCredential().getDomainName(),AuthUtil.getUserCredential().getLoginName()));
		request.setAttribute("messageType", messageType);
		request.setAttribute("message", statusMsg);
		return mapping.findForward(forward);
	}
	
	/**
	 * Accepts the set only when the font family and size are among UICustomizationAction's allowed
	 * values and the color is 3 or 6 hex digits without '#', e.g. '5499dd' or 'fff'. Otherwise it
	 * throws with a message key, which execute turns into the error status, so it never returns
	 * false.
	 */
	private boolean validate(Hashtable prop) throws Exception {
		List fntFamList = Arrays.asList(UICustomizationAction.fntFamValArr);
		List fntSizeList = Arrays.asList(UICustomizationAction.fntSizeArr);
		
		if(!fntFamList.contains(prop.get("THEME_FONT_FAMILY")) || 
		   !fntSizeList.contains(prop.get("THEME_FONT_SIZE")) ||
  		   prop.get("THEME_COLOR") == null ||
  		   !Pattern.matches("^([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$", (String)prop.get("THEME_COLOR"))) {
			throw new Exception("adssp.config.admin_tools.helpdesk.update_failed");
		}
		return true;
	}

}
