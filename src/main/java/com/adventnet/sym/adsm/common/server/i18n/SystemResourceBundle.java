package com.adventnet.sym.adsm.common.server.i18n;

import java.util.ResourceBundle;

/**
 * Messages shown before the server is up (start-up failures).
 */
public class SystemResourceBundle
{
	private ResourceBundle bundle;

	SystemResourceBundle(ResourceBundle bundle)
	{
		this.bundle = bundle;
	}

	public String getString(String key)
	{
		return bundle.containsKey(key) ? bundle.getString(key) : key;
	}
}
