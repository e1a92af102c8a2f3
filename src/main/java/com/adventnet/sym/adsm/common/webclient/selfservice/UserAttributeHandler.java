package com.adventnet.sym.adsm.common.webclient.selfservice;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Fills the self-update form with the user's values read from the directory. */
public class UserAttributeHandler
{
	private static Logger logger = Logger.getLogger(UserAttributeHandler.class.getName());

	/** A field of several values gets the list (empty when the user has none). */
	public static void modifyMultipleValuedAttributes(SelfServiceBean bean, String domainName, Long adminId, String column, ArrayList values, ArrayList primaryGroupList, String mailEnabled)
	{
		set(bean, column, values == null ? new ArrayList() : new ArrayList(values));
	}

	/** A field of one value gets it. */
	public static void modifySingleValuedAttributes(SelfServiceBean bean, String domainName, String column, Object value, String mailEnabled)
	{
		set(bean, column, value);
	}

	/**
	 * What the page needs beside the fields, where the user's fields did not set it: no groups
	 * (MEMBER_OF), account status 0, an empty logon name with the domain's DNS name as its suffix. The
	 * user's groups are the choices of primary group.
	 */
	public static void modifyGeneralValuedAttributes(SelfServiceBean bean, String domainName, Long adminId, Properties domain, ArrayList primaryGroupList)
	{
		Object[][] defaults = {{"MEMBER_OF", new ArrayList()}, {"NAND_ACCOUNT_STATUS", 0}, {"LOGON_NAME", ""}, {"UPN_SUFFIX", domain.getProperty("DOMAIN_DNS_NAME")}};
		for(Object[] value : defaults)
		{
			if(bean.get((String) value[0]) == null)
			{
				set(bean, (String) value[0], value[1]);
			}
		}
		primaryGroupList.addAll((ArrayList) bean.get("MEMBER_OF"));
	}

	private static void set(SelfServiceBean bean, String column, Object value)
	{
		try
		{
			bean.set(column, value);
		}
		catch(RuntimeException e)
		{
			logger.log(Level.INFO, "The form has no field " + column + " for " + value + ": " + e);
		}
	}
}
