package com.manageengine.ads.fw.mobile.pushnotification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADAuthHandler;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The mobile app's devices registered for push notifications (SSPPushDevices): the app token the push
 * service knows the device by, its login, platform (ANDROID or IOS), device id, model, OS and app. The
 * push service (at the URL of parameter PUSH_SERVICE_URL) registers the devices and sends them the
 * notifications.
 */
public class PNEnrollmentHandler
{
	private static Logger logger = Logger.getLogger(PNEnrollmentHandler.class.getName());

	private static Criteria is(String column, Object value)
	{
		return new Criteria(Column.getColumn("SSPPushDevices", column), value, QueryConstants.EQUAL);
	}

	/** Posts the fields to the push service's operation (register, send); its HTTP status. */
	private static int callPushService(String operation, JSONObject fields) throws Exception
	{
		StringBuilder body = new StringBuilder();
		for(String name : fields.keySet())
		{
			body.append(body.length() == 0 ? "" : "&").append(name).append('=').append(URLEncoder.encode(fields.getString(name), "UTF-8"));
		}
		return PolicyNotifications.post(ADSMPersUtil.getSyMParameter("PUSH_SERVICE_URL") + "/" + operation, body.toString(), new ByteArrayOutputStream());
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
	 * device's earlier entries; false when no token is given or the push service refuses the device.
	 */
	public static Boolean enrollDevice(Long loginId, String oldToken, String newToken, String platform, String deviceId, String model, String osVersion, String bundleId) throws Exception
	{
		if(newToken == null || newToken.equals("") || newToken.equals("null"))
		{
			return false;
		}
		if(callPushService("register", new JSONObject().put("token", newToken).put("platform", platform).put("bundleId", bundleId).put("deviceId", deviceId)) / 100 != 2)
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

	/** Sends the text to each device of the user registered for push, but the device that acted (exemptedDevice). */
	public static void pushNotification(String domainName, String userName, String text, Object exemptedDevice)
	{
		try
		{
			DataObject account = ADAuthHandler.getAccountDO(userName, domainName, "System");
			if(account.isEmpty())
			{
				return;
			}
			DataObject devices = CommonUtil.getPersistence().get("SSPPushDevices", is("LOGIN_ID", account.getFirstValue("AaaLogin", "LOGIN_ID")));
			for(Iterator rows = devices.getRows("SSPPushDevices"); rows.hasNext();)
			{
				Row device = (Row) rows.next();
				if(device.get("DEVICE_ID") == null || !String.valueOf(device.get("DEVICE_ID")).equals(String.valueOf(exemptedDevice)))
				{
					callPushService("send", new JSONObject().put("token", device.get("APP_TOKEN")).put("message", text));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "No push notification to " + userName, e);
		}
	}
}
