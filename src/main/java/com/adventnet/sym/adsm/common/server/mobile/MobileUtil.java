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
	/** The caller is the native mobile app (its user agent names NAPP). */
	public static boolean isNativeApp(javax.servlet.http.HttpServletRequest request)
	{
		String agent = request.getHeader("User-Agent");
		return agent != null && agent.contains("NAPP");
	}

	/** The app's version as one number of its digits: "1.2.1" is 121. */
	public static Long convertVersionToLong(String version)
	{
		String digits = version.replaceAll("[^0-9]", "");
		return digits.isEmpty() ? 0L : Long.valueOf(digits);
	}
}
