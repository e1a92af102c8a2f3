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

	/** The setting of the stored mobile settings (getMobileAppSettings). */
	private static boolean isEnabled(String name)
	{
		return ((JSONObject) getMobileAppSettings()).optBoolean(name, true);
	}

	/** The app may sign in (LOGIN). */
	public static boolean isLoginOptEnabled()
	{
		return isEnabled("LOGIN");
	}

	/** The app may change passwords (CHANGE_PASSWORD). */
	public static Boolean isChangePwdOptEnabled()
	{
		return isEnabled("CHANGE_PASSWORD");
	}

	/** The app may reset passwords (RESET_PASSWORD). */
	public static boolean isResetOptEnabled()
	{
		return isEnabled("RESET_PASSWORD");
	}

	/** The app signs in again by its auth token (AUTO_LOGIN). */
	public static boolean isAutoLoginEnabled()
	{
		return isEnabled("AUTO_LOGIN");
	}

	/** The app shows the domain list (MOBILE_SHOW_DOMAIN_LIST). */
	public static boolean showDomainList()
	{
		return isEnabled("MOBILE_SHOW_DOMAIN_LIST");
	}

	/** Days the app does not remind the user to allow push notifications (PN_CONFIG_ALERT_DISABLE_PERIOD, 7). */
	public static Object getPNConfigAlertDisablePeriod()
	{
		return ((JSONObject) getMobileAppSettings()).optInt("PN_CONFIG_ALERT_DISABLE_PERIOD", 7);
	}

	/** The request comes from the app or a phone's or tablet's browser. */
	public static Boolean isMobileAccess(javax.servlet.http.HttpServletRequest request)
	{
		String agent = request.getHeader("User-Agent");
		return isNativeApp(request) || (agent != null && isUserAgentMobile(agent.toLowerCase()));
	}

	/** The app verifies by the second factors (app version 121 and later, which sends App-Version). */
	public static Boolean isMFASupportedApp(javax.servlet.http.HttpServletRequest request)
	{
		String version = request.getHeader("App-Version");
		return isNativeApp(request) && version != null && convertVersionToLong(version) >= 121L;
	}
}
