package com.adventnet.iam.xss;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * A cleaner of HTML input against cross-site scripting, configured by name in an
 * XSSFilterConfiguration (the class and its properties).
 */
public abstract class XSSFilter
{
	protected static final Logger logger = Logger.getLogger(XSSFilter.class.getName());

	private static final ThreadLocal<Boolean> ALTERED = new ThreadLocal<Boolean>();

	abstract void init(Properties props, XSSFilterConfiguration configuration);

	/**
	 * @return the value cleaned for a page of the domain
	 */
	public abstract String filterXSS(String domain, String value, String encoding);

	/**
	 * @return the content with its unclosed tags closed
	 */
	public abstract String balanceHTMLContent(String content, String encoding);

	/**
	 * Marks the value filtered on this thread as changed by the filter.
	 */
	protected static void SET_ALTERED()
	{
		ALTERED.set(Boolean.TRUE);
	}

	/**
	 * @return whether the value last filtered on this thread was marked changed; clears the mark
	 */
	public static boolean IS_ALTERED()
	{
		boolean altered = ALTERED.get() != null;
		ALTERED.remove();
		return altered;
	}
}
