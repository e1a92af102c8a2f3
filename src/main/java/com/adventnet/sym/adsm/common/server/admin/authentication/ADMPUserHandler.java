package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public class ADMPUserHandler
{
	/** The action ids the role of the signed-in login holds (ADSMLoginRole, ADSMRoleAction). */
	public static ArrayList<Long> getRoleActions(HttpServletRequest request)
	{
		try
		{
			ArrayList<Long> actions = new ArrayList<Long>();
			Criteria byLogin = new Criteria(Column.getColumn("ADSMLoginRole", "LOGIN_ID"), AuthUtil.getUserCredential().getLoginId(), QueryConstants.EQUAL);
			Iterator rows = CommonUtil.getPersistence().get(Arrays.asList("ADSMLoginRole", "ADSMRole", "ADSMRoleAction"), byLogin).getRows("ADSMRoleAction");
			while (rows.hasNext())
			{
				actions.add((Long) ((Row) rows.next()).get("ACTION_ID"));
			}
			return actions;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot read the actions of the signed-in role", e);
		}
	}
}
