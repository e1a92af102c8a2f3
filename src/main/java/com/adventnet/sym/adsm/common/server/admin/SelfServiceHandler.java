package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADSSPException;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * The directory operations of self-service, done as the domain's configured account: reset, change
 * (after the user's own bind with the old password), unlock and the must-change-at-next-logon flag.
 * The program works with one domain controller per domain, so updateInAllDCs changes nothing.
 */
public class SelfServiceHandler
{
	/** Audit actions counted by isPSSLimitExceeded, by operation. */
	private static final String[][] PSS_ACTIONS = {{"reset", "audit.action.reset_pwd"}, {"unlock", "audit.action.unlocked"}};	// No I18N

	/** Sets userDetails' PASSWORD as the password of USER_NAME (or USER_DN) in DOMAIN_NAME. */
	public static void resetPassword(Long adminId, Hashtable userDetails, String updateInAllDCs, Long loginId) throws ADSSPException
	{
		Hashtable values = new Hashtable();
		values.put("unicodePwd", ADHandler.encodePassword((String) userDetails.get("PASSWORD")));
		modifyUser((String) userDetails.get("DOMAIN_NAME"), (String) userDetails.get("USER_NAME"), (String) userDetails.get("USER_DN"), values);
	}

	/** Clears the lockout of USER_NAME (or USER_DN) in DOMAIN_NAME. */
	public static void unlockUser(Long adminId, String updateInAllDCs, Hashtable userDetails) throws ADSSPException
	{
		Hashtable values = new Hashtable();
		values.put("lockoutTime", "0");
		modifyUser((String) userDetails.get("DOMAIN_NAME"), (String) userDetails.get("USER_NAME"), (String) userDetails.get("USER_DN"), values);
	}

	/** The user must change the password at the next logon (pwdLastSet 0). */
	public static void changePwdAtNextLogon(String domainName, Long adminId, String userName, String sid, String updateInAllDCs) throws ADSSPException
	{
		updateCPANLogon(domainName, adminId, userName, sid, updateInAllDCs, 0);
	}

	/** Sets pwdLastSet: 0 the user must change the password at the next logon, -1 the password counts as set now. */
	public static void updateCPANLogon(String domainName, Long adminId, String userName, String sid, String updateInAllDCs, int value) throws ADSSPException
	{
		Hashtable values = new Hashtable();
		values.put("pwdLastSet", String.valueOf(value));
		modifyUser(domainName, userName, null, values);
	}

	/** The signed-in user's change of password: parameters oldPassword and newPassword. */
	public static void changePassword(HttpServletRequest request) throws ADSSPException
	{
		try
		{
			Row login = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),
				request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"), QueryConstants.EQUAL)).getFirstRow("AaaLogin");
			change((String) login.get("DOMAINNAME"), (String) login.get("NAME"), request);
		}
		catch(ADSSPException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new ADSSPException(e.getMessage());
		}
	}

	/** A user who must change the password changes it before signing in: loginName, domainName (attributes or parameters), oldPassword, newPassword. */
	public static void userMustChangePassword(HttpServletRequest request) throws ADSSPException
	{
		String domainName = (String) request.getAttribute("domainName");
		String loginName = (String) request.getAttribute("loginName");
		change(domainName != null ? domainName : request.getParameter("domainName"), loginName != null ? loginName : request.getParameter("loginName"), request);
	}

	/** The user id (AaaLogin.USER_ID) of the login. */
	public static Long getUserId(Long loginId) throws Exception
	{
		return (Long) CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL)).getFirstValue("AaaLogin", "USER_ID");
	}

	/** The user id of the domain user's login; null when the user has none. */
	public static Long getUserId(String loginName, String domainName) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
			.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
		return (Long) CommonUtil.getPersistence().get("AaaLogin", criteria).getFirstValue("AaaLogin", "USER_ID");
	}

	/**
	 * Whether the user has done the operation ("reset" or "unlock") as often in the last 24 hours as
	 * the policy allows (SSPPolicyGeneral.PSS_LIMIT_COUNT; 0 no limit).
	 */
	public static boolean isPSSLimitExceeded(String loginName, String domainName, String operation, Long policyId) throws Exception
	{
		String limit = AdvancedPolicyHandler.getRequiredPCValue(policyId, "PSS_LIMIT_COUNT", "SSPPolicyGeneral");
		Long userId = getUserId(loginName, domainName);
		if(limit == null || Long.parseLong(limit) <= 0 || userId == null)
		{
			return false;
		}
		String action = null;
		for(String[] pair : PSS_ACTIONS)
		{
			action = pair[0].equals(operation) ? pair[1] : action;
		}
		Criteria done = new Criteria(Column.getColumn("SSPAuditLog", "USER_ID"), userId, QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("SSPAuditLog", "ACTION"), action, QueryConstants.EQUAL))
			.and(new Criteria(Column.getColumn("SSPAuditLog", "STATUS"), 1, QueryConstants.EQUAL))
			.and(new Criteria(Column.getColumn("SSPAuditLog", "TIME"), System.currentTimeMillis() - 24 * 3600 * 1000L, QueryConstants.GREATER_EQUAL));
		return CommonUtil.getPersistence().get("SSPAuditLog", done).size("SSPAuditLog") >= Long.parseLong(limit);
	}

	/**
	 * Whether the user's password has expired: it must be changed at the next logon (pwdLastSet 0),
	 * or it is older than the domain's maxPwdAge.
	 */
	public static Boolean isUserPasswordExpired(String loginName, String domainName) throws Exception
	{
		Properties user = UserUtil.getUserObjectDetails(loginName, domainName, new String[] {"pwdLastSet"});
		if(user == null || user.getProperty("pwdLastSet") == null)
		{
			return false;
		}
		long pwdLastSet = Long.parseLong(user.getProperty("pwdLastSet"));
		Properties domain = DomainHandler.getConfiguredValues(domainName, 1L);
		ArrayList<Properties> root = ADHandler.findObjects(domain, "(objectClass=domain)", new ArrayList(Arrays.asList("maxPwdAge")), 1);
		ArrayList maxAge = root.isEmpty() ? null : (ArrayList) root.get(0).get("maxPwdAge");
		// maxPwdAge is a negative count of 100-nanosecond intervals; 0 or none: passwords never expire
		long age = maxAge == null ? 0 : -Long.parseLong((String) maxAge.get(0));
		return pwdLastSet == 0 || (age > 0 && pwdLastSet + age < toFileTime(System.currentTimeMillis()));
	}

	private static void change(String domainName, String loginName, HttpServletRequest request) throws ADSSPException
	{
		Hashtable details = new Hashtable();
		details.put("DOMAIN_NAME", domainName);
		details.put("USER_NAME", loginName);
		details.put("OLD_PASSWORD", request.getParameter("oldPassword"));
		details.put("NEW_PASSWORD", request.getParameter("newPassword"));
		try
		{
			ADHandler.userMustChangePassword(1L, null, details);
		}
		catch(NativeException e)
		{
			throw new ADSSPException(e.getExceptionMsg());
		}
	}

	private static void modifyUser(String domainName, String userName, String userDN, Hashtable values) throws ADSSPException
	{
		try
		{
			String dn = userDN != null ? userDN : UserUtil.getUserDNFrmAD(domainName, userName);
			if(dn == null)
			{
				throw new ADSSPException("adssp.reset_unlock.accounts.username.error_invalid_not_enrolled");
			}
			ADHandler.modifyObject(DomainHandler.getConfiguredValues(domainName, 1L), dn, values);
		}
		catch(NativeException e)
		{
			throw new ADSSPException(e.getExceptionMsg());
		}
	}

	/** Milliseconds since 1970 as the directory's time: 100-nanosecond intervals since 1601. */
	private static long toFileTime(long millis)
	{
		return (millis + 11644473600000L) * 10000L;
	}
}
