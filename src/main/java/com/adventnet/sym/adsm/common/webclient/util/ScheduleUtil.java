package com.adventnet.sym.adsm.common.webclient.util;

import org.json.JSONObject;

/**
 * The option lists of the schedule forms: labels and values of the minutes of an hour (minutes,
 * and hourMins for the hourly schedule), the hours of a day (time), the days of a week (days, as
 * resource keys) and the days of a month (date). Each is a String[] in the JSONObject.
 */
public class ScheduleUtil
{
	public static JSONObject getScheduleTimePeriods()
	{
		JSONObject periods = new JSONObject();
		String[] minutes = range(0, 59, 1, true);
		periods.put("minutes", minutes);
		periods.put("minValues", range(0, 59, 1, false));
		periods.put("hourMins", range(0, 55, 5, true));
		periods.put("hourMinVals", range(0, 55, 5, false));
		periods.put("time", range(0, 23, 1, true));
		periods.put("timeValues", range(0, 23, 1, false));
		String[] days = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
		for (int i = 0; i < days.length; i++)
		{
			days[i] = "adssp.common.days." + days[i];
		}
		periods.put("days", days);
		// java.util.Calendar's numbers, Sunday first
		periods.put("dayValues", range(1, 7, 1, false));
		periods.put("date", range(1, 31, 1, false));
		periods.put("dateValues", range(1, 31, 1, false));
		return periods;
	}

	private static String[] range(int from, int to, int step, boolean twoDigits)
	{
		String[] values = new String[(to - from) / step + 1];
		for (int i = 0; i < values.length; i++)
		{
			int v = from + i * step;
			values[i] = twoDigits && v < 10 ? "0" + v : String.valueOf(v);
		}
		return values;
	}
}
