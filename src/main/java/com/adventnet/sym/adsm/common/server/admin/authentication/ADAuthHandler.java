/*
 * Looks up the framework's login rows for domain users: the account rows a user holds for a
 * service, and the name and domain behind a login id.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Arrays;

public class ADAuthHandler
{
	/** The account rows (AaaLogin, AaaAccount, AaaService) of the domain user for the service; empty when the user has none. */
	public static DataObject getAccountDO(String loginName, String domainName, String serviceName) throws Exception
	{
		Criteria criteria = new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
				.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false))
				.and(new Criteria(new Column("AaaService", "NAME"), serviceName, QueryConstants.EQUAL));
		// The three tables are read together under one criteria on login name, domain and service
		// name, so a user with no account for that service yields an empty DataObject.
		return CommonUtil.getPersistence().get(Arrays.asList("AaaLogin", "AaaAccount", "AaaService"), criteria);
	}
	/** LOGIN_NAME and LOGIN_DOMAIN_NAME of the login; empty when there is none. */
	public static java.util.Properties getLoginUserDetails(Long loginId) throws Exception
	{
		java.util.Properties details = new java.util.Properties();
		DataObject login = CommonUtil.getPersistence().get("AaaLogin", new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		// An unknown loginId gives back the empty Properties rather than failing.
		if (!login.isEmpty())
		{
			details.setProperty("LOGIN_NAME", (String) login.getFirstValue("AaaLogin", "NAME"));
			Object domain = login.getFirstValue("AaaLogin", "DOMAINNAME");
			// A login without a domain leaves LOGIN_DOMAIN_NAME unset, since Properties rejects
			// null values.
			if (domain != null)
			{
				details.setProperty("LOGIN_DOMAIN_NAME", (String) domain);
			}
		}
		return details;
	}
}
