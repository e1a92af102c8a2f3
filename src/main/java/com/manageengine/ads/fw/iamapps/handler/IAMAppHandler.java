package com.manageengine.ads.fw.iamapps.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.configuration.PasswordSyncHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configured targets (hosts) of the other applications: ADSIAMAppConfig rows with their
 * parameters and policies, and the providers' classes of each application.
 */
public class IAMAppHandler {

	/**
	 * The target as its screens and providers read it: the configuration row (APP_ID as text,
	 * APP_CONFIG_ID as a number), the application's DISPLAY_NAME and PASSWORD_SYNC class
	 * (PROVIDER_CLASS), and each parameter as a key of its own. Empty when there is no such target.
	 */
	public static JSONObject getHostDetails(long appConfigId) throws Exception {
		JSONObject hosts = hosts(new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
		return hosts == null ? new JSONObject() : hosts.getJSONObject(String.valueOf(appConfigId));
	}

	/** Configuration id -> target, for the targets of the application; null when it has none. */
	public static JSONObject getHosts(Long appId) {
		try {
			return hosts(new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_ID"), appId, QueryConstants.EQUAL));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Configuration id -> target for the given ids (Longs or numeric Strings); null when none is found. */
	public static JSONObject getHosts(JSONArray appConfigIds) throws Exception {
		Long[] ids = new Long[appConfigIds.length()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = Long.valueOf(appConfigIds.get(i).toString());
		}
		return hosts(new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), ids, QueryConstants.IN));
	}

	private static JSONObject hosts(Criteria criteria) throws Exception {
		Persistence pers = CommonUtil.getPersistence();
		DataObject configs = pers.get(Arrays.asList("ADSIAMAppConfig", "ADSIAMApplications"), criteria);
		if (configs.size("ADSIAMAppConfig") < 1) {
			return null;
		}
		JSONObject hosts = new JSONObject();
		for (Iterator rows = configs.getRows("ADSIAMAppConfig"); rows.hasNext();) {
			Row r = (Row) rows.next();
			Long appId = (Long) r.get("APP_ID");
			Row app = configs.getRow("ADSIAMApplications", new Criteria(Column.getColumn("ADSIAMApplications", "APP_ID"), appId, QueryConstants.EQUAL));
			JSONObject host = new JSONObject();
			for (String col : new String[] {"APP_CONFIG_ID", "HOST_NAME", "DESCRIPTION", "USER_NAME", "PASSWORD", "AUTH_TOKEN", "IS_ENABLED"}) {
				host.put(col, r.get(col));
			}
			host.put("APP_ID", String.valueOf(appId));
			host.put("APP_NAME", app.get("APP_NAME"));
			host.put("DISPLAY_NAME", app.get("DISPLAY_NAME"));
			host.put("PROVIDER_CLASS", PasswordSyncHandler.getClassName(appId));
			Iterator params = pers.get("ADSIAMAppConfigParams", new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"),
					r.get("APP_CONFIG_ID"), QueryConstants.EQUAL)).getRows("ADSIAMAppConfigParams");
			while (params.hasNext()) {
				Row p = (Row) params.next();
				host.put((String) p.get("PARAM_NAME"), p.get("PARAM_VALUE"));
			}
			hosts.put(String.valueOf(r.get("APP_CONFIG_ID")), host);
		}
		return hosts;
	}

	/**
	 * Stores a new target (enabled), or the one APP_CONFIG_ID names, with its PARAMS (and
	 * AUTO_LINK_USER) as parameters and its policies (ASSIGN_ALL_POLICIES, else the POLICY ids).
	 * Returns the configuration id.
	 */
	public static Long addHostDetails(JSONObject host) throws Exception {
		Persistence pers = CommonUtil.getPersistence();
		boolean isNew = !host.has("APP_CONFIG_ID");
		DataObject dobj = isNew ? pers.constructDataObject() : pers.get("ADSIAMAppConfig", new Criteria(
				Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), Long.valueOf(host.get("APP_CONFIG_ID").toString()), QueryConstants.EQUAL));
		Row r = isNew ? new Row("ADSIAMAppConfig") : dobj.getFirstRow("ADSIAMAppConfig");
		r.set("APP_ID", Long.valueOf(host.get("APP_ID").toString()));
		for (String col : new String[] {"HOST_NAME", "DESCRIPTION", "USER_NAME", "PASSWORD", "AUTH_TOKEN"}) {
			r.set(col, host.opt(col));
		}
		if (isNew) {
			r.set("IS_ENABLED", true);
			dobj.addRow(r);
			pers.add(dobj);
		} else {
			dobj.updateRow(r);
			pers.update(dobj);
		}
		Long cId = (Long) r.get("APP_CONFIG_ID");
		JSONObject params = host.has("PARAMS") ? host.getJSONObject("PARAMS") : new JSONObject();
		if (host.has("AUTO_LINK_USER")) {
			params.put("AUTO_LINK_USER", String.valueOf(host.get("AUTO_LINK_USER")));
		}
		pers.delete(new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), cId, QueryConstants.EQUAL));
		for (String name : params.keySet()) {
			IAMAccountHandler.setParam(cId, name, String.valueOf(params.get(name)));
		}
		boolean all = !host.has("ASSIGN_ALL_POLICIES") || host.getBoolean("ASSIGN_ALL_POLICIES");
		PasswordSyncHandler.updateAssignedPolicies(new JSONArray().put(cId), all ? null : host.optJSONArray("POLICY"));
		return cId;
	}

	/** Whether the application has a target of that host name (any letter case). */
	public static boolean isDomainExists(long appId, String hostName) throws Exception {
		Criteria c = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_ID"), appId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ADSIAMAppConfig", "HOST_NAME"), hostName, QueryConstants.EQUAL, false));
		return !CommonUtil.getPersistence().get("ADSIAMAppConfig", c).isEmpty();
	}

	/** Enables or disables the targets; a disabled one is left out of every sync. */
	public static void setHostStatus(JSONArray appConfigIds, Boolean status) throws Exception {
		Persistence pers = CommonUtil.getPersistence();
		for (int i = 0; i < appConfigIds.length(); i++) {
			DataObject dobj = pers.get("ADSIAMAppConfig", new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"),
					Long.valueOf(appConfigIds.get(i).toString()), QueryConstants.EQUAL));
			Iterator rows = dobj.getRows("ADSIAMAppConfig");
			while (rows.hasNext()) {
				Row r = (Row) rows.next();
				r.set("IS_ENABLED", status);
				dobj.updateRow(r);
			}
			pers.update(dobj);
		}
	}

	/** Deletes the targets with their parameters, policies, mappings and linked accounts. */
	public static void deleteHosts(JSONArray appConfigIds) throws Exception {
		Long[] ids = new Long[appConfigIds.length()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = Long.valueOf(appConfigIds.get(i).toString());
		}
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), ids, QueryConstants.IN));
	}

	/** {CLASS_LOCATION, PROVIDER_NAME}: the application's class of that kind, and its APP_NAME. */
	public static JSONObject getClassLocationInJSON(Long appId, String kind) throws Exception {
		Criteria c = new Criteria(Column.getColumn("ADSIAMAppClasses", "APP_ID"), appId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ADSIAMAppClasses", "CLASS_TYPE"), kind, QueryConstants.EQUAL));
		DataObject dobj = CommonUtil.getPersistence().get(Arrays.asList("ADSIAMAppClasses", "ADSIAMApplications"), c);
		JSONObject details = new JSONObject();
		if (!dobj.isEmpty()) {
			details.put("CLASS_LOCATION", dobj.getFirstValue("ADSIAMAppClasses", "CLASS_LOCATION"));
			details.put("PROVIDER_NAME", dobj.getFirstValue("ADSIAMApplications", "APP_NAME"));
		}
		return details;
	}

	/** The applications list page: PROVIDERS (the applications) and ACCESS_URL. */
	public static void fillAppDetails(HttpServletRequest request, String accessURL) {
		request.setAttribute("PROVIDERS", PasswordSyncHandler.getProviders());
		request.setAttribute("ACCESS_URL", accessURL);
	}

	/** Keeps the service-account key just uploaded (gappskey.p12) as the key of that target. */
	public static void moveP12Key(String appConfigId) {
		File dir = new File(".." + File.separator + ".." + File.separator + "bin" + File.separator + "GoogleApps");
		File key = new File(dir, "gappskey.p12");
		File target = new File(dir, "gappskey_" + appConfigId + ".p12");
		if (key.exists() && target.exists()) {
			target.delete();
		}
		key.renameTo(target);
	}
}
