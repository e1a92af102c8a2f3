package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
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

	/** The names of the roles of the login (ADSMLoginRole, ADSMRole), e.g. "SelfService Portal" for a domain user. */
	public static ArrayList getRolesForId(Long loginId) throws Exception
	{
		ArrayList roles = new ArrayList();
		Criteria byLogin = new Criteria(Column.getColumn("ADSMLoginRole", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
		for (Iterator rows = CommonUtil.getPersistence().get(Arrays.asList("ADSMLoginRole", "ADSMRole"), byLogin).getRows("ADSMRole"); rows.hasNext();)
		{
			roles.add(((Row) rows.next()).get("NAME"));
		}
		return roles;
	}
}
