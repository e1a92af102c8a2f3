package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The settings of the self-service policies kept in per-policy tables (one row per POLICY_ID: SSPSecurity,
 * SSPQASettings, ...), their notification settings (PolicyNotifications), the blocking of a user after
 * failed verifications (SSPBlockedUsers) and the policies' domains.
 */
public class APCUtil
{
	private static Logger logger = Logger.getLogger(APCUtil.class.getName());
	private static final String BLOCKED = "adssp.security.que.rp.ua.page.account.blocked";
	private static final String[] NOTIFICATION_COLUMNS = {"ENABLED", "SUBJECT", "MAIL_CONTENT"};

	/** The policy's row of the table; a row of the table's default values is stored first when the policy has none. */
	private static DataObject getPolicyData(Long policyId, String table) throws Exception
	{
		Persistence pers = CommonUtil.getPersistence();
		Criteria criteria = new Criteria(Column.getColumn(table, "POLICY_ID"), policyId, QueryConstants.EQUAL);
		DataObject dobj = pers.get(table, criteria);
		if(dobj.isEmpty())
		{
			Row row = new Row(table);
			row.set("POLICY_ID", policyId);
			dobj.addRow(row);
			pers.update(dobj);
			dobj = pers.get(table, criteria);
		}
		return dobj;
	}

	/** The named columns of the policy's row of the table, as text; a null value is left out. */
	public static Hashtable getRequiredPCValues(Long policyId, ArrayList<String> columns, String table) throws Exception
	{
		Row row = getPolicyData(policyId, table).getFirstRow(table);
		Hashtable values = new Hashtable();
		for(String column : columns)
		{
			Object value = row.get(column);
			if(value != null)
			{
				values.put(column, value.toString());
			}
		}
		return values;
	}

	/** Stores the values (null clears a column) in the policy's row of the table. */
	public static void setRequestedPCValues(Long policyId, String table, HashMap values) throws Exception
	{
		HashMap key = new HashMap();
		key.put("POLICY_ID", policyId);
		storeRow(table, key, values);
	}

	/** Stores the values in the table's row that holds the key's values, adding that row when there is none. */
	public static void storeRow(String table, Map key, Map values) throws Exception
	{
		Persistence pers = CommonUtil.getPersistence();
		Row match = new Row(table);
		for(Object column : key.keySet())
		{
			match.set((String) column, key.get(column));
		}
		DataObject dobj = pers.get(table, match);
		Row row = dobj.isEmpty() ? match : dobj.getFirstRow(table);
		for(Object column : values.keySet())
		{
			row.set((String) column, values.get(column));
		}
		if(row == match)
		{
			dobj.addRow(row);
		}
		else
		{
			dobj.updateRow(row);
		}
		pers.update(dobj);
	}

	/**
	 * The policy's settings of the notifications, keyed by the id as a Long: ENABLED (a Long, 0 when the
	 * notification was never set), SUBJECT and MAIL_CONTENT when stored.
	 */
	public static Hashtable getPolNotVals(Long policyId, String[] notificationIds) throws Exception
	{
		Hashtable result = new Hashtable();
		for(String id : notificationIds)
		{
			Row match = new Row("PolicyNotifications");
			match.set("POLICY_ID", policyId);
			match.set("NOTIFICATION_ID", Long.valueOf(id));
			DataObject dobj = CommonUtil.getPersistence().get("PolicyNotifications", match);
			Hashtable values = new Hashtable();
			values.put("ENABLED", 0L);
			Row row = dobj.isEmpty() ? match : dobj.getFirstRow("PolicyNotifications");
			for(String column : NOTIFICATION_COLUMNS)
			{
				if(row.get(column) != null)
				{
					values.put(column, row.get(column));
				}
			}
			result.put(Long.valueOf(id), values);
		}
		return result;
	}

	/**
	 * Stores the notification settings of the policy: for each id of NOTIFICATION_IDS (String[]) the
	 * Hashtable under that id as a Long; a column it lacks keeps its stored value.
	 */
	public static void setPolNotVals(Long policyId, Hashtable details)
	{
		for(String id : (String[]) details.get("NOTIFICATION_IDS"))
		{
			HashMap key = new HashMap();
			key.put("POLICY_ID", policyId);
			key.put("NOTIFICATION_ID", Long.valueOf(id));
			try
			{
				storeRow("PolicyNotifications", key, (Hashtable) details.get(Long.valueOf(id)));
			}
			catch(Exception e)
			{
				throw new IllegalStateException("Notification " + id + " of policy " + policyId + " not stored", e);
			}
		}
	}

	/** [Boolean]: whether the login is blocked under the policy, i.e. blocked less than its BLOCK_MINUTES ago. */
	public static ArrayList isUserBlocked(Long policyId, Long loginId) throws Exception
	{
		ArrayList result = new ArrayList();
		Row row = getBlockRow(loginId);
		Long blockedTime = row == null ? null : (Long) row.get("BLOCKED_TIME");
		boolean blocked = false;
		if(blockedTime != null)
		{
			Row security = getPolicyData(policyId, "SSPSecurity").getFirstRow("SSPSecurity");
			blocked = System.currentTimeMillis() < blockedTime + ((Integer) security.get("BLOCK_MINUTES")) * 60000L;
		}
		result.add(blocked);
		return result;
	}

	private static Row getBlockRow(Long loginId) throws Exception
	{
		DataObject dobj = CommonUtil.getPersistence().get("SSPBlockedUsers", new Criteria(Column.getColumn("SSPBlockedUsers", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		return dobj.isEmpty() ? null : dobj.getFirstRow("SSPBlockedUsers");
	}

	/**
	 * Counts a verification of the login: a success clears its failures, a failure adds one, and the
	 * policy's BLOCK_ATTEMPTS-th failure in a row blocks it. STATUS (Boolean) tells whether the login may
	 * go on (not blocked); statusMsg is the block's message key when it is blocked, else "".
	 */
	public static Properties enrollBlocking(Long loginId, Long policyId, Boolean success, String auditAction, HttpServletRequest request) throws Exception
	{
		Properties prop = new Properties();
		boolean blocked = (Boolean) isUserBlocked(policyId, loginId).get(0);
		if(!blocked)
		{
			Row old = getBlockRow(loginId);
			if(old != null)
			{
				CommonUtil.getPersistence().delete(old);
			}
			if(!success)
			{
				int failed = old == null || old.get("BLOCKED_TIME") != null ? 1 : (Integer) old.get("FAILED_COUNT") + 1;
				Row security = getPolicyData(policyId, "SSPSecurity").getFirstRow("SSPSecurity");
				blocked = failed >= (Integer) security.get("BLOCK_ATTEMPTS");
				HashMap key = new HashMap();
				key.put("LOGIN_ID", loginId);
				HashMap values = new HashMap();
				values.put("POLICY_ID", policyId);
				values.put("FAILED_COUNT", failed);
				values.put("BLOCKED_TIME", blocked ? System.currentTimeMillis() : null);
				storeRow("SSPBlockedUsers", key, values);
				if(blocked)
				{
					logger.info("Login " + loginId + " blocked after " + failed + " failed attempts of " + auditAction);
				}
			}
		}
		prop.put("STATUS", !blocked);
		prop.put("statusMsg", blocked ? BLOCKED : "");
		return prop;
	}

	/** The ids of all policies. */
	public static List<Long> getAllDomainPolicyIds() throws Exception
	{
		List<Long> ids = new ArrayList<Long>();
		for(Iterator rows = CommonUtil.getPersistence().get("PolicyConfiguration", (Criteria) null).getRows("PolicyConfiguration"); rows.hasNext();)
		{
			ids.add((Long) ((Row) rows.next()).get("POLICY_ID"));
		}
		return ids;
	}

	/** DOMAIN_NAME, DOMAIN_DNS_NAME and DOMAIN_FLAT_NAME of the policy's domain. */
	public static Map getDomainName(Long policyId) throws Exception
	{
		Persistence pers = CommonUtil.getPersistence();
		Object domain = pers.get("PolicyConfiguration", new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL)).getFirstValue("PolicyConfiguration", "DOMAIN_NAME");
		Row row = pers.get("ADSMDomainConfiguration", new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), domain, QueryConstants.EQUAL)).getFirstRow("ADSMDomainConfiguration");
		Map names = new HashMap();
		for(String column : new String[]{"DOMAIN_NAME", "DOMAIN_DNS_NAME", "DOMAIN_FLAT_NAME"})
		{
			names.put(column, row.get(column));
		}
		return names;
	}
}
