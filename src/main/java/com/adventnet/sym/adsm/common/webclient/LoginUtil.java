package com.adventnet.sym.adsm.common.webclient;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoginUtil
{
	private static Logger logger = Logger.getLogger(LoginUtil.class.getName());
	private static final String[] PERMISSIONS = {"RESET_PASSWORD", "UNLOCK_ACCOUNT", "SELF_UPDATE", "CHANGE_PASSWORD"};	// No I18N

	/**
	 * The self-service policy of a domain user and what it allows: [policy id (Long), reset,
	 * unlock, self-update, change password ("true"/"false")]. The policy is the lowest POLICY_ID
	 * mapped (PolicyObjectMapping) to an OU or container holding the user's DN or to one of the
	 * user's groups (DNs); the list is empty when no policy applies.
	 */
	public static ArrayList getUserPermissions(Long loginId, String userDN, ArrayList groups)
	{
		ArrayList permissions = new ArrayList();
		try
		{
			TreeSet<Long> policies = new TreeSet<Long>();
			Iterator rows = CommonUtil.getPersistence().get("PolicyObjectMapping", (Criteria) null).getRows("PolicyObjectMapping");
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				String dn = ((String) row.get("OBJECT_DN")).toLowerCase(Locale.ENGLISH);
				boolean inGroup = false;
				for (int i = 0; groups != null && i < groups.size() && !inGroup; i++)
				{
					inGroup = dn.equals(((String) groups.get(i)).toLowerCase(Locale.ENGLISH));
				}
				if (inGroup || (userDN != null && userDN.toLowerCase(Locale.ENGLISH).endsWith("," + dn)))
				{
					policies.add((Long) row.get("POLICY_ID"));
				}
			}
			if (!policies.isEmpty())
			{
				Criteria byId = new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policies.first(), QueryConstants.EQUAL);
				Row policy = CommonUtil.getPersistence().get("PolicyConfiguration", byId).getFirstRow("PolicyConfiguration");
				permissions.add(policies.first());
				for (String column : PERMISSIONS)
				{
					permissions.add(policy.get(column));
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Cannot find the policy of " + userDN, e);
			permissions.clear();
		}
		return permissions;
	}
	/**
	 * Whether the user whose sign-in was refused because the password must be changed (request
	 * attributes LOGIN_NAME and DOMAIN_NAME) may change it: the user's policy permits changing passwords.
	 */
	public static boolean isUserAllowedToChangePwd(javax.servlet.http.HttpServletRequest request)
	{
		try
		{
			java.util.Hashtable permission = com.adventnet.sym.adsm.common.server.admin.PolicyHandler.checkPermission((String) request.getAttribute("DOMAIN_NAME"), (String) request.getAttribute("LOGIN_NAME"));
			return (Boolean) permission.get("status") && "true".equals(((Row) com.adventnet.sym.adsm.common.server.admin.PolicyHandler.getDefaultDomainPolicy((Long) permission.get("policyId")).get("policyConfig")).get("CHANGE_PASSWORD"));
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
