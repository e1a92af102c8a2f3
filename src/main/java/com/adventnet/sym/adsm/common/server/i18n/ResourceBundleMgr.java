/*
 * Keeps one shared manager that caches one AdventNetResourceBundle per locale and works out which
 * locale a request should use. The lookup order is the USER_LOCALE session attribute, then the
 * user's stored choice, then the browser's locale from I18NUtil. A stored choice is an
 * ADSMUserLocale row that links a LOGIN_ID to a LOCALE_ID, and the matching ADSMLocale row gives
 * the language and country codes. Database read errors are logged and treated as having no choice.
 * setLocale applies the resolved locale to the response and to JSTL formatting.
 */
package com.adventnet.sym.adsm.common.server.i18n;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.manageengine.ads.fw.i18n.I18NUtil;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

/**
 * The program's bundles by locale, and the locale of each client: the one kept in the session,
 * else the one the user chose (ADSMUserLocale), else the browser's.
 */
public class ResourceBundleMgr
{
	private static Logger logger = Logger.getLogger(ResourceBundleMgr.class.getName());
	/**
	 * Created eagerly, and the private constructor keeps this the only instance.
	 */
	private static ResourceBundleMgr mgr = new ResourceBundleMgr();
	/**
	 * ConcurrentHashMap rejects null keys, which is why getBundle(Locale) sends a null locale
	 * elsewhere first.
	 */
	private final Map<Locale, AdventNetResourceBundle> bundles = new ConcurrentHashMap<Locale, AdventNetResourceBundle>();

	public static ResourceBundleMgr getInstance()
	{
		return mgr;
	}

	private ResourceBundleMgr()
	{
	}

	/** The bundle in the server's language. */
	public AdventNetResourceBundle getBundle()
	{
		Properties lang = ADSMPersUtil.getLanguageSettings();
		// Each part falls back on its own to the JVM default when the stored language settings
		// lack LANGUAGE or COUNTRY.
		return getBundle(new Locale(lang.getProperty("LANGUAGE", Locale.getDefault().getLanguage()), lang.getProperty("COUNTRY", Locale.getDefault().getCountry())));
	}

	public AdventNetResourceBundle getBundle(HttpServletRequest request)
	{
		return getBundle(getClientLocale(request));
	}

	public AdventNetResourceBundle getBundle(Locale locale)
	{
		if (locale == null)
		{
			return getBundle();
		}
		AdventNetResourceBundle bundle = bundles.get(locale);
		// The check and the put are not atomic, so two threads may each build a bundle for the
		// same locale, and the later put replaces the earlier one.
		if (bundle == null)
		{
			bundle = new AdventNetResourceBundle(locale);
			bundles.put(locale, bundle);
		}
		return bundle;
	}

	public Locale getClientLocale(HttpServletRequest request)
	{
		HttpSession session = request.getSession(false);
		// Without a session the login id is null, so no database lookup is made.
		return getClientLocale(session == null ? null : (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID"), request);
	}

	public Locale getClientLocale(Long loginId, HttpServletRequest request)
	{
		HttpSession session = request.getSession(false);
		// getSession(false) never creates a session just to read the locale.
		Locale locale = session == null ? null : (Locale) session.getAttribute("USER_LOCALE");
		if (locale == null && loginId != null)
		{
			// When no choice is stored, getUserLocaleId returns -1, and getLocale(-1) yields null
			// unless an ADSMLocale row with that id exists.
			locale = getLocale(getUserLocaleId(loginId));
		}
		return locale != null ? locale : I18NUtil.getLocale(request);
	}

	/** Sets the client's locale on the response and, with its bundle, as the JSTL localization context of the request. */
	public void setLocale(HttpServletRequest request, HttpServletResponse response)
	{
		Locale locale = getClientLocale(request);
		response.setLocale(locale);
		Config.set(request, Config.FMT_LOCALIZATION_CONTEXT, new LocalizationContext(getBundle(locale), locale));
	}

	/** The LOCALE_ID the user chose; -1 when none. */
	public Long getUserLocaleId(Long loginId)
	{
		try
		{
			DataObject dobj = CommonUtil.getPersistence().get("ADSMUserLocale", keyRow("ADSMUserLocale", "LOGIN_ID", loginId));
			// When several rows match, only the first LOCALE_ID is used.
			return dobj.isEmpty() ? -1L : (Long) dobj.getFirstValue("ADSMUserLocale", "LOCALE_ID");
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Cannot read the locale of login " + loginId, e);
			return -1L;
		}
	}

	/** Stores the user's choice and keeps its locale in the session. */
	public void setUserLocale(Long loginId, Long localeId, HttpServletRequest request) throws Exception
	{
		Persistence pers = CommonUtil.getPersistence();
		// Deleting before adding replaces the user's previous choice instead of adding a second
		// row.
		pers.delete(keyRow("ADSMUserLocale", "LOGIN_ID", loginId));
		Row row = keyRow("ADSMUserLocale", "LOGIN_ID", loginId);
		row.set("LOCALE_ID", localeId);
		DataObject dobj = pers.constructDataObject();
		dobj.addRow(row);
		pers.add(dobj);
		// getSession() creates a session if needed. If localeId matches no ADSMLocale row,
		// getLocale returns null and, under the servlet API, a null value removes the attribute.
		request.getSession().setAttribute("USER_LOCALE", getLocale(localeId));
	}

	public void updateLocaleDetails(Long localeId, String language, String country) throws Exception
	{
		Persistence pers = CommonUtil.getPersistence();
		DataObject dobj = pers.get("ADSMLocale", keyRow("ADSMLocale", "LOCALE_ID", localeId));
		Row row = dobj.getFirstRow("ADSMLocale");
		row.set("LANGUAGE_CODE", language);
		row.set("COUNTRY_CODE", country);
		dobj.updateRow(row);
		pers.update(dobj);
	}

	/** The locale of an ADSMLocale row; null when there is none. */
	private Locale getLocale(Long localeId)
	{
		try
		{
			Row row = CommonUtil.getPersistence().get("ADSMLocale", keyRow("ADSMLocale", "LOCALE_ID", localeId)).getFirstRow("ADSMLocale");
			return row == null ? null : new Locale((String) row.get("LANGUAGE_CODE"), (String) row.get("COUNTRY_CODE"));
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Cannot read locale " + localeId, e);
			return null;
		}
	}

	/**
	 * Builds a row with only its key column set, used both as a lookup key and as the base of a
	 * new row.
	 */
	private static Row keyRow(String table, String column, Long value)
	{
		Row row = new Row(table);
		row.set(column, value);
		return row;
	}
}
