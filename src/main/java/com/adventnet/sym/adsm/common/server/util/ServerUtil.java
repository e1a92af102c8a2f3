package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

public class ServerUtil
{
	/** Whether the API settings of the licensed SMS gateway add-on are applied: the parameter SMS_ADDON_PROVIDER names its provider. */
	public static boolean isSMSAddonConfigured()
	{
		return ADSMPersUtil.getSyMParameter("SMS_ADDON_PROVIDER") != null;
	}

	/** The SMS sent through the provider: the parameter SMS_SENT_COUNT_<provider>, 0 before the first. */
	public static long getSMSSentCount(String providerName)
	{
		String count = ADSMPersUtil.getSyMParameter("SMS_SENT_COUNT_" + providerName);
		return count == null ? 0 : Long.parseLong(count);
	}
}
