package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The personal settings of each login, one ADSMUserPersonal row per setting name, and the users'
 * directory details, read from the user's domain.
 */
public class UserUtil
{
	private static Logger logger = Logger.getLogger(UserUtil.class.getName());

	/** "user@domain" and "DOMAIN\\user" name their own domain; a plain name keeps the given one. */
	public static Hashtable getUserNameAndDomainName(String userName, String domainName)
	{
		Hashtable names = new Hashtable();
		int at = userName.lastIndexOf('@');
		int slash = userName.indexOf('\\');
		if(slash > 0)
		{
			String flatName = userName.substring(0, slash);
			String dnsName = DomainHandler.getDomainData("DOMAIN_FLAT_NAME", flatName, "DOMAIN_NAME");
			domainName = dnsName != null ? dnsName : flatName;
			userName = userName.substring(slash + 1);
		}
		else if(at > 0)
		{
			domainName = userName.substring(at + 1);
			userName = userName.substring(0, at);
		}
		names.put("userName", userName);
		names.put("domainName", domainName == null ? "" : domainName);
		return names;
	}

	/** The attributes of the user (by sAMAccountName) as text, the first value of each; null when the user is not found. */
	public static Properties getUserObjectDetails(String userName, String domainName, String[] attrs) throws Exception
	{
		Properties found = getUserObjectDetails(userName, domainName, attrs, true, false);
		if(!found.containsKey("distinguishedName"))
		{
			return null;
		}
		Properties text = new Properties();
		for(Object name : found.keySet())
		{
			Object values = found.get(name);
			if(values instanceof ArrayList && !((ArrayList) values).isEmpty())
			{
				text.setProperty((String) name, String.valueOf(((ArrayList) values).get(0)));
			}
		}
		return text;
	}

	/**
	 * The attributes of the user as lists of values, with samAccountName and distinguishedName;
	 * empty when no user of that sAMAccountName is in the domain, ERR_CODE/ERR_MSG when the domain
	 * cannot be read. With otherLoginAttributes the name may also be the value of an enabled other
	 * sign-in attribute (DomainUtil); multipleAccountsMatched tells when it names more than one user.
	 */
	public static Properties getUserObjectDetails(String userName, String domainName, String[] attrs, boolean needDN, boolean otherLoginAttributes)
	{
		Properties user = new Properties();
		try
		{
			Properties domain = DomainHandler.getConfiguredValues(domainName, 1L);
			domain.setProperty("NEED_DN", "true");
			ArrayList names = new ArrayList(Arrays.asList(attrs));
			names.add("sAMAccountName");
			StringBuilder filter = new StringBuilder("(|(sAMAccountName=").append(ADHandler.escapeFilter(userName)).append(')');
			for(Properties attr : otherLoginAttributes ? DomainUtil.getLoginAttributeList() : new ArrayList<Properties>())
			{
				if(Boolean.TRUE.equals(attr.get("ENABLE_STATUS")))
				{
					filter.append('(').append(attr.get("LDAP_NAME")).append('=').append(ADHandler.escapeFilter(userName)).append(')');
				}
			}
			ArrayList<Properties> found = ADHandler.findObjects(domain, "(&(objectClass=user)" + filter + "))", names, 2);
			user.put("multipleAccountsMatched", found.size() > 1);
			if(found.size() == 1)
			{
				user.putAll(found.get(0));
				user.put("samAccountName", user.remove("sAMAccountName"));
				user.put("domainName", domain.getProperty("DOMAIN_NAME"));
				for(String name : attrs)
				{
					if(!user.containsKey(name))
					{
						user.put(name, new ArrayList());
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Cannot read " + userName + " of " + domainName + ": " + e.getMessage());
			user.clear();
			user.put("ERR_CODE", "-1");
			user.put("ERR_MSG", e.getMessage());
		}
		return user;
	}

	/** The user's distinguished name; null when the user is not found. */
	public static String getUserDNFrmAD(String domainName, String userName)
	{
		ArrayList dn = (ArrayList) getUserObjectDetails(userName, domainName, new String[0], true, false).get("distinguishedName");
		return dn == null ? null : (String) dn.get(0);
	}

	/** Puts the login's AaaLogin columns named into the JSON (and returns it). */
	public static JSONObject getUserDetailsFromLoginId(Long loginId, String[] columns, JSONObject details) throws Exception
	{
		Row login = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL)).getFirstRow("AaaLogin");
		for(String column : columns)
		{
			details.put(column, login.get(column));
		}
		return details;
	}

	/** The column (OBJECT_GUID, PSO_RESULTANT, ...) of the user's row in the domain's user table; null when the user or the column is not loaded. */
	public static String getReqUserAttribute(String loginName, String domainName, String column)
	{
		try
		{
			String table = CommonUtil.getDomainUserTableName(domainName);
			Object value = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "SAM_ACCOUNT_NAME"), loginName, QueryConstants.EQUAL, false)).getFirstValue(table, column);
			return value == null ? null : value.toString();
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "No " + column + " for " + loginName + " of " + domainName + ": " + e.getMessage());
			return null;
		}
	}

	/** The column of the login's user in the domain's user table; null when the user is not there. */
	public static String getReqUserAttribute(Long loginId, String column)
	{
		try
		{
			JSONObject login = getUserDetailsFromLoginId(loginId, new String[] {"NAME", "DOMAINNAME"}, new JSONObject());
			return getReqUserAttribute(login.getString("NAME"), login.getString("DOMAINNAME"), column);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "No " + column + " for the login " + loginId + ": " + e.getMessage());
			return null;
		}
	}

	/** The user's objectSid; null when the user is not found. */
	public static String getSID(String domainName, String loginName) throws Exception
	{
		Properties user = getUserObjectDetails(loginName, domainName, new String[] {"objectSid"});
		return user == null ? null : user.getProperty("objectSid");
	}

	/** The user's objectGUID, distinguishedName and sAMAccountName as text; empty when the user is not found. */
	public static Properties getUserData(String domainName, String loginName) throws Exception
	{
		Properties user = getUserObjectDetails(loginName, domainName, new String[] {"objectGUID"});
		return user == null ? new Properties() : user;
	}

	/** The attributes (lists of values) of the user in the domain of domainProps; only those the user has. */
	public static Properties getObjValList(String loginName, Properties domainProps, ArrayList<String> attrs)
	{
		Properties user = getUserObjectDetails(loginName, domainProps.getProperty("DOMAIN_NAME"), attrs.toArray(new String[attrs.size()]), true, false);
		for(String attr : attrs)
		{
			if(user.get(attr) instanceof ArrayList && ((ArrayList) user.get(attr)).isEmpty())
			{
				user.remove(attr);
			}
		}
		return user;
	}

	public static Hashtable getUserPersonal(Long loginId, ArrayList names) throws Exception
	{
		return getUserPersonal(loginId, (String[]) names.toArray(new String[names.size()]));
	}

	/**
	 * Whether the user's password was set anew since it was last seen: the directory's pwdLastSet
	 * differs from the one stored with the login (PASSWORD_LAST_SET), which then takes its place.
	 */
	public static boolean comparePwdLastSet(String loginName, String domainName, Long loginId, String pwdLastSet) throws Exception
	{
		Properties stored = getUserTempPwd(loginId);
		if(pwdLastSet == null || pwdLastSet.equals(stored.getProperty("PASSWORD_LAST_SET")))
		{
			return false;
		}
		Hashtable value = new Hashtable();
		value.put("PASSWORD_LAST_SET", pwdLastSet);
		setUserPersonal(loginId, value);
		return true;
	}

	/** TEMP_PWD ("-" when none) and PASSWORD_LAST_SET (the user's pwdLastSet when it was set), kept with the login's personal settings. */
	public static Properties getUserTempPwd(Long loginId) throws Exception
	{
		Hashtable stored = getUserPersonal(loginId, new String[] {"TEMP_PWD", "PASSWORD_LAST_SET"});
		Properties values = new Properties();
		values.setProperty("TEMP_PWD", stored.get("TEMP_PWD") == null ? "-" : (String) stored.get("TEMP_PWD"));
		if(stored.get("PASSWORD_LAST_SET") != null)
		{
			values.setProperty("PASSWORD_LAST_SET", (String) stored.get("PASSWORD_LAST_SET"));
		}
		return values;
	}

	/** Keeps the temporary password the user's password was reset to, with the pwdLastSet it got. */
	public static void setUserTempPwd(String pwdLastSet, String tempPassword, Long loginId, String objectGUID) throws Exception
	{
		Hashtable values = new Hashtable();
		values.put("TEMP_PWD", tempPassword);
		values.put("PASSWORD_LAST_SET", pwdLastSet);
		setUserPersonal(loginId, values);
	}

	/**
	 * The users (their rows of the domain's user table, as column -> value) whose SEARCH_COLUMNS hold
	 * SEARCH_STRING in any letter case; when OU_GUID_LIST or GROUP_GUID_LIST name OUs or groups, only
	 * those under one of the OUs or members of one of the groups.
	 */
	public static ArrayList getUsersList(Hashtable query) throws Exception
	{
		String domainName = (String) query.get("DOMAIN_NAME");
		String table = CommonUtil.getDomainUserTableName(domainName);
		Criteria criteria = null;
		for(String column : (String[]) query.get("SEARCH_COLUMNS"))
		{
			Criteria one = new Criteria(Column.getColumn(table, column), query.get("SEARCH_STRING"), QueryConstants.EQUAL, false);
			criteria = criteria == null ? one : criteria.or(one);
		}
		Properties domain = DomainHandler.getConfiguredValues(domainName, 1L);
		domain.setProperty("NEED_DN", "true");
		ArrayList<String> ous = new ArrayList<String>();
		ArrayList members = new ArrayList();
		for(Object guid : (ArrayList) query.get("OU_GUID_LIST"))
		{
			ArrayList dn = (ArrayList) ADHandler.getObjectFromGUID(domain, (String) guid, new ArrayList<String>()).get("distinguishedName");
			ous.add(dn == null ? "-" : ("," + dn.get(0)).toLowerCase(Locale.ENGLISH));
		}
		for(Object guid : (ArrayList) query.get("GROUP_GUID_LIST"))
		{
			ArrayList member = (ArrayList) ADHandler.getObjectFromGUID(domain, (String) guid, new ArrayList<String>(Arrays.asList("member"))).get("member");
			for(int i = 0; member != null && i < member.size(); i++)
			{
				members.add(((String) member.get(i)).toLowerCase(Locale.ENGLISH));
			}
		}
		boolean scoped = !ous.isEmpty() || !((ArrayList) query.get("GROUP_GUID_LIST")).isEmpty();
		ArrayList users = new ArrayList();
		for(Iterator rows = CommonUtil.getPersistence().get(table, criteria).getRows(table); rows.hasNext();)
		{
			Row row = (Row) rows.next();
			String dn = String.valueOf(row.get("DN_STRING")).toLowerCase(Locale.ENGLISH);
			boolean inScope = !scoped || members.contains(dn);
			for(int i = 0; !inScope && i < ous.size(); i++)
			{
				inScope = dn.endsWith(ous.get(i));
			}
			if(inScope)
			{
				Properties user = new Properties();
				for(Object column : row.getColumns())
				{
					if(row.get((String) column) != null)
					{
						user.put(column, row.get((String) column));
					}
				}
				users.add(user);
			}
		}
		return users;
	}

	/** Stores each setting of the table in place of the login's earlier value. */
	public static void setUserPersonal(Long loginId, Hashtable props) throws Exception
	{
		Persistence pers = CommonUtil.getPersistence();
		DataObject dobj = pers.constructDataObject();
		for (Object name : props.keySet())
		{
			Row row = new Row("ADSMUserPersonal");
			row.set("LOGIN_ID", loginId);
			row.set("PARAM_NAME", name);
			pers.delete(row);
			row.set("PARAM_VALUE", props.get(name));
			dobj.addRow(row);
		}
		pers.add(dobj);
	}

	/** The login's values of the named settings; a setting never stored is absent. */
	public static Hashtable getUserPersonal(Long loginId, String[] names) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ADSMUserPersonal", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("ADSMUserPersonal", "PARAM_NAME"), names, QueryConstants.IN, true));
		Iterator rows = CommonUtil.getPersistence().get("ADSMUserPersonal", criteria).getRows("ADSMUserPersonal");
		Hashtable values = new Hashtable();
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			values.put(row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
		}
		return values;
	}
}
