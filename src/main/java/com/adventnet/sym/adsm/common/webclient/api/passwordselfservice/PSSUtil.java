/*
 * Builds a JSON summary of a user's password policy and turns off the captcha flags on the
 * session's login form. The policy normally comes from the domain policy. A resultant PSO read
 * from the user replaces it unless the editPwdPolicy parameter is on. Requests that carry a true
 * MOBILE_API_ACCESS attribute never read that parameter, so a PSO always wins for them. Policy
 * values go into the JSON as the strings they were stored as, except complexity, which becomes a
 * localized enabled or disabled label.
 */
package com.adventnet.sym.adsm.common.webclient.api.passwordselfservice;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONException;
import org.json.JSONObject;

public class PSSUtil implements PSSConstants {
	
	public static JSONObject getPasswordPolicy(String domainName, long loginId, String loginName,HttpServletRequest request) throws JSONException {
		Properties p = DomainHandler.getPolicies(domainName, loginId);
		boolean editPwdPolicy = false;
		Boolean ignoreEditPolicy = (Boolean) request.getAttribute("MOBILE_API_ACCESS");
		// A missing attribute counts as a non-mobile request, so the editPwdPolicy parameter is
		// consulted.
		if(ignoreEditPolicy==null || !ignoreEditPolicy) {
			editPwdPolicy = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("editPwdPolicy"));
		}
		String pso = UserUtil.getReqUserAttribute(loginName,domainName, "PSO_RESULTANT");
		// A resultant password settings object overrides the domain policy unless policy editing is on
		if (!editPwdPolicy) {
			// An empty value or "-" means the user has no PSO, and the domain policy stays in
			// place.
			if(pso!=null && !pso.equals("") && !pso.equals("-")) {
				p = DomainHandler.getPSOProp(domainName,pso);
			}
		}
		
		JSONObject pwdPolicy = new JSONObject();
		String maxPwdAge = (String) p.get("maxPwdAge");
		String minPwdAge = (String) p.get("minPwdAge");
		String minPwdlength = (String) p.get("minPwdlength");
		String pwdHistoryLength = (String) p.get("pwdHistoryLength");
		String pwdProperties = (String) p.get("pwdProperties");
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		// Only a pwdProperties of "1" gives the enabled label; "0", null or any other value gives
		// the disabled label.
		String pwdComplexity = "1".equalsIgnoreCase(pwdProperties) ? rb.getString("adssp.admin.common.text.enabled") : rb .getString("adssp.admin.common.text.disabled");
		
		pwdPolicy.put("MIN_PWD_AGE",minPwdAge);
		pwdPolicy.put("MAX_PWD_AGE",maxPwdAge);
		pwdPolicy.put("MIN_PWD_LENGTH",minPwdlength);
		pwdPolicy.put("PWD_HISTORY_LENGTH",pwdHistoryLength);
		pwdPolicy.put("PWD_COMPLEXITY",pwdComplexity);

		return pwdPolicy;
	}
	
	/**
	 * The session must already hold a LoginBean form, or the first set call throws
	 * NullPointerException.
	 */
	public static void excludeCaptcha(HttpServletRequest request){
		HttpSession session = request.getSession();
		DynaValidatorForm bean = (DynaValidatorForm) session.getAttribute("LoginBean");		
		// Every flag gets the same value "1", so all seven variants are hidden together.
		bean.set("HIDE_CAPTCHA_EUL", "1");
		bean.set("HIDE_CAPTCHA_UV", "1");
		bean.set("HIDE_CAPTCHA_QA", "1");
		bean.set("HIDE_CAPTCHA_RU", "1");
		bean.set("HIDE_CAPTCHA_CH", "1");
		bean.set("HIDE_CAPTCHA_RSA", "1");
		bean.set("HIDE_CAPTCHA_RADIUS", "1");
	}
}
