package com.adventnet.sym.adsm.common.webclient.api.authentication;

import com.adventnet.sym.adsm.common.server.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.common.webclient.LoginUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/** The mobile app's home page: what it offers, and the sign-in by the app's auth token. */
public class AuthHandler
{
	private static Logger logger = Logger.getLogger(AuthHandler.class.getName());
	private static final String[] PERMISSIONS = {"RESET_PASSWORD", "UNLOCK_ACCOUNT", "SELF_UPDATE", "CHANGE_PASSWORD"};	// No I18N

	/**
	 * DOMAIN_LIST, the domains the mobile sign-in lists; for a signed-in user NAME, DOMAINNAME and
	 * what the user's policy allows (RESET_PASSWORD, UNLOCK_ACCOUNT, SELF_UPDATE, CHANGE_PASSWORD).
	 */
	public static void getHomeProps(HttpServletRequest request, JSONObject props) throws Exception
	{
		props.put("DOMAIN_LIST", DomainUtil.getDropDownDomains(true));
		HttpSession session = request.getSession(false);
		Long loginId = session == null ? null : (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		if(loginId != null)
		{
			UserUtil.getUserDetailsFromLoginId(loginId, new String[] {"NAME", "DOMAINNAME"}, props);
			ArrayList permit = LoginUtil.getUserPermissions(loginId, (String) session.getAttribute("USER_DN"), (ArrayList) session.getAttribute("userGroups"));
			for(int i = 0; i < PERMISSIONS.length && i + 1 < permit.size(); i++)
			{
				props.put(PERMISSIONS[i], permit.get(i + 1));
			}
		}
	}

	/**
	 * AUTO_LOGIN_STATUS: whether the request's AUTH_TOKEN signed the user in. The token must be known
	 * and not expired, and the user's password unchanged since it was made (else it is removed); the
	 * user must pass the sign-in's checks as with a password, and the session keeps the token.
	 */
	public static void setAutoLoginResponse(HttpServletRequest request, HttpServletResponse response, JSONObject props) throws Exception
	{
		String token = request.getParameter("AUTH_TOKEN");
		boolean signedIn = false;
		JSONObject user = new JSONObject();
		String id = token == null ? "" : AuthTokenHandler.decryptAuthToken(token);
		if(AuthTokenHandler.isAuthTokenExist(id, user) && !AuthTokenHandler.isExpiredAuthToken(id, user.getLong("GENERATED_DATE")))
		{
			Properties ad = UserUtil.getUserObjectDetails(user.getString("NAME"), user.getString("DOMAINNAME"), new String[] {"pwdLastSet"});
			if(ad == null || AuthTokenHandler.isMismatchedPasswordLastSet(user.getLong("PWD_LAST_SET"), Long.valueOf(ad.getProperty("pwdLastSet"))))
			{
				AuthTokenHandler.removeAuthToken(id);
			}
			else
			{
				APIAuthenticator auth = new APIAuthenticator();
				auth.init(user.getString("NAME"), null, user.getString("DOMAINNAME"), request);
				try
				{
					signedIn = auth.authenticateWithoutPassword();
					if(signedIn)
					{
						auth.createUserPrincipal();
						request.getSession().setAttribute("AUTH_TOKEN", token);
					}
				}
				catch(LoginException e)
				{
					logger.log(Level.INFO, "Auto-login refused: " + e.getMessage());
					props.put("LOGIN_STATUS", e.getMessage());
				}
			}
		}
		props.put("AUTO_LOGIN_STATUS", signedIn);
	}
}
