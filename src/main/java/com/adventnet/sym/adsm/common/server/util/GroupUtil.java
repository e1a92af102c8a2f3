package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Groups of a domain, read from the domain. */
public class GroupUtil
{
	private static Logger logger = Logger.getLogger(GroupUtil.class.getName());

	/**
	 * The DN of the group whose objectSid is the domain's SID followed by the primary group id (a
	 * user's primaryGroupID); null when there is none.
	 */
	public static String getPrimaryGroup(String domainName, String primaryGroupId)
	{
		try
		{
			Properties domain = DomainHandler.getConfiguredValues(domainName, 1L);
			domain.setProperty("NEED_DN", "true");
			ArrayList<Properties> objects = ADHandler.findObjects(domain, "(|(objectClass=domain)(objectClass=group))", new ArrayList(Arrays.asList("objectSid", "objectClass")), 0);
			String domainSid = null;
			for(Properties object : objects)
			{
				if(((ArrayList) object.get("objectClass")).contains("domain"))
				{
					domainSid = (String) ((ArrayList) object.get("objectSid")).get(0);
				}
			}
			for(Properties object : objects)
			{
				ArrayList sid = (ArrayList) object.get("objectSid");
				if(domainSid != null && sid != null && sid.contains(domainSid + "-" + primaryGroupId))
				{
					return (String) ((ArrayList) object.get("distinguishedName")).get(0);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Cannot read the primary group " + primaryGroupId + " of " + domainName, e);
		}
		return null;
	}
}
