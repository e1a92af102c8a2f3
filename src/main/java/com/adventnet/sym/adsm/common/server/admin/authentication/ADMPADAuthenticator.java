package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.admin.LayoutHandler;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.util.GroupUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.common.webclient.LoginUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The domain users' login module: the user binds to the domain with the password, must be enabled,
 * not locked out, not barred from self-service, under a self-service policy and hold a licence seat
 * (a login of the program). The session then holds the login (ADMP_SESSION_LOGIN_ID), the user's
 * DN (USER_DN), groups (userGroups, with the primary group), policy (POLICY_ID, also set on the
 * request) and what the policy's self-update layout lets the user change (ADMP_AAA_DETAILS);
 * createUserPrincipal makes the framework know the user. Refusals are LoginExceptions whose
 * message is a resource key. The framework's sign-in hands it a domain user as a JAAS login module:
 * the name, password and domain come through the callbacks, the request in the shared state.
 */
public class ADMPADAuthenticator implements LoginModule
{
	private static Logger logger = Logger.getLogger(ADMPADAuthenticator.class.getName());
	private static final int ACCOUNT_DISABLED = 2;

	protected String loginName;
	protected String password;
	protected String domainName;
	protected HttpServletRequest request;
	protected HttpSession session;
	protected boolean isAPIAuthentication;
	public boolean isSessionNeedToSet = true;

	private Long loginId;

	public boolean authenticate() throws LoginException
	{
		Properties user = lookUp();
		String dn = (String) ((ArrayList) user.get("distinguishedName")).get(0);
		try
		{
			if(password == null || password.isEmpty())
			{
				throw new NativeException("no password");
			}
			ADHandler.bind(DomainHandler.getConfiguredValues((String) user.get("domainName"), 1L), dn, password);
		}
		catch(NativeException e)
		{
			throw refused(loginName, domainName, "adssp.login.common.error.invalid_login");
		}
		return admit(user);
	}

	/** The sign-in of a user known otherwise (by the mobile app's auth token, by the Windows sign-on): as authenticate, without the password. */
	public boolean authenticateWithoutPassword() throws LoginException
	{
		return admit(lookUp());
	}

	/** The user's directory entry; refused when there is none. */
	private Properties lookUp() throws LoginException
	{
		Hashtable names = UserUtil.getUserNameAndDomainName(loginName == null ? "" : loginName, domainName);
		Properties user = UserUtil.getUserObjectDetails((String) names.get("userName"), (String) names.get("domainName"),
			new String[] {"memberOf", "primaryGroupID", "objectGUID", "userAccountControl", "lockoutTime", "pwdLastSet"}, true, false);
		if(user.get("distinguishedName") == null)
		{
			throw refused((String) names.get("userName"), (String) names.get("domainName"), "adssp.login.common.error.invalid_login");
		}
		return user;
	}

	/** The account's state, the policy and the licence seat allow the user in: the session is set. */
	private boolean admit(Properties user) throws LoginException
	{
		ArrayList dn = (ArrayList) user.get("distinguishedName");
		String userName = (String) ((ArrayList) user.get("samAccountName")).get(0);
		String domain = (String) user.get("domainName");
		if((Long.parseLong(first(user, "userAccountControl", "0")) & ACCOUNT_DISABLED) != 0)
		{
			throw refused(userName, domain, "adssp.login.common.error.acc_has_disabled");
		}
		if(Long.parseLong(first(user, "lockoutTime", "0")) != 0)
		{
			throw refused(userName, domain, "adssp.login.common.error.acc_has_locked");
		}
		if("0".equals(first(user, "pwdLastSet", "0")))
		{
			request.setAttribute("LOGIN_NAME", userName);
			request.setAttribute("DOMAIN_NAME", domain);
			throw refused(userName, domain, "adssp.login.common.error.must_change_pwd");
		}
		try
		{
			if(PolicyHandler.isUserRestricted(first(user, "objectGUID", null)))
			{
				throw refused(userName, domain, "adssp.login.common.error.acc_has_restricted");
			}
			ArrayList groups = (ArrayList) user.get("memberOf");
			String primaryGroup = GroupUtil.getPrimaryGroup(domain, first(user, "primaryGroupID", ""));
			if(primaryGroup != null)
			{
				groups.add(primaryGroup);
			}
			ArrayList permissions = LoginUtil.getUserPermissions(null, (String) dn.get(0), groups);
			if(permissions.isEmpty())
			{
				throw refused(userName, domain, "adssp.reset_unlock.accounts.rp_ua.permission_denied_contact_admin");
			}
			DataObject account = ADAuthHandler.getAccountDO(userName, domain, "System");
			loginId = account.isEmpty() ? ADMPUserHandler.addDomainUser(userName, domain) : (Long) account.getFirstValue("AaaLogin", "LOGIN_ID");
			loginName = userName;
			domainName = domain;
			request.setAttribute("POLICY_ID", permissions.get(0));
			if(isSessionNeedToSet)
			{
				session.setAttribute("ADMP_SESSION_LOGIN_ID", loginId);
				session.setAttribute("USER_DN", dn.get(0));
				session.setAttribute("userGroups", groups);
				session.setAttribute("POLICY_ID", permissions.get(0));
				session.setAttribute("ADMP_AAA_DETAILS", LayoutHandler.getLayoutDetails((Long) permissions.get(0)));
			}
		}
		catch(LoginException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw refused(userName, domain, e.getMessage());
		}
		logger.log(Level.INFO, "Domain user {0} of {1} signed in", new Object[] {userName, domain});
		return true;
	}

	/** Makes the framework know the signed-in user: the user's Credential in the session. */
	public void createUserPrincipal() throws Exception
	{
		Row login = ADAuthHandler.getAccountDO(loginName, domainName, "System").getFirstRow("AaaLogin");
		session.setAttribute(Credential.class.getName(), new Credential((Long) login.get("USER_ID"), loginId, null, null, null,
			loginName, "System", null, domainName, null, null));
	}

	/** {status, policyId}: whether a policy applies to the user. */
	public static Hashtable isValidDomainUser(String userName, String domainName)
	{
		return PolicyHandler.checkPermission(domainName, userName);
	}

	public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options)
	{
		NameCallback name = new NameCallback("name");
		PasswordCallback pass = new PasswordCallback("password", false);
		TextInputCallback domain = new TextInputCallback("domain");
		try
		{
			handler.handle(new Callback[] {name, pass, domain});
		}
		catch(Exception e)
		{
			throw new IllegalStateException("The sign-in gave no user", e);
		}
		loginName = name.getName();
		password = pass.getPassword() == null ? null : new String(pass.getPassword());
		domainName = domain.getText();
		request = (HttpServletRequest) sharedState.get(HttpServletRequest.class.getName());
		session = request.getSession();
	}

	public boolean login() throws LoginException
	{
		return authenticate();
	}

	public boolean commit() throws LoginException
	{
		try
		{
			createUserPrincipal();
			return true;
		}
		catch(Exception e)
		{
			throw new LoginException(e.getMessage());
		}
	}

	public boolean abort()
	{
		return false;
	}

	public boolean logout()
	{
		session.invalidate();
		return true;
	}

	private static String first(Properties user, String attr, String def)
	{
		ArrayList values = (ArrayList) user.get(attr);
		return values == null || values.isEmpty() ? def : (String) values.get(0);
	}

	private static LoginException refused(String userName, String domain, String key)
	{
		logger.log(Level.INFO, "Sign-in of {0} of {1} refused: {2}", new Object[] {userName, domain, key});
		return new LoginException(key);
	}
}
