package com.adventnet.sym.adsm.common.server.metracker;

import com.adventnet.sym.adsm.common.server.util.ServerUtil;

import java.util.Properties;

public class METrackHandler
{
	/** The stored proxy (SERVER_NAME, PORT, USER_NAME, PASSWORD) the usage tracking goes through; empty for none. */
	public static Properties getProxySettings() throws Exception
	{
		return ServerUtil.getProxySettings();
	}
	/**
	 * Records the app's device for the usage tracking (SSPMobileDeviceDetails, one row a device;
	 * provider 1 iOS, 2 Android); returns true when it is recorded.
	 */
	public static boolean enrollDeviceDetails(int providerId, String deviceModel, String deviceId, String osVersion) throws Exception
	{
		com.adventnet.persistence.Persistence pers = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence();
		com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("SSPMobileDeviceDetails");
		row.set("DEVICE_ID", deviceId);
		pers.delete(row);
		row.set("PROVIDER_ID", providerId);
		row.set("DEVICE_MODEL", deviceModel);
		row.set("OS_VERSION", osVersion);
		com.adventnet.persistence.DataObject dobj = pers.constructDataObject();
		dobj.addRow(row);
		pers.add(dobj);
		return true;
	}
}
