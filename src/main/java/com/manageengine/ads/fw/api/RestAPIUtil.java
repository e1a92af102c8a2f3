package com.manageengine.ads.fw.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Ids of the linked products' API calls, one per product and API name. */
public class RestAPIUtil
{
	private static final List<String> APIS = new CopyOnWriteArrayList<String>();

	public static synchronized Long getAPIId(Long productId, String apiName)
	{
		String api = productId + ":" + apiName;
		if (!APIS.contains(api))
		{
			APIS.add(api);
		}
		return (long) APIS.indexOf(api);
	}

	/** productId:apiName of the id. */
	static String getAPIName(Long apiId)
	{
		return APIS.get(apiId.intValue());
	}
}
