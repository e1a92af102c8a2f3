package com.adventnet.sym.adsm.common.server.sso;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;

import javax.naming.NameAlreadyBoundException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.LdapContext;

import org.json.JSONObject;

/**
 * Windows integrated sign-on per domain (ADSMSSOSettings): the computer account through which the
 * NTLM service checks the domain's users (ACCOUNT_NAME without the trailing $, PASSWORD) and the
 * domain's DNS servers and site.
 */
public class NTLMHandler
{
	private static final String TABLE = "ADSMSSOSettings";
	private static final String[] COLUMNS = {"ACCOUNT_NAME", "PASSWORD", "DNS_SERVERS", "DNS_SITE"};

	/**
	 * {domain: Properties} with the domain's settings for the NTLM service and the domain's own
	 * (HOST_NAME, LDAP_PORT, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT); empty when the domain has none.
	 */
	public static JSONObject getSSOProps(String domainName) throws Exception
	{
		JSONObject result = new JSONObject();
		Row row = row(domainName);
		if (row != null)
		{
			Properties props = DomainHandler.getConfiguredValues(domainName, null);
			props.remove("USER_NAME");
			for (String column : COLUMNS)
			{
				if (row.get(column) != null)
				{
					props.setProperty(column, (String) row.get(column));
				}
			}
			result.put(domainName, (Object) props); // kept as Properties, as the filter reads it
		}
		return result;
	}

	/** For the settings page: {domain: {ACCOUNT_NAME, DNS_SERVERS, DNS_SITE}} of the domains that have settings. */
	public static Object getSSOProps(ArrayList<String> domainNames) throws Exception
	{
		JSONObject result = new JSONObject();
		for (String domainName : domainNames)
		{
			Row row = row(domainName);
			if (row != null)
			{
				result.put(domainName, new JSONObject().put("ACCOUNT_NAME", row.get("ACCOUNT_NAME"))
					.put("DNS_SERVERS", row.get("DNS_SERVERS")).put("DNS_SITE", row.get("DNS_SITE")));
			}
		}
		return result;
	}

	/**
	 * Stores the domain's settings after creating the computer account in the domain (as the domain's
	 * configured user) or, for an existing account, signing in with it. Failures throw with a
	 * resource key as message.
	 */
	public static void setSSOProps(String domainName, Properties props, boolean createComputerAccount) throws Exception
	{
		String account = props.getProperty("ACCOUNT_NAME").trim();
		if (account.isEmpty())
		{
			throw new Exception("adssp.admin.sso.computer_account_empty");
		}
		Properties domain = DomainHandler.getConfiguredValues(domainName, null);
		if (createComputerAccount)
		{
			BasicAttributes attrs = new BasicAttributes(true);
			BasicAttribute classes = new BasicAttribute("objectClass");
			for (String c : new String[] {"top", "person", "organizationalPerson", "user", "computer"})
			{
				classes.add(c);
			}
			attrs.put(classes);
			attrs.put("cn", account);
			attrs.put("sn", account);
			attrs.put("sAMAccountName", account + "$");
			attrs.put("userAccountControl", "4096");
			attrs.put("unicodePwd", ("\"" + props.getProperty("PASSWORD") + "\"").getBytes(StandardCharsets.UTF_16LE));
			LdapContext ctx = ADHandler.getContext(domain);
			try
			{
				ctx.createSubcontext("CN=" + account + ",CN=Computers," + domain.getProperty("DEFAULT_NAMING_CONTEXT"), attrs).close();
			}
			catch (NameAlreadyBoundException e)
			{
				throw new Exception("adssp.config.admin_tools.sso.config_already_exists");
			}
			finally
			{
				ctx.close();
			}
		}
		else
		{
			domain.setProperty("USER_NAME", domain.getProperty("DOMAIN_FLAT_NAME") + "\\" + account + "$");
			domain.setProperty("PASSWORD", props.getProperty("PASSWORD"));
			ADHandler.getContext(domain).close();
		}
		Persistence per = CommonUtil.getPersistence();
		per.delete(new Criteria(new Column(TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
		DataObject dobj = per.constructDataObject();
		Row row = new Row(TABLE);
		row.set("DOMAIN_NAME", domainName);
		for (String column : COLUMNS)
		{
			row.set(column, column.equals("ACCOUNT_NAME") ? account : props.getProperty(column));
		}
		dobj.addRow(row);
		per.add(dobj);
	}

	private static Row row(String domainName) throws Exception
	{
		return CommonUtil.getPersistence().get(TABLE, new Criteria(new Column(TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false)).getFirstRow(TABLE);
	}
}
