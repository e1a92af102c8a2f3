/*
 * Reads and writes the help-desk workflow tables through the persistence that CommonUtil returns,
 * and hands the results out as JSON objects keyed by the provider id in string form.
 * getAllProviderActions gives every provider the same action list, which is taken from the keys
 * that getAllRequestActionPermissions returns. getWorkflowConfiguration groups the
 * ADSWFConfiguration rows by provider and then by policy. updateWorkflowConfiguration reads that
 * same providers, policies, policyId and configurations shape and replaces the rows provider by
 * provider. The other methods query ADSWFConfiguration by action key or by policy.
 */
package com.adventnet.sym.adsm.common.server.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The help-desk approval workflows: the workflow providers (ADSWFProvider), the request actions
 * they can take over with the policy permissions each needs (ADSWFAction) and which actions go
 * through which provider for which policy (ADSWFConfiguration). The configuration reads as
 * {providerId:{policies:[{policyId, configurations:[action keys]}]}}.
 */
public class WorkflowConfigHandler
{
	/**
	 * The only action key that getResetUnlockConfigurationDetails selects rows for.
	 */
	private static final String RESET_UNLOCK = "adssp.config.admin_tools.helpdesk.action_reset_pwd_unlock_account";

	/** providerId -> {providerName, providerClass, actions: [action keys]}. */
	public static JSONObject getAllProviderActions() throws Exception
	{
		Persistence per = CommonUtil.getPersistence();
		// One JSONArray instance goes into every provider, so every provider lists every action
		// key, and a change made through one provider shows in all of them.
		JSONArray actions = new JSONArray(getAllRequestActionPermissions().keySet());
		JSONObject providers = new JSONObject();
		// A null criteria reads every row of the table.
		for (Iterator it = per.get("ADSWFProvider", (Criteria) null).getRows("ADSWFProvider"); it.hasNext();)
		{
			Row row = (Row) it.next();
			JSONObject provider = new JSONObject();
			provider.put("providerName", row.get("PROVIDER_NAME"));
			provider.put("providerClass", row.get("PROVIDER_CLASS"));
			provider.put("actions", actions);
			providers.put(String.valueOf(row.get("PROVIDER_ID")), provider);
		}
		return providers;
	}

	/** action key -> the policy permissions it needs, comma-separated. */
	public static JSONObject getAllRequestActionPermissions() throws Exception
	{
		JSONObject permissions = new JSONObject();
		for (Iterator it = CommonUtil.getPersistence().get("ADSWFAction", (Criteria) null).getRows("ADSWFAction"); it.hasNext();)
		{
			Row row = (Row) it.next();
			// A repeated ACTION_KEY overwrites the earlier entry. With org.json, a null
			// PERMISSIONS value removes the key, so that action is also left out of
			// getAllProviderActions.
			permissions.put((String) row.get("ACTION_KEY"), row.get("PERMISSIONS"));
		}
		return permissions;
	}

	public static JSONObject getWorkflowConfiguration() throws Exception
	{
		JSONObject config = new JSONObject();
		for (Iterator it = CommonUtil.getPersistence().get("ADSWFConfiguration", (Criteria) null).getRows("ADSWFConfiguration"); it.hasNext();)
		{
			Row row = (Row) it.next();
			String providerId = String.valueOf(row.get("PROVIDER_ID"));
			if (!config.has(providerId))
			{
				// The first row seen for a provider creates its entry with an empty policies
				// array.
				config.put(providerId, new JSONObject().put("policies", new JSONArray()));
			}
			JSONArray policies = config.getJSONObject(providerId).getJSONArray("policies");
			JSONObject policy = null;
			// Linear search for the entry whose policyId equals this row's POLICY_ID. Entries are
			// only created when no match exists, so there is at most one match.
			for (int i = 0; i < policies.length(); i++)
			{
				policy = policies.getJSONObject(i).getLong("policyId") == (Long) row.get("POLICY_ID") ? policies.getJSONObject(i) : policy;
			}
			// Example: rows (3, 5, A), (3, 5, B) and (3, 7, A) give
			// {"3":{policies:[{policyId:5,configurations:[A,B]},{policyId:7,configurations:[A]}]}}.
			if (policy == null)
			{
				policy = new JSONObject().put("policyId", row.get("POLICY_ID")).put("configurations", new JSONArray());
				policies.put(policy);
			}
			// Action keys are appended in row order, and duplicates are kept.
			policy.getJSONArray("configurations").put(row.get("ACTION_KEY"));
		}
		return config;
	}

	/** The reset/unlock action's configuration: providerId -> ids of the policies it covers. */
	public static Object getResetUnlockConfigurationDetails() throws Exception
	{
		JSONObject details = new JSONObject();
		DataObject rows = CommonUtil.getPersistence().get("ADSWFConfiguration", new Criteria(new Column("ADSWFConfiguration", "ACTION_KEY"), RESET_UNLOCK, QueryConstants.EQUAL));
		for (Iterator it = rows.getRows("ADSWFConfiguration"); it.hasNext();)
		{
			Row row = (Row) it.next();
			// append creates an array under the key on first use and adds to it afterwards, so
			// provider 3 covering policies 5 and 7 reads as {"3":[5,7]}.
			details.append(String.valueOf(row.get("PROVIDER_ID")), row.get("POLICY_ID"));
		}
		return details;
	}

	/** Whether the action of the policy goes through a help-desk workflow. */
	public static Boolean isWorkflowConfigured(Long policyId, String actionKey) throws Exception
	{
		// True when at least one row matches both the policy and the action key, whichever
		// provider it belongs to.
		return !CommonUtil.getPersistence().get("ADSWFConfiguration", new Criteria(new Column("ADSWFConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL)
			.and(new Criteria(new Column("ADSWFConfiguration", "ACTION_KEY"), actionKey, QueryConstants.EQUAL))).isEmpty();
	}

	/** Replaces the configuration of each provider of the object. */
	public static void updateWorkflowConfiguration(JSONObject providers) throws Exception
	{
		Persistence per = CommonUtil.getPersistence();
		// Collects the new rows of all providers so that they are written in a single add after
		// the loop.
		DataObject dobj = per.constructDataObject();
		for (Iterator it = providers.keys(); it.hasNext();)
		{
			// Keys must be numeric strings, otherwise Long.valueOf throws. Providers that are not
			// keys of the object keep their rows.
			Long providerId = Long.valueOf((String) it.next());
			// The provider's existing rows are deleted right away, while the replacement rows are
			// written only after the loop.
			per.delete(new Criteria(new Column("ADSWFConfiguration", "PROVIDER_ID"), providerId, QueryConstants.EQUAL));
			JSONArray policies = providers.getJSONObject(String.valueOf(providerId)).getJSONArray("policies");
			for (int i = 0; i < policies.length(); i++)
			{
				JSONArray actions = policies.getJSONObject(i).getJSONArray("configurations");
				for (int j = 0; j < actions.length(); j++)
				{
					Row row = new Row("ADSWFConfiguration");
					row.set("PROVIDER_ID", providerId);
					// A policy with an empty configurations array adds no rows, so it no longer
					// appears when the configuration is read back.
					row.set("POLICY_ID", policies.getJSONObject(i).getLong("policyId"));
					row.set("ACTION_KEY", actions.get(j).toString());
					dobj.addRow(row);
				}
			}
		}
		per.add(dobj);
	}

	/** Drops every workflow configuration (the help-desk link is gone). */
	public static void removeWorkflowConfigurations() throws Exception
	{
		// A single criterion on PROVIDER_ID removes the rows of all providers in one call, unlike
		// the per-provider delete in updateWorkflowConfiguration.
		CommonUtil.getPersistence().delete(new Criteria(new Column("ADSWFConfiguration", "PROVIDER_ID"), null, QueryConstants.NOT_EQUAL));
	}
}
