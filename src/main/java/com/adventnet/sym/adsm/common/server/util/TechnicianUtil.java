package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class TechnicianUtil
{
	/** Each guarded URL (servlet path, .do form) with the action id a role must hold to reach it (ADSMActionURL). */
	public static Properties getURLVsActionIds(HttpServletRequest request)
	{
		try
		{
			Properties urls = new Properties();
			Iterator rows = CommonUtil.getPersistence().get("ADSMActionURL", (Row) null).getRows("ADSMActionURL");
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				urls.setProperty((String) row.get("URL"), String.valueOf(row.get("ACTION_ID")));
			}
			return urls;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot read the guarded URLs", e);
		}
	}
}
