package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Texts with %name% macros filled from given values and a directory object's attributes. */
public class FormatUtil
{
	private static final Pattern MACRO = Pattern.compile("%(\\w[\\w-]*)%");

	/**
	 * The text with each %name% replaced by the value of that name in values, else by the attribute
	 * of that name of the object whose keyAttr (objectGUID or another attribute) is key; a macro
	 * with neither stays as it is.
	 */
	public static String getNameFormats(String domainName, String text, String key, String keyAttr, Hashtable values) throws Exception
	{
		ArrayList<String> attrs = new ArrayList<String>();
		for(Matcher m = MACRO.matcher(text); m.find();)
		{
			if(!values.containsKey(m.group(1)) && !attrs.contains(m.group(1)))
			{
				attrs.add(m.group(1));
			}
		}
		Properties object = new Properties();
		if(!attrs.isEmpty())
		{
			Properties domain = DomainHandler.getConfiguredValues(domainName, 1L);
			if("objectGUID".equalsIgnoreCase(keyAttr))
			{
				object = ADHandler.getObjectFromGUID(domain, key, attrs);
			}
			else
			{
				ArrayList<Properties> found = ADHandler.findObjects(domain, "(" + keyAttr + "=" + ADHandler.escapeFilter(String.valueOf(key)) + ")", attrs, 1);
				object = found.isEmpty() ? object : found.get(0);
			}
		}
		StringBuffer filled = new StringBuffer();
		Matcher m = MACRO.matcher(text);
		while(m.find())
		{
			Object value = values.get(m.group(1));
			ArrayList attr = (ArrayList) object.get(m.group(1));
			if(value == null && attr != null && !attr.isEmpty())
			{
				value = attr.get(0);
			}
			m.appendReplacement(filled, Matcher.quoteReplacement(value == null ? m.group() : value.toString()));
		}
		return m.appendTail(filled).toString();
	}
}
