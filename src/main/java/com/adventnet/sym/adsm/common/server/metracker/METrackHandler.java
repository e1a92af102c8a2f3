package com.adventnet.sym.adsm.common.server.metracker;

import com.adventnet.sym.adsm.common.server.util.ServerUtil;

import java.util.Properties;

public class METrackHandler
{
	/** The stored proxy (SERVER_NAME, PORT, USER_NAME, PASSWORD) the usage tracking goes through; empty for none. */
	public static Properties getProxySettings() throws Exception
	{
		return ServerUtil.getProxySettings();
	}
}
