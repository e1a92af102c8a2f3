package com.adventnet.sym.adsm.common.server.mobile;

import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;

import org.json.JSONObject;

/** The mobile site: its settings (parameter MOBILE_APP_SETTINGS, a JSON object) and client detection. */
public class MobileUtil
{
	/** The mobile settings' on/off options, one a form field: reset, unlock, change password, sign-in, automatic sign-in. */
	public static String[] mobFormElements = {"RESET_PASSWORD", "UNLOCK_ACCOUNT", "CHANGE_PASSWORD", "LOGIN", "AUTO_LOGIN"};	// No I18N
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

	/** The stored settings; every option on and the mobile site open until they are saved. */
	public static Object getMobileAppSettings()
	{
		String settings = ADSMPersUtil.getSyMParameter("MOBILE_APP_SETTINGS");
		if (settings != null)
		{
			return new JSONObject(settings);
		}
		JSONObject defaults = new JSONObject();
		for (String element : mobFormElements)
		{
			defaults.put(element, true);
		}
		return defaults.put("MOBILE_SHOW_DOMAIN_LIST", true).put("MOBILE_SELECT_DOMAIN_OPTION", false).put("RESTRICT_MOBILE_ACCESS", 0);
	}

	public static void updateMobileAppSettings(JSONObject settings)
	{
		ADSMPersUtil.updateSyMParameter("MOBILE_APP_SETTINGS", settings.toString());
	}

	/** Back to the defaults. */
	public static void resetMobileSettings()
	{
		ADSMPersUtil.updateSyMParameter("MOBILE_APP_SETTINGS", null);
	}

	/** Drops the logo preview (temp/tempMobPreview.jpeg under the web root, see HtmlUtil). */
	public static void removeTempImage()
	{
		new File(System.getProperty("server.home"), "webapps/adssp/temp/tempMobPreview.jpeg").delete();
	}
}
