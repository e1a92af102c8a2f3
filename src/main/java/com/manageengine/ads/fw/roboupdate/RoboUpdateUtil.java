package com.manageengine.ads.fw.roboupdate;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The record of the last automatic upgrade, written by the updater to conf/roboupdate.json under
 * server.home: one object per product name, e.g. {"<product name>": {"STATUS": "failed", "BUILD_NO": 6101}}.
 */
public class RoboUpdateUtil
{
	private static Logger logger = Logger.getLogger(RoboUpdateUtil.class.getName());

	public static boolean isPreviousUpgradeFailed(String productName)
	{
		return getFailedUpdateDetails(productName).length() > 0;
	}

	/** The record of the product's previous upgrade when it failed, else an empty object. */
	public static JSONObject getFailedUpdateDetails(String productName)
	{
		File file = new File(System.getProperty("server.home"), "conf" + File.separator + "roboupdate.json");
		try
		{
			if(file.exists())
			{
				JSONObject details = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).optJSONObject(productName);
				if(details != null && "failed".equalsIgnoreCase(details.optString("STATUS")))
				{
					return details;
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Upgrade record not read", e);
		}
		return new JSONObject();
	}
}
