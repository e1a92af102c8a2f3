package com.adventnet.sym.adsm.common.server.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.selfservice.LinkAccountsHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.manageengine.ads.fw.iamapps.handler.IAMAppHandler;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The password-sync targets: which serve a policy, their details (kept by IAMAppHandler), the
 * applications (providers) they belong to and the class that syncs to each.
 */
public class PasswordSyncHandler {

	/** The PasswordSynchronizer class of the application, null when it has none. */
	public static String getClassName(long appId) throws Exception {
		return (String) IAMAppHandler.getClassLocationInJSON(appId, "PASSWORD_SYNC").opt("CLASS_LOCATION");
	}

	/** The applications: APP_ID, APP_NAME, DISPLAY_NAME (a bundle key) and ICON_STYLE of each. */
	public static JSONArray getProviders() {
		JSONArray providers = new JSONArray();
		try {
			Iterator rows = CommonUtil.getPersistence().get("ADSIAMApplications", (Criteria) null).getRows("ADSIAMApplications");
			while (rows.hasNext()) {
				Row r = (Row) rows.next();
				providers.put(new JSONObject().put("APP_ID", r.get("APP_ID")).put("APP_NAME", r.get("APP_NAME"))
						.put("DISPLAY_NAME", r.get("DISPLAY_NAME")).put("ICON_STYLE", r.get("ICON_STYLE")));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return providers;
	}

	/** The ids (Longs) of the enabled targets that serve the policy, on their own or as targets of all policies. */
	public static JSONArray getHostList(long policyId) throws Exception {
		Criteria own = new Criteria(Column.getColumn("SSPPSPolicies", "POLICY_ID"), policyId, QueryConstants.EQUAL);
		Criteria all = new Criteria(Column.getColumn("SSPPSConfPolicy", "ASSIGN_ALL_POLICIES"), true, QueryConstants.EQUAL);
		Criteria enabled = new Criteria(Column.getColumn("ADSIAMAppConfig", "IS_ENABLED"), true, QueryConstants.EQUAL);
		DataObject dobj = CommonUtil.getPersistence().get(Arrays.asList("ADSIAMAppConfig", "SSPPSConfPolicy", "SSPPSPolicies"), own.or(all).and(enabled));
		JSONArray ids = new JSONArray();
		for (Iterator rows = dobj.getRows("ADSIAMAppConfig"); rows.hasNext();) {
			ids.put((Long) ((Row) rows.next()).get("APP_CONFIG_ID"));
		}
		return ids;
	}

	public static JSONObject getHosts(JSONArray appConfigIds) throws Exception {
		return IAMAppHandler.getHosts(appConfigIds);
	}

	/** Configuration id -> target, for the targets of the application; null when it has none. */
	public static JSONObject getHosts(Long appId) {
		return IAMAppHandler.getHosts(appId);
	}

	public static Object getHostDetails(long appConfigId) throws Exception {
		return IAMAppHandler.getHostDetails(appConfigId);
	}

	public static void addHostDetails(JSONObject host) throws Exception {
		IAMAppHandler.addHostDetails(host);
	}

	public static boolean isDomainExists(long appId, String hostName) throws Exception {
		return IAMAppHandler.isDomainExists(appId, hostName);
	}

	public static void setHostStatus(JSONArray appConfigIds, Boolean status) throws Exception {
		IAMAppHandler.setHostStatus(appConfigIds, status);
	}

	public static void deleteHost(JSONArray appConfigIds) throws Exception {
		IAMAppHandler.deleteHosts(appConfigIds);
	}

	/** The name of the login's account that is linked in the target, null when none is. */
	public static String getOtherAccountUserName(long loginId, Long appConfigId) {
		return LinkAccountsHandler.getOtherAccountUserName(loginId, appConfigId);
	}

	/** The targets serve the listed policies; null assigns them to all policies. */
	public static void updateAssignedPolicies(JSONArray appConfigIds, JSONArray policies) throws Exception {
		Persistence pers = CommonUtil.getPersistence();
		for (int i = 0; i < appConfigIds.length(); i++) {
			Long cId = Long.valueOf(appConfigIds.get(i).toString());
			pers.delete(new Criteria(Column.getColumn("SSPPSConfPolicy", "APP_CONFIG_ID"), cId, QueryConstants.EQUAL));
			pers.delete(new Criteria(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"), cId, QueryConstants.EQUAL));
			DataObject dobj = pers.constructDataObject();
			Row r = new Row("SSPPSConfPolicy");
			r.set("APP_CONFIG_ID", cId);
			r.set("ASSIGN_ALL_POLICIES", policies == null);
			dobj.addRow(r);
			for (int j = 0; policies != null && j < policies.length(); j++) {
				r = new Row("SSPPSPolicies");
				r.set("APP_CONFIG_ID", cId);
				r.set("POLICY_ID", Long.valueOf(policies.get(j).toString()));
				dobj.addRow(r);
			}
			pers.add(dobj);
		}
	}
}
