package com.adventnet.sym.adsm.common.webclient.admin;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.struts.actions.DispatchAction;

/**
 * The look a user may give the pages: the date and time formats (SimpleDateFormat pattern to an
 * example; the first is the default), and the theme's font families and sizes.
 */
public class UICustomizationAction extends DispatchAction
{
	public static final Map<String, String> dateFormats = formats(
		"MMM dd, yyyy", "Jan 31, 2024",
		"dd/MM/yyyy", "31/01/2024",
		"MM/dd/yyyy", "01/31/2024",
		"yyyy-MM-dd", "2024-01-31",
		"dd.MM.yyyy", "31.01.2024");

	public static final Map<String, String> timeFormats = formats(
		"hh:mm a", "01:30 PM",
		"HH:mm", "13:30",
		"hh:mm:ss a", "01:30:45 PM",
		"HH:mm:ss", "13:30:45");

	public static String[] fntFamValArr = {"verdana", "arial", "tahoma", "trebuchet ms", "georgia"};

	public static String[] fntSizeArr = {"10px", "11px", "12px", "13px", "14px"};

	private static Map<String, String> formats(String... patternsAndExamples)
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < patternsAndExamples.length; i += 2)
		{
			map.put(patternsAndExamples[i], patternsAndExamples[i + 1]);
		}
		return Collections.unmodifiableMap(map);
	}
}
