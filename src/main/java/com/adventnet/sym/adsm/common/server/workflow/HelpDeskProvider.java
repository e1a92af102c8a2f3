package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.interfaces.WFProvider;
import com.manageengine.ads.fw.util.jumpto.JumpToHandler;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The help-desk product as a workflow provider: the linked product (JumpToHandler) named by the
 * provider row of this class (ADSWFProvider), reached through its REST API (OPERATION_NAME with the
 * API key TECHNICIAN_KEY, as PolicyNotifications.callSDPAPI posts it).
 */
public class HelpDeskProvider implements WFProvider
{
	/** The help desk's GET_DOMAINS; a failure it reports throws {ERROR_CODE}. */
	public JSONArray getConfiguredDomains() throws Exception
	{
		Object name = CommonUtil.getPersistence().get("ADSWFProvider", new Criteria(Column.getColumn("ADSWFProvider", "PROVIDER_CLASS"), getClass().getName(), QueryConstants.EQUAL))
			.getFirstValue("ADSWFProvider", "PROVIDER_NAME");
		Properties answer = call((String) name, "GET_DOMAINS", new JSONObject());
		if (answer == null)
		{
			throw new Exception("The help desk " + name + " is not linked");
		}
		if (!"success".equals(answer.getProperty("STATUS")))
		{
			throw new Exception("The help desk " + name + " did not answer: " + answer.getProperty("MESSAGE"));
		}
		JSONObject reply = new JSONObject(answer.getProperty("MESSAGE")).getJSONObject("operation");
		JSONObject result = reply.getJSONObject("result");
		if (!"success".equalsIgnoreCase(result.optString("status")))
		{
			throw new Exception(new JSONObject().put("ERROR_CODE", result.optString("code")).toString());
		}
		return reply.getJSONObject("details").getJSONArray("domains");
	}

	/** The answer (STATUS, MESSAGE) of the operation with its details at the help desk linked under the provider's name; null when none is. */
	public static Properties call(String provider, String operation, JSONObject details) throws Exception
	{
		JSONObject products = JumpToHandler.getProductSettings(provider);
		if (products.length() == 0)
		{
			return null;
		}
		Properties call = new Properties();
		call.setProperty("URLSTRING", com.manageengine.ads.fw.util.CommonUtil.constructURL(products.getJSONObject((String) products.keys().next())).toString());
		call.setProperty("TECHNICIAN_KEY", String.valueOf(com.manageengine.ads.fw.util.CommonUtil.getProductParamValue("TECHNICIAN_KEY")));
		call.setProperty("OPERATION_NAME", operation);
		call.setProperty("mailText", new JSONObject().put("operation", new JSONObject().put("details", details)).toString());
		return PolicyNotifications.callSDPAPI(call);
	}
}
