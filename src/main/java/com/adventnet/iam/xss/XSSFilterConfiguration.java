package com.adventnet.iam.xss;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The XSS filters of a security configuration, each under its name: an XSSFilter class set up
 * with its properties.
 */
public class XSSFilterConfiguration
{
	private final Map<String, XSSFilter> filters = new HashMap<String, XSSFilter>();

	public void addFilter(String name, String className, Properties props) throws ReflectiveOperationException
	{
		XSSFilter filter = (XSSFilter)Class.forName(className).newInstance();
		filter.init(props, this);
		filters.put(name, filter);
	}

	public XSSFilter getFilter(String name)
	{
		return filters.get(name);
	}
}
