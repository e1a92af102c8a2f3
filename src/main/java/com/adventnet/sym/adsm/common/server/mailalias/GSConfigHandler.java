/*
 * Lists every ADSGroupSubscription row as a JSON object keyed by the subscription id in string
 * form, each entry holding that row's domain name and status.
 */
package com.adventnet.sym.adsm.common.server.mailalias;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONObject;

/** The mail-group self-subscriptions configured per domain (ADSGroupSubscription). */
public class GSConfigHandler
{
	/** Subscription id -> {DOMAIN_NAME, STATUS (Boolean, on or off)}. */
	public static JSONObject getSubscriptionsList() throws Exception
	{
		JSONObject list = new JSONObject();
		for (Iterator it = CommonUtil.getPersistence().get("ADSGroupSubscription", (Criteria) null).getRows("ADSGroupSubscription"); it.hasNext();)
		{
			Row row = (Row) it.next();
			// With org.json, a null DOMAIN_NAME or STATUS leaves that key out of the entry.
			list.put(String.valueOf(row.get("SUBSCRIPTION_ID")), new JSONObject().put("DOMAIN_NAME", row.get("DOMAIN_NAME")).put("STATUS", row.get("STATUS")));
		}
		return list;
	}
}
