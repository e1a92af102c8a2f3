package com.manageengine.ads.fw.i18n;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

/** Bundles by base name and locale, made once each. */
public class I18N
{
	private static final String BUNDLE_NAME = "adssp/ApplicationResources";	// No I18N
	private static I18N i18n = new I18N();
	private final Map<String, ADSResourceBundle> bundles = new ConcurrentHashMap<String, ADSResourceBundle>();

	public static I18N getInstance()
	{
		return i18n;
	}

	private I18N()
	{
	}

	public ADSResourceBundle getBundle()
	{
		return getBundle(BUNDLE_NAME, Locale.getDefault());
	}

	public ADSResourceBundle getBundle(String baseName, Locale locale)
	{
		String key = baseName + "/" + locale;
		ADSResourceBundle bundle = bundles.get(key);
		if (bundle == null)
		{
			bundle = new ADSResourceBundle(baseName, locale);
			bundles.put(key, bundle);
		}
		return bundle;
	}

	/** The bundle in the request's locale, also set as the JSTL localization context of the request. */
	public Object getBundle(String baseName, HttpServletRequest request)
	{
		Locale locale = I18NUtil.getLocale(request);
		ADSResourceBundle bundle = getBundle(baseName, locale);
		Config.set(request, Config.FMT_LOCALIZATION_CONTEXT, new LocalizationContext(bundle, locale));
		return bundle;
	}
}
