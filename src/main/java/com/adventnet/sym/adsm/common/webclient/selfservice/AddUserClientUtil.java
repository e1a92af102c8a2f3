package com.adventnet.sym.adsm.common.webclient.selfservice;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/** The self-update form's changes, as the directory changes of its user. */
public class AddUserClientUtil
{
	/** The logon name posted without its suffix gets the posted UPN_SUFFIX, else the domain's DNS name. */
	public static void setAccountProperties(SelfServiceBean bean, String domainName)
	{
		String logonName = (String) bean.get("LOGON_NAME");
		String suffix = (String) bean.get("UPN_SUFFIX");
		if(logonName != null && !logonName.isEmpty() && logonName.indexOf('@') < 0)
		{
			bean.set("LOGON_NAME", logonName + "@" + (suffix == null || suffix.isEmpty() ? DomainHandler.getDomainData("DOMAIN_NAME", domainName, "DOMAIN_DNS_NAME") : suffix));
		}
	}

	/**
	 * The changes of the one user (USER_INDEX 0) in USER_VALUES: each field among ids whose value differs
	 * from the one shown (bmBean; nothing and empty alike), as its attribute's details (AddUserHandler)
	 * with ATTRIB_VALUE; a custom attribute's value is read from CUSTOM_ID_VS_VALUE by its field id. The
	 * user's DN comes last, as the value of distinguishedName.
	 */
	public static ArrayList<Hashtable> getUpdatedBean(SelfServiceBean bean, SelfServiceBean bmBean, String updateDN, Long policyId, String domainName, Long[] ids) throws Exception
	{
		ArrayList<Hashtable> values = new ArrayList<Hashtable>();
		Hashtable custom = (Hashtable) bean.get("CUSTOM_ID_VS_VALUE");
		Hashtable shownCustom = (Hashtable) bmBean.get("CUSTOM_ID_VS_VALUE");
		for(Hashtable field : AddUserHandler.getInstance().getAttributeDetailsForActionIds(new ArrayList<Long>(Arrays.asList(ids))))
		{
			String id = field.get("MODIFY_ID").toString();
			String column = (String) field.get("ATTRIB_COLUMN_NAME");
			Object value;
			Object shown;
			if(custom != null && custom.containsKey(id))
			{
				value = custom.get(id);
				shown = shownCustom == null ? null : shownCustom.get(id);
			}
			else if(bean.getDynaClass().getDynaProperty(column) != null)
			{
				value = bean.get(column);
				shown = bmBean.get(column);
			}
			else
			{
				continue;
			}
			if(value != null && !String.valueOf(value).equals(shown == null ? "" : String.valueOf(shown)))
			{
				field.put("ATTRIB_VALUE", value);
				values.add(field);
			}
		}
		Hashtable dn = new Hashtable();
		dn.put("ATTRIB_LDAP_NAME", "distinguishedName");
		dn.put("ATTRIB_VALUE", updateDN);
		values.add(dn);
		Hashtable user = new Hashtable();
		user.put("USER_INDEX", 0L);
		user.put("USER_VALUES", values);
		return new ArrayList<Hashtable>(Arrays.asList(user));
	}
}
