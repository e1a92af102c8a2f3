package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.manageengine.ads.fw.mail.MailHandler;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ServerUtil
{
	private static Logger logger = Logger.getLogger(ServerUtil.class.getName());
	private static final String[] PROXY_COLUMNS = {"SERVER_NAME", "PORT", "USER_NAME", "PASSWORD"};

	/** Whether the API settings of the licensed SMS gateway add-on are applied: the parameter SMS_ADDON_PROVIDER names its provider. */
	public static boolean isSMSAddonConfigured()
	{
		return ADSMPersUtil.getSyMParameter("SMS_ADDON_PROVIDER") != null;
	}

	/** The SMS sent through the provider: the parameter SMS_SENT_COUNT_<provider>, 0 before the first. */
	public static long getSMSSentCount(String providerName)
	{
		String count = ADSMPersUtil.getSyMParameter("SMS_SENT_COUNT_" + providerName);
		return count == null ? 0 : Long.parseLong(count);
	}

	/** The stored proxy row as Strings (a missing value as ""); empty when no proxy is set. */
	public static Properties getProxySettings() throws Exception
	{
		Properties proxy = new Properties();
		DataObject dobj = CommonUtil.getPersistence().get("ADSProxySettings", (Criteria) null);
		if(!dobj.isEmpty())
		{
			Row row = dobj.getFirstRow("ADSProxySettings");
			for(String column : PROXY_COLUMNS)
			{
				proxy.setProperty(column, row.get(column) == null ? "" : row.get(column).toString());
			}
		}
		return proxy;
	}

	/** Makes the stored proxy the JVM's proxy for http and https; nothing changes without one. */
	public static void setSystemProxySettings()
	{
		try
		{
			Properties proxy = getProxySettings();
			if(proxy.isEmpty())
			{
				return;
			}
			for(String scheme : new String[]{"http", "https"})
			{
				System.setProperty(scheme + ".proxyHost", proxy.getProperty("SERVER_NAME"));
				System.setProperty(scheme + ".proxyPort", proxy.getProperty("PORT"));
				System.setProperty(scheme + ".proxyUser", proxy.getProperty("USER_NAME"));
				System.setProperty(scheme + ".proxyPassword", proxy.getProperty("PASSWORD"));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Proxy settings not applied", e);
		}
	}

	/** MAIL_SERVER, MAIL_PORT and ADMIN_MAIL_ID of the stored mail settings; MAIL_SERVER is "" when none is set. */
	public static Properties getMailServerSettings() throws Exception
	{
		Properties settings = new Properties();
		settings.setProperty("MAIL_SERVER", "");
		JSONObject stored = MailHandler.getMailSettings();
		for(Iterator names = stored.keys(); names.hasNext();)
		{
			String name = (String) names.next();
			settings.setProperty(name, stored.optString(name));
		}
		return settings;
	}

	/**
	 * The stored settings of the SMS gateway (parameter SMS_SETTINGS, JSON): SELECTED_PROVIDER, the
	 * gateway's URL, the names of its NUMBER_PARAM and MESSAGE_PARAM and further PARAMS; empty when none is set.
	 */
	public static JSONObject getSMSSettings() throws Exception
	{
		String settings = ADSMPersUtil.getSyMParameter("SMS_SETTINGS");
		return settings == null ? new JSONObject() : new JSONObject(settings);
	}
}
