package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class ADMPRoleHandler
{
	/** The tab of each action a role may hold (ADSMRoleAction.ACTION_ID 1, 2, 3). */
	private static final String[] ACTION_TABS = {null, "admin", "configuration", "reports"};

	/** True when the login holds the Administrator role (ADSMRole 1). */
	public static boolean isAdminUser(Long loginId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ADSMLoginRole", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ADSMLoginRole", "ROLE_ID"), 1L, QueryConstants.EQUAL));
		return !CommonUtil.getPersistence().get("ADSMLoginRole", criteria).isEmpty();
	}

	/** The tabs of the actions the login's role holds. */
	public static ArrayList getTabsForRole(Long loginId, Long policyId) throws Exception
	{
		Criteria byLogin = new Criteria(Column.getColumn("ADSMLoginRole", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
		Iterator rows = CommonUtil.getPersistence().get(Arrays.asList("ADSMLoginRole", "ADSMRole", "ADSMRoleAction"), byLogin).getRows("ADSMRoleAction");
		ArrayList tabs = new ArrayList();
		while(rows.hasNext())
		{
			int actionId = ((Number) ((Row) rows.next()).get("ACTION_ID")).intValue();
			if(actionId < ACTION_TABS.length && ACTION_TABS[actionId] != null)
			{
				tabs.add(ACTION_TABS[actionId]);
			}
		}
		return tabs;
	}

	/** True for the program's own accounts (a login of no domain), false for domain users. */
	public static boolean isADSSPUser(Long loginId)
	{
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), null, QueryConstants.EQUAL));
		try
		{
			return !CommonUtil.getPersistence().get("AaaLogin", criteria).isEmpty();
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
