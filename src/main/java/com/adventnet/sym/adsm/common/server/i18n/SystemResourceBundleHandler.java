package com.adventnet.sym.adsm.common.server.i18n;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.ResourceBundle;

public class SystemResourceBundleHandler
{
	/**
	 * The start-up messages in the system locale: SystemResources*.properties from SERVER_HOME/conf, else
	 * the ones shipped with the program.
	 */
	public SystemResourceBundle getLocalizedBuildBundle()
	{
		ClassLoader loader = getClass().getClassLoader();
		try
		{
			URL confDir = new File(System.getProperty("SERVER_HOME"), "conf").toURI().toURL();
			loader = new URLClassLoader(new URL[]{confDir}, loader);
		}
		catch(MalformedURLException e)
		{
			// the shipped messages are used
		}
		return new SystemResourceBundle(ResourceBundle.getBundle("SystemResources", Locale.getDefault(), loader));
	}
}
