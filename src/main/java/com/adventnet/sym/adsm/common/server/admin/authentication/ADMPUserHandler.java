package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADSSPException;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class ADMPUserHandler
{
	/** The action ids the role of the signed-in login holds (ADSMLoginRole, ADSMRoleAction). */
	public static ArrayList<Long> getRoleActions(HttpServletRequest request)
	{
		try
		{
			ArrayList<Long> actions = new ArrayList<Long>();
			Criteria byLogin = new Criteria(Column.getColumn("ADSMLoginRole", "LOGIN_ID"), AuthUtil.getUserCredential().getLoginId(), QueryConstants.EQUAL);
			Iterator rows = CommonUtil.getPersistence().get(Arrays.asList("ADSMLoginRole", "ADSMRole", "ADSMRoleAction"), byLogin).getRows("ADSMRoleAction");
			while (rows.hasNext())
			{
				actions.add((Long) ((Row) rows.next()).get("ACTION_ID"));
			}
			return actions;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot read the actions of the signed-in role", e);
		}
	}

	/** Whether the login is a domain user (AaaLogin with a DOMAINNAME) given a role other than the domain users' own (10000). */
	public static Boolean isDomainUserTechnician(Long loginId)
	{
		try
		{
			Persistence pers = CommonUtil.getPersistence();
			Criteria otherRole = new Criteria(Column.getColumn("ADSMLoginRole", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ADSMLoginRole", "ROLE_ID"), 10000L, QueryConstants.NOT_EQUAL));
			Criteria domainLogin = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), null, QueryConstants.NOT_EQUAL));
			return !pers.get("ADSMLoginRole", otherRole).isEmpty() && !pers.get("AaaLogin", domainLogin).isEmpty();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot read the role of login " + loginId, e);
		}
	}

	/** The domain users holding a licence seat: the logins (AaaLogin) that belong to a domain. */
	public static int getADMPUsersCount() throws Exception
	{
		return Math.max(0, CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), null, QueryConstants.NOT_EQUAL)).size("AaaLogin"));
	}

	/**
	 * Gives the domain user a licence seat: a login of the domain with an account of the service
	 * System. Refused with "adssp.reset_unlock.accounts.license_exceeded" when every seat of the
	 * licence is taken. Returns the new LOGIN_ID.
	 */
	public static Long addDomainUser(String loginName, String domainName) throws Exception
	{
		if(LicenseUtil.isUserCountExceeded())
		{
			throw new ADSSPException("adssp.reset_unlock.accounts.license_exceeded");
		}
		Persistence pers = CommonUtil.getPersistence();
		Object serviceId = pers.get("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), "System", QueryConstants.EQUAL)).getFirstValue("AaaService", "SERVICE_ID");
		DataObject dobj = pers.constructDataObject();
		Row user = new Row("AaaUser");
		user.set("FIRST_NAME", loginName);
		Row login = new Row("AaaLogin");
		login.set("USER_ID", user.get("USER_ID"));
		login.set("NAME", loginName);
		login.set("DOMAINNAME", domainName);
		Row account = new Row("AaaAccount");
		account.set("LOGIN_ID", login.get("LOGIN_ID"));
		account.set("SERVICE_ID", serviceId);
		dobj.addRow(user);
		dobj.addRow(login);
		dobj.addRow(account);
		pers.add(dobj);
		return (Long) login.get("LOGIN_ID");
	}

	/**
	 * Gives the domain user of the DN (its sAMAccountName read from the domain) a login with the
	 * role; returns the LOGIN_ID.
	 */
	public static Long addUser(String userDN, String domainName, boolean isTechnician, Long roleId, String description) throws Exception
	{
		Properties domain = DomainHandler.getConfiguredValues(domainName, null);
		final String[] name = new String[1];
		ADHandler.getObjects(domain, userDN, new ArrayList(Arrays.asList("sAMAccountName")), "(objectClass=user)", new NativeListener()
		{
			public void addRow(Properties prop)
			{
				name[0] = (String) ((List) prop.get("sAMAccountName")).get(0);
			}

			public void addRowForGina(Properties prop, String extra)
			{
			}

			public boolean isCompleted()
			{
				return name[0] != null;
			}

			public void waitForCompletion()
			{
			}
		});
		if(name[0] == null)
		{
			throw new ADSSPException("adssp.exception.java.user_role_not_updated");
		}
		Long loginId = addDomainUser(name[0], domainName);
		TechnicianHandler.changeRoleID(loginId, roleId, "");
		return loginId;
	}

	/** Removes the login, its accounts and its role; false when there was no such login. */
	public static boolean deleteADMPUser(Long loginId) throws Exception
	{
		Persistence pers = CommonUtil.getPersistence();
		Object userId = pers.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL)).getFirstValue("AaaLogin", "USER_ID");
		if(userId == null)
		{
			return false;
		}
		pers.delete(new Criteria(Column.getColumn("ADSMLoginRole", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		pers.delete(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
		return true;
	}
	/** The login id of the domain user; null when the user has none. */
	public static Long getLoginId(String loginName, String domainName) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
			.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
		return (Long) CommonUtil.getPersistence().get("AaaLogin", criteria).getFirstValue("AaaLogin", "LOGIN_ID");
	}

	/** Gives the login the user's new sAMAccountName. */
	public static void updateUserName(Long loginId, String loginName) throws Exception
	{
		Persistence pers = CommonUtil.getPersistence();
		DataObject login = pers.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		Row row = login.getFirstRow("AaaLogin");
		row.set("NAME", loginName);
		login.updateRow(row);
		pers.update(login);
	}
}
