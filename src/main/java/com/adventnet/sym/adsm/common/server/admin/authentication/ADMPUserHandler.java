package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Persistence;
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

	/** Whether the login is a domain user (AaaLogin with a DOMAINNAME) given a role other than the domain users' own (10000). */
	public static Boolean isDomainUserTechnician(Long loginId)
	{
		try
		{
			Persistence pers = CommonUtil.getPersistence();
			Criteria otherRole = new Criteria(Column.getColumn("ADSMLoginRole", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ADSMLoginRole", "ROLE_ID"), 10000L, QueryConstants.NOT_EQUAL));
			Criteria domainLogin = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), null, QueryConstants.NOT_EQUAL));
			return !pers.get("ADSMLoginRole", otherRole).isEmpty() && !pers.get("AaaLogin", domainLogin).isEmpty();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot read the role of login " + loginId, e);
		}
	}
}
