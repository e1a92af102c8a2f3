/*
 * Runs only after the captcha passes, then asks the RADIUS server to accept the password and has
 * APCUtil.enrollBlocking record the outcome. It returns true only when both agree; every failure
 * sets the request attributes statusMessage and status to "error" and returns false.
 */
package com.adventnet.sym.adsm.common.webclient.accounts;

import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.tfa.TFAHandler;
import com.adventnet.sym.adsm.common.server.util.APCUtil;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONObject;
import org.tinyradius.util.RadiusClient;

/**
 * The RADIUS step of password self-service: an Access-Request of the user's name and the entered
 * password (radiusPassword) to the policy's RADIUS server (settings SERVER, PORT, SECRET of the
 * provider RADIUSAuthenticator). Wrong passwords count towards blocking the user, as with RSA.
 */
public class RADIUSVerification
{
	private static final String AUDIT = "audit.action.radius_authentication";

	public static Boolean radiusAuthenticate(HttpServletRequest request, DynaValidatorForm bean)
	{
		Long loginId = (Long) bean.get("LOGIN_ID");
		Long policyId = (Long) bean.get("POLICY_ID");
		try
		{
			// The captcha is skipped only when HIDE_CAPTCHA_RADIUS is "1". A failed captcha
			// returns before the server is contacted or an attempt is counted.
			if(!"1".equals(bean.get("HIDE_CAPTCHA_RADIUS")) && !ValidationUtil.validateCaptcha(request, request.getSession(), ResourceBundleMgr.getInstance().getBundle(request)))
			{
				return false;
			}
			JSONObject settings = TFAHandler.getTFAProps(true, policyId, "RADIUSAuthenticator");
			RadiusClient client = new RadiusClient(settings.getString("SERVER"), settings.getString("SECRET"));
			// The port falls back to 1812. A non-numeric PORT throws, which the outer catch
			// reports as an unreachable server.
			client.setAuthPort(Integer.parseInt(settings.optString("PORT", "1812")));
			boolean accepted;
			try
			{
				accepted = client.authenticate((String) bean.get("USERNAME"), request.getParameter("radiusPassword"));
			}
			finally
			{
				// Closing in finally releases the client even when authenticate throws.
				client.close();
			}
			Properties status = APCUtil.enrollBlocking(loginId, policyId, accepted, AUDIT, request);
			if(accepted && (Boolean) status.get("STATUS"))
			{
				return true;
			}
			// An accepted password that blocking refuses shows enrollBlocking's message. A
			// rejected one shows the generic invalid-password key, unless the account is now
			// blocked.
			String message = accepted || "adssp.security.que.rp.ua.page.account.blocked".equals(status.get("statusMsg")) ? (String) status.get("statusMsg") : "adssp.login.tfa.radius_invalid_password";
			ValidationUtil.addAudit(request, loginId, AUDIT, 0, message);
			request.setAttribute("statusMessage", message);
			request.setAttribute("status", "error");
		}
		catch(Exception e)
		{
			// Any exception, including a captcha or settings lookup failure, is reported as an
			// unreachable server.
			request.setAttribute("statusMessage", "adssp.login.tfa.radius_server_unreachable");
			request.setAttribute("status", "error");
		}
		return false;
	}
}
