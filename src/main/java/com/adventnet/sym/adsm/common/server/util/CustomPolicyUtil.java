package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;

import java.util.ArrayList;
import java.util.Properties;

/** The fine-grained password policy (password settings object) that applies to a user, described for the user. */
public class CustomPolicyUtil
{
	/** The settings shown and how: attribute, label, and whether the value is a time span (negative 100-ns intervals, shown in days). */
	private static final String[][] SETTINGS = {
		{"msDS-MinimumPasswordLength", "Minimum password length", ""},
		{"msDS-PasswordComplexityEnabled", "Password must meet complexity requirements", ""},
		{"msDS-PasswordHistoryLength", "Passwords remembered", ""},
		{"msDS-MinimumPasswordAge", "Minimum password age (days)", "span"},
		{"msDS-MaximumPasswordAge", "Maximum password age (days)", "span"}};

	/** An HTML list of the settings of the password settings object (its DN) of the domain. */
	public static String getPwdPolicy(String domainName, String pso) throws Exception
	{
		ArrayList attrs = new ArrayList();
		for(String[] setting : SETTINGS)
		{
			attrs.add(setting[0]);
		}
		Properties domain = DomainHandler.getConfiguredValues(domainName, 1L);
		domain.setProperty("NEED_DN", "true");
		Properties object = new Properties();
		for(Properties found : ADHandler.findObjects(domain, "(objectClass=msDS-PasswordSettings)", attrs, 0))
		{
			if(((ArrayList) found.get("distinguishedName")).get(0).toString().equalsIgnoreCase(pso))
			{
				object = found;
			}
		}
		StringBuilder html = new StringBuilder("<ul>");
		for(String[] setting : SETTINGS)
		{
			ArrayList value = (ArrayList) object.get(setting[0]);
			if(value != null && !value.isEmpty())
			{
				String text = (String) value.get(0);
				if(setting[2].equals("span"))
				{
					text = String.valueOf(-Long.parseLong(text) / 864000000000L);
				}
				html.append("<li>").append(setting[1]).append(": ").append(text).append("</li>");
			}
		}
		return html.append("</ul>").toString();
	}
}
