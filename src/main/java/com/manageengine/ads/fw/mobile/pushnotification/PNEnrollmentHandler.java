package com.manageengine.ads.fw.mobile.pushnotification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The mobile app's devices registered for push notifications (SSPPushDevices): the app token the push
 * service knows the device by, its login, platform (ANDROID or IOS), device id, model, OS and app.
 */
public class PNEnrollmentHandler
{
	private static Logger logger = Logger.getLogger(PNEnrollmentHandler.class.getName());

	private static Criteria is(String column, Object value)
	{
		return new Criteria(Column.getColumn("SSPPushDevices", column), value, QueryConstants.EQUAL);
	}

	/** Whether the device of the app token (and of the device token, when it differs) is registered. */
	public static boolean isPushConfigured(String appToken, String deviceToken)
	{
		try
		{
			Persistence pers = CommonUtil.getPersistence();
			return !pers.get("SSPPushDevices", is("APP_TOKEN", appToken)).isEmpty() && !pers.get("SSPPushDevices", is("APP_TOKEN", deviceToken)).isEmpty();
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Cannot read the push devices", e);
			return false;
		}
	}

	/** Forgets the device (the app was installed anew). */
	public static void removeOldTokenEntry(String deviceId) throws Exception
	{
		CommonUtil.getPersistence().delete(is("DEVICE_ID", deviceId));
	}

	/**
	 * Registers the device of the login under the new app token in place of the old token's and the
	 * device's earlier entries; false when no token is given.
	 */
	public static Boolean enrollDevice(Long loginId, String oldToken, String newToken, String platform, String deviceId, String model, String osVersion, String bundleId) throws Exception
	{
		if(newToken == null || newToken.equals("") || newToken.equals("null"))
		{
			return false;
		}
		Persistence pers = CommonUtil.getPersistence();
		pers.delete(is("APP_TOKEN", oldToken == null ? newToken : oldToken).or(is("APP_TOKEN", newToken)).or(is("DEVICE_ID", deviceId == null ? "" : deviceId)));
		Row row = new Row("SSPPushDevices");
		row.set("APP_TOKEN", newToken);
		row.set("LOGIN_ID", loginId);
		row.set("PLATFORM", platform);
		row.set("DEVICE_ID", deviceId);
		row.set("DEVICE_MODEL", model);
		row.set("OS_VERSION", osVersion);
		row.set("BUNDLE_ID", bundleId);
		DataObject dobj = pers.constructDataObject();
		dobj.addRow(row);
		pers.add(dobj);
		return true;
	}

	/**
	 * Moves the app token to the login (the app signed in with another user); true when the login had
	 * no device registered before.
	 */
	public static Object updatePushConfigure(Long loginId, String appToken)
	{
		try
		{
			Persistence pers = CommonUtil.getPersistence();
			boolean isNewUser = pers.get("SSPPushDevices", is("LOGIN_ID", loginId)).isEmpty();
			DataObject dobj = pers.get("SSPPushDevices", is("APP_TOKEN", appToken));
			if(!dobj.isEmpty())
			{
				Row row = dobj.getFirstRow("SSPPushDevices");
				row.set("LOGIN_ID", loginId);
				dobj.updateRow(row);
				pers.update(dobj);
			}
			return isNewUser;
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "The push device of " + appToken + " not moved", e);
			return false;
		}
	}
}
