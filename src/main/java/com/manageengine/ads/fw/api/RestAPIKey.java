package com.manageengine.ads.fw.api;

import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.UUID;

/** The key this server hands to the products it links to, made once and kept as parameter REST_API_KEY. */
public class RestAPIKey
{
	private static final RestAPIKey INSTANCE = new RestAPIKey();

	public static RestAPIKey getInstance()
	{
		return INSTANCE;
	}

	public static synchronized String getKey()
	{
		String key = ADSMPersUtil.readSyMParameter("REST_API_KEY");
		if (key == null)
		{
			key = UUID.randomUUID().toString();
			ADSMPersUtil.updateSyMParameter("REST_API_KEY", key);
		}
		return key;
	}
}
