package com.adventnet.sym.adsm.common.server.mobile;

import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import org.json.JSONObject;

/** The mobile site: its settings (parameter MOBILE_APP_SETTINGS, a JSON object) and client detection. */
public class MobileUtil
{
	private static final String[] MOBILE_AGENTS = {"android", "iphone", "ipad", "ipod", "mobile", "blackberry", "windows phone", "opera mini"};	// No I18N

	/** True when the administrator has closed the mobile site (RESTRICT_MOBILE_ACCESS set to 1). */
	public static boolean isMobileSiteAccessRestricted(String uri)
	{
		String settings = ADSMPersUtil.getSyMParameter("MOBILE_APP_SETTINGS");
		return settings != null && new JSONObject(settings).optInt("RESTRICT_MOBILE_ACCESS") == 1;
	}

	/** The user agent, in lower case, is a phone's or a tablet's. */
	public static boolean isUserAgentMobile(String userAgent)
	{
		for (String agent : MOBILE_AGENTS)
		{
			if (userAgent.contains(agent))
			{
				return true;
			}
		}
		return false;
	}
}
