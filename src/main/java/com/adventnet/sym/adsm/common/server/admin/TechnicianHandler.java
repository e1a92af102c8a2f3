package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/**
 * Technicians: logins given a role (ADSMLoginRole) other than the domain users' own, and the
 * actions each role holds (ADSMRoleAction). A technician of a configured domain signs in with the
 * domain's account; any other is an account of the program's own (AaaLogin without a domain, its
 * password in AaaPassword).
 */
public class TechnicianHandler
{
	private static final String ALGORITHM = "PBKDF2WithHmacSHA256";

	/**
	 * The name of the role of the login named loginName in the domain, that of the domain users'
	 * own role (10000) when it was given none; null when there is no such login.
	 */
	public static String getRoleName(String loginName, String domainName) throws Exception
	{
		Criteria login = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
			.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), ownDomain(domainName) ? null : domainName, QueryConstants.EQUAL, false));
		Persistence per = CommonUtil.getPersistence();
		Object loginId = per.get("AaaLogin", login).getFirstValue("AaaLogin", "LOGIN_ID");
		if(loginId == null)
		{
			return null;
		}
		Object role = per.get(Arrays.asList("ADSMLoginRole", "ADSMRole"), new Criteria(Column.getColumn("ADSMLoginRole", "LOGIN_ID"), loginId, QueryConstants.EQUAL)).getFirstValue("ADSMRole", "NAME");
		if(role == null)
		{
			role = per.get("ADSMRole", new Criteria(Column.getColumn("ADSMRole", "ROLE_ID"), 10000L, QueryConstants.EQUAL)).getFirstValue("ADSMRole", "NAME");
		}
		return (String) role;
	}

	/** Creates an account of the program's own with the password and the role; returns its LOGIN_ID. */
	public static Long createUser(String domainDN, String loginName, String password, Long roleId) throws Exception
	{
		Persistence per = CommonUtil.getPersistence();
		Object serviceId = per.get("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), "System", QueryConstants.EQUAL)).getFirstValue("AaaService", "SERVICE_ID");
		Row user = new Row("AaaUser");
		user.set("FIRST_NAME", loginName);
		add(user);
		Row login = new Row("AaaLogin");
		login.set("USER_ID", user.get("USER_ID"));
		login.set("NAME", loginName);
		Row pwd = new Row("AaaPassword");
		setPassword(pwd, password);
		add(login, pwd);
		Row account = new Row("AaaAccount");
		account.set("LOGIN_ID", login.get("LOGIN_ID"));
		account.set("SERVICE_ID", serviceId);
		add(account);
		Row accPwd = new Row("AaaAccPassword");
		accPwd.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
		accPwd.set("PASSWORD_ID", pwd.get("PASSWORD_ID"));
		add(accPwd);
		Long loginId = (Long) login.get("LOGIN_ID");
		changeRoleID(loginId, roleId, "");
		return loginId;
	}

	/** Gives the login the role; false when the role does not exist. */
	public static boolean changeRoleID(Long loginId, Long roleId, String roleName) throws Exception
	{
		Persistence per = CommonUtil.getPersistence();
		if(per.get("ADSMRole", new Criteria(Column.getColumn("ADSMRole", "ROLE_ID"), roleId, QueryConstants.EQUAL)).isEmpty())
		{
			return false;
		}
		per.delete(new Criteria(Column.getColumn("ADSMLoginRole", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		Row row = new Row("ADSMLoginRole");
		row.set("LOGIN_ID", loginId);
		row.set("ROLE_ID", roleId);
		add(row);
		return true;
	}

	/** Replaces the password of the login's own account (with a new salt). */
	public static void changePassword(Long loginId, String password) throws Exception
	{
		Persistence per = CommonUtil.getPersistence();
		Object passwordId = per.get(Arrays.asList("AaaAccount", "AaaAccPassword"), new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL))
			.getFirstValue("AaaAccPassword", "PASSWORD_ID");
		if(passwordId == null)
		{
			throw new IllegalArgumentException("adssp.exception.java.user_role_not_updated");
		}
		Row pwd = new Row("AaaPassword");
		setPassword(pwd, password);
		UpdateQuery update = new UpdateQueryImpl("AaaPassword");
		update.setCriteria(new Criteria(Column.getColumn("AaaPassword", "PASSWORD_ID"), passwordId, QueryConstants.EQUAL));
		for(String column : new String[]{"PASSWORD", "SALT", "ALGORITHM"})
		{
			update.setUpdateColumn(column, pwd.get(column));
		}
		per.update(update);
	}

	/** Drops what the login kept as a technician: its personal settings and locale. */
	public static void deleteTechnicianProperties(Long loginId) throws Exception
	{
		Persistence per = CommonUtil.getPersistence();
		per.delete(new Criteria(Column.getColumn("ADSMUserPersonal", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		per.delete(new Criteria(Column.getColumn("ADSMUserLocale", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
	}

	/** Grants (enable) or withdraws the action from the role; false when the role does not exist. */
	public static boolean changePermission(Long roleId, Long actionId, boolean enable) throws Exception
	{
		Persistence per = CommonUtil.getPersistence();
		if(per.get("ADSMRole", new Criteria(Column.getColumn("ADSMRole", "ROLE_ID"), roleId, QueryConstants.EQUAL)).isEmpty())
		{
			return false;
		}
		Criteria action = new Criteria(Column.getColumn("ADSMRoleAction", "ROLE_ID"), roleId, QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("ADSMRoleAction", "ACTION_ID"), actionId, QueryConstants.EQUAL));
		per.delete(action);
		if(enable)
		{
			Row row = new Row("ADSMRoleAction");
			row.set("ROLE_ID", roleId);
			row.set("ACTION_ID", actionId);
			add(row);
		}
		return true;
	}

	/** A domain name that no configured domain has names the program's own accounts. */
	private static boolean ownDomain(String domainName)
	{
		return DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_NAME") == null;
	}

	/** Inserts the rows; their generated keys are then set. */
	private static void add(Row... rows) throws Exception
	{
		Persistence per = CommonUtil.getPersistence();
		DataObject dobj = per.constructDataObject();
		for(Row row : rows)
		{
			dobj.addRow(row);
		}
		per.add(dobj);
	}

	private static void setPassword(Row pwd, String password)
	{
		byte[] random = new byte[16];
		new SecureRandom().nextBytes(random);
		String salt = Base64.getEncoder().encodeToString(random);
		pwd.set("PASSWORD", AuthUtil.getEncryptedPassword(password, salt, ALGORITHM));
		pwd.set("SALT", salt);
		pwd.set("ALGORITHM", ALGORITHM);
	}
}
