package com.manageengine.ads.fw.mobile.mobilemanager.mdm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The users' iOS devices enrolled for mobile management (MDMEnrolledDevice): one a user, by the enrolment profile handed out. */
public class DeviceHandler
{
	private static Logger logger = Logger.getLogger(DeviceHandler.class.getName());

	private static Criteria of(String domainName, String userName)
	{
		return new Criteria(Column.getColumn("MDMEnrolledDevice", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("MDMEnrolledDevice", "USER_NAME"), userName, QueryConstants.EQUAL));
	}

	/** 1 when the user has a device enrolled, else 0. */
	public static int isEnrolledDevice(String domainName, String userName)
	{
		try
		{
			return CommonUtil.getPersistence().get("MDMEnrolledDevice", of(domainName, userName)).isEmpty() ? 0 : 1;
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Cannot read the enrolled devices", e);
			return 0;
		}
	}

	/** Records the user's device as enrolled by the profile of the identifier, in place of an earlier one. */
	public static void addEnrolledDevice(String domainName, String userName, String profileUUID) throws Exception
	{
		Persistence pers = CommonUtil.getPersistence();
		pers.delete(of(domainName, userName));
		Row row = new Row("MDMEnrolledDevice");
		row.set("DOMAIN_NAME", domainName);
		row.set("USER_NAME", userName);
		row.set("PROFILE_UUID", profileUUID);
		row.set("ENROLLED_TIME", System.currentTimeMillis());
		DataObject dobj = pers.constructDataObject();
		dobj.addRow(row);
		pers.add(dobj);
	}
}
