package com.manageengine.ads.fw.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.UUID;

/** The key this server hands to the products it links to, made once and kept as parameter REST_API_KEY. */
public class RestAPIKey
{
	private static final RestAPIKey INSTANCE = new RestAPIKey();

	public static RestAPIKey getInstance()
	{
		return INSTANCE;
	}

	public static synchronized String getKey()
	{
		String key;
		try
		{
			key = (String) CommonUtil.getPersistence().get("SyMParameter", new Criteria(Column.getColumn("SyMParameter", "PARAM_NAME"), "REST_API_KEY", QueryConstants.EQUAL))
				.getFirstValue("SyMParameter", "PARAM_VALUE");
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot read parameter REST_API_KEY", e);
		}
		if (key == null)
		{
			key = UUID.randomUUID().toString();
			ADSMPersUtil.updateSyMParameter("REST_API_KEY", key);
		}
		return key;
	}
}
