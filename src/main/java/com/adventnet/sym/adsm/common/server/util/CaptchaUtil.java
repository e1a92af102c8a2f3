package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import org.json.JSONObject;

/**
 * When the logon page asks for a captcha (parameter LOGON_CAPTCHA_SETTINGS): with IS_ENABLED only
 * after MAX_INVALID_LOGIN failed logins within TIME_TO_RESET minutes, otherwise always.
 */
public class CaptchaUtil
{
	public static void updateLogonCaptchaSettings(boolean enabled, int maxInvalidLogins, int resetMinutes)
	{
		ADSMPersUtil.updateSyMParameter("LOGON_CAPTCHA_SETTINGS", new JSONObject().put("IS_ENABLED", enabled)
			.put("MAX_INVALID_LOGIN", maxInvalidLogins).put("TIME_TO_RESET", resetMinutes).toString());
	}

	public static JSONObject getLogonCaptchaSettings()
	{
		String settings = ADSMPersUtil.getSyMParameter("LOGON_CAPTCHA_SETTINGS");
		return settings == null ? new JSONObject().put("IS_ENABLED", false).put("MAX_INVALID_LOGIN", 0).put("TIME_TO_RESET", 0) : new JSONObject(settings);
	}
}
