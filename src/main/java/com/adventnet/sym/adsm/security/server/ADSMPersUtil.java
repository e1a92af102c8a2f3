package com.adventnet.sym.adsm.security.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.iam.CryptoUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.start.util.SDInstallUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The program's global settings: the name/value parameters (SyMParameter), the server's language
 * (parameters LANGUAGE and COUNTRY), the locales a user may choose (ADSMLocale), and the web
 * server's HTTPS settings (SDInstallUtil: ssl.port, ssl.keystorePass; the keystore password kept
 * encrypted as parameter KEYSTORE_PASSWORD under a secret of this installation, KEYSTORE_SECRET).
 */
public class ADSMPersUtil
{
	private static Logger logger = Logger.getLogger(ADSMPersUtil.class.getName());
	private static final String[] LANGUAGE_KEYS = {"LANGUAGE", "COUNTRY"};	// No I18N

	/** The value of the parameter; null when it was never set. */
	public static String getSyMParameter(String name)
	{
		try
		{
			return readSyMParameter(name);
		}
		catch (IllegalStateException e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e.getCause());
			return null;
		}
	}

	/** The parameter's value, null when it is not set; a failed read throws, so no caller takes it for unset. */
	public static String readSyMParameter(String name)
	{
		try
		{
			DataObject dobj = CommonUtil.getPersistence().get("SyMParameter", parameterRow(name));
			return dobj.isEmpty() ? null : (String) dobj.getFirstValue("SyMParameter", "PARAM_VALUE");
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot read parameter " + name, e);
		}
	}

	public static void updateSyMParameter(String name, String value)
	{
		try
		{
			Persistence pers = CommonUtil.getPersistence();
			DataObject dobj = pers.get("SyMParameter", parameterRow(name));
			Row row = dobj.isEmpty() ? parameterRow(name) : dobj.getFirstRow("SyMParameter");
			row.set("PARAM_VALUE", value);
			if (dobj.isEmpty())
			{
				dobj.addRow(row);
				pers.add(dobj);
			}
			else
			{
				dobj.updateRow(row);
				pers.update(dobj);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Cannot store parameter " + name, e);
			throw new IllegalStateException("Cannot store parameter " + name, e);
		}
	}

	private static Row parameterRow(String name)
	{
		Row row = new Row("SyMParameter");
		row.set("PARAM_NAME", name);
		return row;
	}

	/** LANGUAGE and COUNTRY of the server's language; empty until it is set. */
	public static Properties getLanguageSettings()
	{
		Properties settings = new Properties();
		for (String key : LANGUAGE_KEYS)
		{
			String value = getSyMParameter(key);
			if (value != null)
			{
				settings.setProperty(key, value);
			}
		}
		return settings;
	}

	/** Sets the server's language; null takes the language of the machine. */
	public static void changeLanguageSettings(Properties settings)
	{
		if (settings == null)
		{
			settings = new Properties();
			settings.setProperty("LANGUAGE", Locale.getDefault().getLanguage());
			settings.setProperty("COUNTRY", Locale.getDefault().getCountry());
		}
		for (String key : LANGUAGE_KEYS)
		{
			updateSyMParameter(key, settings.getProperty(key, ""));
		}
	}

	/** The locales a user may choose, by LOCALE_ID: LOCALE_ID, LOCALE_DISPLAY (a bundle key), LANGUAGE_CODE, COUNTRY_CODE. */
	public static JSONArray getLocaleSettings() throws Exception
	{
		TreeMap<Long, JSONObject> locales = new TreeMap<Long, JSONObject>();
		Iterator rows = CommonUtil.getPersistence().get("ADSMLocale", (Row) null).getRows("ADSMLocale");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			JSONObject locale = new JSONObject();
			for (Object column : row.getColumns())
			{
				locale.put((String) column, row.get((String) column));
			}
			locales.put((Long) row.get("LOCALE_ID"), locale);
		}
		return new JSONArray(locales.values());
	}

	/** The service (AaaService NAME) the login's account belongs to; null when there is no such login. */
	public static String getServiceName(String loginName) throws Exception
	{
		Criteria byName = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL);
		DataObject dobj = CommonUtil.getPersistence().get(Arrays.asList("AaaLogin", "AaaAccount", "AaaService"), byName);
		return dobj.isEmpty() ? null : (String) dobj.getFirstValue("AaaService", "NAME");
	}

	/** Whether the web server serves HTTPS (parameter SSL). */
	public static boolean checkSSL()
	{
		return Boolean.parseBoolean(getSyMParameter("SSL"));
	}

	public static void enableSSLPort(int port) throws IOException
	{
		SDInstallUtil.updateWebServerSettings("ssl.port", String.valueOf(port));
	}

	public static void disableSSLPort() throws IOException
	{
		SDInstallUtil.updateWebServerSettings("ssl.port", null);
	}

	/** The keystore password in the web server's settings (the argument names the host's Server.xml). */
	public static String getKeyStorePassword(String serverXmlPath) throws IOException
	{
		return PersistenceInitializer.loadConf("launcher.conf").getProperty("ssl.keystorePass");
	}

	public static void setKeyStorePassword(String serverXmlPath, String value) throws IOException
	{
		SDInstallUtil.updateWebServerSettings("ssl.keystorePass", value);
	}

	public static void setEncryptedKeyStorePassword(String password) throws Exception
	{
		updateSyMParameter("KEYSTORE_PASSWORD", CryptoUtil.encrypt(keystoreKey(), password));
	}

	/** The stored keystore password in clear; null when none is stored. */
	public static String getEncryptedKeyStorePassword() throws Exception
	{
		String stored = getSyMParameter("KEYSTORE_PASSWORD");
		return stored == null ? null : CryptoUtil.decrypt(keystoreKey(), stored);
	}

	private static synchronized String keystoreKey()
	{
		String secret = readSyMParameter("KEYSTORE_SECRET");
		if (secret == null)
		{
			secret = UUID.randomUUID().toString();
			updateSyMParameter("KEYSTORE_SECRET", secret);
		}
		System.setProperty("com.adventnet.iam.crypto.key.keystore", secret);
		return "keystore";
	}

	/** The framework account's row (AaaAccount). */
	public static Row getUserAccountSettings(Long accountId) throws Exception
	{
		return CommonUtil.getPersistence().get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL)).getFirstRow("AaaAccount");
	}
	/** The stored mail server settings (ServerUtil.getMailServerSettings). */
	public static Properties getMailServerSettings() throws Exception
	{
		return com.adventnet.sym.adsm.common.server.util.ServerUtil.getMailServerSettings();
	}
}
