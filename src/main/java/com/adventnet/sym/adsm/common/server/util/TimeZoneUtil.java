package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.webclient.admin.UICustomizationAction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

/** Time zones and the date/time format of each login (its personal settings TIME_ZONE, DATE_FORMAT, TIME_FORMAT). */
public class TimeZoneUtil
{
	/**
	 * "simpleDateFormat": the login's date and time format in the client's locale and the login's
	 * time zone; without stored values the first format of each list and the server's zone.
	 */
	public static HashMap getCustomDateFormat(Long loginId, HttpServletRequest request) throws Exception
	{
		Hashtable personal = UserUtil.getUserPersonal(loginId, new String[]{"TIME_ZONE", "DATE_FORMAT", "TIME_FORMAT"});
		String date = (String) personal.get("DATE_FORMAT");
		String time = (String) personal.get("TIME_FORMAT");
		SimpleDateFormat format = new SimpleDateFormat((date != null ? date : UICustomizationAction.dateFormats.keySet().iterator().next())
			+ " " + (time != null ? time : UICustomizationAction.timeFormats.keySet().iterator().next()), request == null ? Locale.getDefault() : ResourceBundleMgr.getInstance().getClientLocale(request));
		if (personal.get("TIME_ZONE") != null)
		{
			format.setTimeZone(TimeZone.getTimeZone((String) personal.get("TIME_ZONE")));
		}
		HashMap result = new HashMap();
		result.put("simpleDateFormat", format);
		return result;
	}

	/** The format of the login the request signed in (session ADMP_SESSION_LOGIN_ID). */
	public static HashMap getCustomDateFormat(HttpServletRequest request) throws Exception
	{
		return getCustomDateFormat((Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID"), request);
	}

	/** The format of the login in the server's locale. */
	public static HashMap getCustomDateFormat(Long loginId) throws Exception
	{
		return getCustomDateFormat(loginId, null);
	}

	/** The time in the format that getCustomDateFormat gave (its "simpleDateFormat"). */
	public static String getTimeInCustomFormat(Long millis, HashMap format, AdventNetResourceBundle rb)
	{
		return ((SimpleDateFormat) format.get("simpleDateFormat")).format(new java.util.Date(millis));
	}

	/**
	 * Every Java time zone, by offset then ID: TIME_ZONE_ID_LIST (the IDs) and TIMe_ZONE_DISP_LIST
	 * ("(GMT+05:30) Asia/Kolkata - " and the zone's name in the client's language).
	 */
	public static Properties getAvailableTimeZones(HttpServletRequest request)
	{
		Locale locale = ResourceBundleMgr.getInstance().getClientLocale(request);
		String[] available = TimeZone.getAvailableIDs();
		TimeZone[] zones = new TimeZone[available.length];
		for (int i = 0; i < zones.length; i++)
		{
			zones[i] = TimeZone.getTimeZone(available[i]);
		}
		Arrays.sort(zones, Comparator.comparingInt(TimeZone::getRawOffset).thenComparing(TimeZone::getID));
		ArrayList ids = new ArrayList();
		ArrayList names = new ArrayList();
		for (TimeZone zone : zones)
		{
			int minutes = Math.abs(zone.getRawOffset()) / 60000;
			ids.add(zone.getID());
			names.add(String.format("(GMT%s%02d:%02d) %s - %s", zone.getRawOffset() < 0 ? "-" : "+", minutes / 60, minutes % 60, zone.getID(), zone.getDisplayName(locale)));
		}
		Properties zonesProps = new Properties();
		zonesProps.put("TIME_ZONE_ID_LIST", ids);
		zonesProps.put("TIMe_ZONE_DISP_LIST", names);
		return zonesProps;
	}

	/** The start (midnight, the server's time zone) of the day of millis, days later. */
	public static Long getDateInMillis(long millis, int days)
	{
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(millis);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		day.add(Calendar.DATE, days);
		return day.getTimeInMillis();
	}
	/** The present time in the format of the login (the server's format when the login is null). */
	public static String getPresentDateTime(HttpServletRequest request, Long loginId)
	{
		try
		{
			return ((SimpleDateFormat) getCustomDateFormat(loginId, request).get("simpleDateFormat")).format(new java.util.Date());
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Cannot read the date format of login " + loginId, e);
		}
	}
}
