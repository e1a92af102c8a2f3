package com.adventnet.sym.adsm.common.webclient.selfservice;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Sorts a user's changed values (ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME, ATTRIB_VALUE) into the changes the
 * directory takes: the name (cn) goes to props as userName, the DN as distinguishedName, a password
 * (unicodePwd) as password; a remote desktop setting (column TS_...) to tsList; an emptied attribute to
 * modifyList; any other value to propList, the logon name (sAMAccountName) and the home folder
 * (homeDirectory) noted in props as samAccountName and remoteHomeDir.
 */
public class AddUserListener
{
	/** The listener of a user whose choices of primary group are given; a self-update changes no group. */
	public AddUserListener(ArrayList primaryGroupList)
	{
	}

	public void getProperties(boolean isModify, ArrayList<Hashtable> values, ArrayList<Hashtable> propList, ArrayList<Hashtable> modifyList, ArrayList<Hashtable> tsList,
		ArrayList<Hashtable> winNTAttributeList, ArrayList<String> groupList, Properties props, int accountStatus)
	{
		for(Hashtable value : values)
		{
			String ldapName = (String) value.get("ATTRIB_LDAP_NAME");
			String column = (String) value.get("ATTRIB_COLUMN_NAME");
			String text = value.get("ATTRIB_VALUE") == null ? "" : value.get("ATTRIB_VALUE").toString();
			if(ldapName.equalsIgnoreCase("cn") || ldapName.equalsIgnoreCase("name"))
			{
				props.setProperty("userName", text.trim());
			}
			else if(ldapName.equalsIgnoreCase("distinguishedName"))
			{
				props.setProperty("distinguishedName", text);
			}
			else if(ldapName.equalsIgnoreCase("unicodePwd"))
			{
				props.setProperty("password", text);
			}
			else if(column != null && column.startsWith("TS_"))
			{
				tsList.add(value);
			}
			else if(text.trim().isEmpty())
			{
				modifyList.add(value);
			}
			else
			{
				propList.add(value);
				if(ldapName.equalsIgnoreCase("sAMAccountName"))
				{
					props.setProperty("samAccountName", text);
				}
				else if(ldapName.equalsIgnoreCase("homeDirectory"))
				{
					props.setProperty("remoteHomeDir", text);
				}
			}
		}
	}
}
