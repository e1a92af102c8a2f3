package com.manageengine.ads.fw.i18n;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The program's text in one language, read from the properties files of a base name. A key the
 * files do not hold reads as the key itself, so callers may pass any text through it.
 */
public class ADSResourceBundle extends ResourceBundle
{
	private final ResourceBundle bundle;

	public ADSResourceBundle(String baseName, Locale locale)
	{
		bundle = ResourceBundle.getBundle(baseName, locale);
	}

	public Object handleGetObject(String key)
	{
		return bundle.containsKey(key) ? bundle.getObject(key) : key;
	}

	public Enumeration<String> getKeys()
	{
		return bundle.getKeys();
	}
}
