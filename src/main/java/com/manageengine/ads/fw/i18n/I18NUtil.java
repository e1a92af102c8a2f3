/*
 * Makes a Locale from text split on _ or -, or from a request, preferring the session's
 * USER_LOCALE to the browser's.
 */
package com.manageengine.ads.fw.i18n;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class I18NUtil
{
	/** "en", "en_US" or "en-US". */
	public static Locale getLocale(String locale)
	{
		// At most three parts, so en-US-x gives language en, country US, variant x.
		String[] parts = locale.split("[_-]", 3);
		return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
	}

	/** The locale kept in the session, else the browser's. */
	public static Locale getLocale(HttpServletRequest request)
	{
		HttpSession session = request.getSession(false);
		Locale locale = session == null ? null : (Locale) session.getAttribute("USER_LOCALE");
		return locale != null ? locale : request.getLocale();
	}
}
