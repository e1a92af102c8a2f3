package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.GroupUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.common.webclient.LoginUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * The self-service policies (PolicyConfiguration), the users each applies to (LoginUtil reads
 * PolicyObjectMapping), and each policy's security-question settings (SSPQASettings) and
 * predefined questions (SSPQuestion).
 */
public class PolicyHandler
{
	private static final String[] QA_SETTINGS = {"PRE_DEFINED_QUESTIONS", "USER_DEFINED_QUESTIONS", "QUES_MIN_LENGTH", "QUES_MAX_LENGTH", "ANS_MIN_LENGTH", "ANS_MAX_LENGTH"};	// No I18N

	/** {status: whether a policy applies to the user (found in AD by name), policyId}. */
	public static Hashtable checkPermission(String domainName, String loginName)
	{
		Properties user = UserUtil.getUserObjectDetails(loginName, domainName, new String[] {"memberOf", "primaryGroupID"}, true, false);
		ArrayList dn = (ArrayList) user.get("distinguishedName");
		if(dn == null)
		{
			Hashtable hash = new Hashtable();
			hash.put("status", false);
			return hash;
		}
		ArrayList groups = (ArrayList) user.get("memberOf");
		ArrayList primaryGroupId = (ArrayList) user.get("primaryGroupID");
		String primaryGroup = primaryGroupId.isEmpty() ? null : GroupUtil.getPrimaryGroup(domainName, (String) primaryGroupId.get(0));
		if(primaryGroup != null)
		{
			groups.add(primaryGroup);
		}
		return checkUserPermission(domainName, (String) dn.get(0), groups);
	}

	/** {status: whether a policy applies to the user DN or one of the group DNs, policyId: the policy}. */
	public static Hashtable checkUserPermission(String domainName, String userDN, ArrayList groups)
	{
		ArrayList permissions = LoginUtil.getUserPermissions(null, userDN, groups);
		Hashtable hash = new Hashtable();
		hash.put("status", !permissions.isEmpty());
		if(!permissions.isEmpty())
		{
			hash.put("policyId", permissions.get(0));
		}
		return hash;
	}

	/** {policyConfig: the policy's PolicyConfiguration row}; empty when there is no such policy. */
	public static Hashtable getDefaultDomainPolicy(Long policyId) throws Exception
	{
		Hashtable hash = new Hashtable();
		Row row = getPersistence().get("PolicyConfiguration", byPolicy("PolicyConfiguration", policyId)).getFirstRow("PolicyConfiguration");
		if(row != null)
		{
			hash.put("policyConfig", row);
		}
		return hash;
	}

	/** The policy first created (the lowest POLICY_ID), null when there is none. */
	public static Long getDefaultDomainID()
	{
		ArrayList ids = getAllPolicyIds();
		return ids.isEmpty() ? null : (Long) ids.get(0);
	}

	/** POLICY_ID -> POLICY_NAME (the domain's name for a policy without one) of every policy. */
	public static Object getAllPolicies()
	{
		return getPolicies(false);
	}

	/** POLICY_ID -> POLICY_NAME of the policies that allow reset or unlock, the jobs users enrol for. */
	public static Properties getPoliciesWithEnrollPermission()
	{
		return getPolicies(true);
	}

	/** The POLICY_IDs, lowest first. */
	public static ArrayList getAllPolicyIds()
	{
		return (ArrayList) getPolicyProps().get("POLICY_IDS");
	}

	/**
	 * Index-aligned lists over the policies, lowest POLICY_ID first: POLICY_IDS, DOMAIN_NAMES and the
	 * permissions ("true"/"false") RESET_PWD_LIST, UNLOCK_ACC_LIST, SELF_UPDATE_LIST, CHANGE_PWD_LIST.
	 */
	public static Hashtable getPolicyProps()
	{
		String[][] lists = {{"POLICY_IDS", "POLICY_ID"}, {"DOMAIN_NAMES", "DOMAIN_NAME"}, {"RESET_PWD_LIST", "RESET_PASSWORD"},	// No I18N
			{"UNLOCK_ACC_LIST", "UNLOCK_ACCOUNT"}, {"SELF_UPDATE_LIST", "SELF_UPDATE"}, {"CHANGE_PWD_LIST", "CHANGE_PASSWORD"}};	// No I18N
		Hashtable props = new Hashtable();
		for(String[] list : lists)
		{
			props.put(list[0], new ArrayList());
		}
		for(Row row : getPolicyRows())
		{
			for(String[] list : lists)
			{
				((ArrayList) props.get(list[0])).add(row.get(list[1]));
			}
		}
		return props;
	}

	/** Whether the user (objectGUID) is barred from self-service (StaleAccountUsers). */
	public static boolean isUserRestricted(String objectGUID) throws Exception
	{
		return objectGUID != null && !getPersistence().get("StaleAccountUsers", new Criteria(Column.getColumn("StaleAccountUsers", "OBJECT_GUID"), objectGUID, QueryConstants.EQUAL, false)).isEmpty();
	}

	/** The policy's security-question settings (QA_SETTINGS names -> Integer); empty when none are stored. */
	public static Hashtable getQASettings(Long policyId) throws Exception
	{
		Hashtable hash = new Hashtable();
		Row row = getPersistence().get("SSPQASettings", byPolicy("SSPQASettings", policyId)).getFirstRow("SSPQASettings");
		for(int i = 0; row != null && i < QA_SETTINGS.length; i++)
		{
			hash.put(QA_SETTINGS[i], row.get(QA_SETTINGS[i]));
		}
		return hash;
	}

	/** Stores the settings of a policy that has none. */
	public static void addQASettings(Long policyId, Hashtable settings) throws Exception
	{
		Row row = new Row("SSPQASettings");
		row.set("POLICY_ID", policyId);
		DataObject dobj = getPersistence().constructDataObject();
		dobj.addRow(fill(row, settings));
		getPersistence().add(dobj);
	}

	/** Replaces the policy's settings (adds them when it has none). */
	public static void setQASettings(Long policyId, Hashtable settings) throws Exception
	{
		DataObject dobj = getPersistence().get("SSPQASettings", byPolicy("SSPQASettings", policyId));
		if(dobj.isEmpty())
		{
			addQASettings(policyId, settings);
			return;
		}
		dobj.updateRow(fill(dobj.getFirstRow("SSPQASettings"), settings));
		getPersistence().update(dobj);
	}

	/** The policy's questions, lowest QUESTION_ID first: QUESTION_ID, QUESTION_TEXT, QUESTION_TYPE, MANDATORY ("Yes"/"No"). */
	public static ArrayList getQuestionDetails(Long policyId)
	{
		ArrayList questions = new ArrayList();
		for(Row row : sorted(read("SSPQuestion", byPolicy("SSPQuestion", policyId)), "QUESTION_ID"))
		{
			Properties prop = new Properties();
			for(String column : new String[] {"QUESTION_ID", "QUESTION_TEXT", "QUESTION_TYPE", "MANDATORY"})	// No I18N
			{
				prop.put(column, row.get(column));
			}
			questions.add(prop);
		}
		return questions;
	}

	/** The policy's first question (lowest QUESTION_ID), null when it has none. */
	public static Long getResestQId(Long policyId)
	{
		ArrayList questions = getQuestionDetails(policyId);
		return questions.isEmpty() ? null : (Long) ((Properties) questions.get(0)).get("QUESTION_ID");
	}

	/** Adds a predefined, not mandatory question to the policy; returns its QUESTION_ID. */
	public static Long addQuestion(Long policyId, String text) throws Exception
	{
		Row row = new Row("SSPQuestion");
		row.set("POLICY_ID", policyId);
		row.set("QUESTION_TEXT", text);
		row.set("QUESTION_TYPE", "PreDefined");
		row.set("MANDATORY", "No");
		DataObject dobj = getPersistence().constructDataObject();
		dobj.addRow(row);
		getPersistence().add(dobj);
		return (Long) row.get("QUESTION_ID");
	}

	/** Stores the question's QUESTION_TEXT and MANDATORY. */
	public static void updateQuestionDetails(Properties question) throws Exception
	{
		DataObject dobj = getPersistence().get("SSPQuestion", new Criteria(Column.getColumn("SSPQuestion", "QUESTION_ID"), question.get("QUESTION_ID"), QueryConstants.EQUAL));
		Row row = dobj.getFirstRow("SSPQuestion");
		row.set("QUESTION_TEXT", question.get("QUESTION_TEXT"));
		row.set("MANDATORY", question.get("MANDATORY"));
		dobj.updateRow(row);
		getPersistence().update(dobj);
	}

	public static void deleteQuestion(long questionId) throws Exception
	{
		getPersistence().delete(new Criteria(Column.getColumn("SSPQuestion", "QUESTION_ID"), questionId, QueryConstants.EQUAL));
	}

	private static Properties getPolicies(boolean enrollOnly)
	{
		Properties policies = new Properties();
		for(Row row : getPolicyRows())
		{
			if(!enrollOnly || "true".equals(row.get("RESET_PASSWORD")) || "true".equals(row.get("UNLOCK_ACCOUNT")))
			{
				policies.put(row.get("POLICY_ID"), row.get("POLICY_NAME") != null ? row.get("POLICY_NAME") : row.get("DOMAIN_NAME"));
			}
		}
		return policies;
	}

	private static ArrayList<Row> getPolicyRows()
	{
		return sorted(read("PolicyConfiguration", null), "POLICY_ID");
	}

	/** The rows of the table that match; a failed read throws unchecked, as the pages call these outside any try. */
	private static Iterator read(String table, Criteria criteria)
	{
		try
		{
			return getPersistence().get(table, criteria).getRows(table);
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Cannot read " + table, e);
		}
	}

	/** The rows in the order of their (Long) id column. */
	private static ArrayList<Row> sorted(Iterator rows, final String idColumn)
	{
		ArrayList<Row> list = new ArrayList<Row>();
		while(rows.hasNext())
		{
			list.add((Row) rows.next());
		}
		Collections.sort(list, new Comparator<Row>()
		{
			public int compare(Row a, Row b)
			{
				return ((Long) a.get(idColumn)).compareTo((Long) b.get(idColumn));
			}
		});
		return list;
	}

	private static Row fill(Row row, Hashtable settings)
	{
		for(String name : QA_SETTINGS)
		{
			if(settings.get(name) != null)
			{
				row.set(name, settings.get(name));
			}
		}
		return row;
	}

	private static Criteria byPolicy(String table, Long policyId)
	{
		return new Criteria(Column.getColumn(table, "POLICY_ID"), policyId, QueryConstants.EQUAL);
	}

	private static Persistence getPersistence()
	{
		return CommonUtil.getPersistence();
	}
}
