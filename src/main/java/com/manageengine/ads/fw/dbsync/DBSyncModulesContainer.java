package com.manageengine.ads.fw.dbsync;

import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data changes this server can pass on to the products it links to (the events of its sync
 * modules; none is registered), and the products subscribed to them with their sync status
 * (parameter DBSYNC_SUBSCRIPTIONS, productId -> status, "0" = not yet synchronised).
 */
public class DBSyncModulesContainer
{
	public static JSONArray getExistingEvents()
	{
		return new JSONArray();
	}

	public static synchronized void storeSubscriptionDetails(String productId, String status)
	{
		ADSMPersUtil.updateSyMParameter("DBSYNC_SUBSCRIPTIONS", getSubscriptions().put(productId, status).toString());
	}

	static JSONObject getSubscriptions()
	{
		String value = ADSMPersUtil.getSyMParameter("DBSYNC_SUBSCRIPTIONS");
		return value == null ? new JSONObject() : new JSONObject(value);
	}
}
