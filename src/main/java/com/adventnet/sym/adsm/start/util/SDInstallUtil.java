package com.adventnet.sym.adsm.start.util;

import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * The web server's settings, which the launcher reads at its start: conf/launcher.conf under
 * server.home (the defaults until a setting is written). port is the HTTP port, ssl.port the HTTPS
 * port (none: no HTTPS), context the web application's path. A change applies at the next start.
 */
public class SDInstallUtil
{
	public static int getWebServerPort() throws IOException
	{
		return Integer.parseInt(PersistenceInitializer.loadConf("launcher.conf").getProperty("port"));
	}

	/** 0 when the port is set, 1 when it is in use, 3 when it is out of range. */
	public static int changeWebServerPort(int port) throws IOException
	{
		int result = check(port);
		if (result == 0)
		{
			updateWebServerSettings("port", String.valueOf(port));
		}
		return result;
	}

	/** The HTTPS port, -1 when there is none. */
	public static int getSSLPort() throws IOException
	{
		return Integer.parseInt(PersistenceInitializer.loadConf("launcher.conf").getProperty("ssl.port", "-1"));
	}

	public static int changeSSLPort(int port) throws IOException
	{
		int result = check(port);
		if (result == 0)
		{
			updateWebServerSettings("ssl.port", String.valueOf(port));
		}
		return result;
	}

	/** The HTTPS port that goes with an HTTP port: 443 for 80, 8443 for 8080. */
	public static int getSSLPortForWebServerPort(int port)
	{
		return port + 363;
	}

	/** The web application's path ("" at the root); the argument names the host's server.xml. */
	public static String getContextPathName(String serverXmlPath)
	{
		try
		{
			return PersistenceInitializer.loadConf("launcher.conf").getProperty("context", "");
		}
		catch (IOException e)
		{
			return "";
		}
	}

	private static int check(int port)
	{
		if (port < 1 || port > 65535)
		{
			return 3;
		}
		try
		{
			new ServerSocket(port).close();
			return 0;
		}
		catch (IOException e)
		{
			return 1;
		}
	}

	/** Writes one setting (null removes it) into the web server's settings under server.home. */
	public static synchronized void updateWebServerSettings(String key, String value) throws IOException
	{
		Properties conf = PersistenceInitializer.loadConf("launcher.conf");
		if (value == null)
		{
			conf.remove(key);
		}
		else
		{
			conf.setProperty(key, value);
		}
		try (OutputStream out = new FileOutputStream(new File(System.getProperty("server.home"), "conf" + File.separator + "launcher.conf")))
		{
			conf.store(out, "Settings of the launcher (com.adventnet.mfw.Starter)");
		}
	}
}
