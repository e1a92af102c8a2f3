package com.adventnet.sym.adsm.security.server;

import com.adventnet.sym.adsm.start.util.SDInstallUtil;

/** The web application's settings that outlive a restart. */
public class ServerConfig
{
	/** The session timeout in minutes (-1: none), read by the launcher at its next start. */
	public static void setSessionTime(int minutes) throws Exception
	{
		SDInstallUtil.updateWebServerSettings("session.timeout", String.valueOf(minutes));
	}
}
