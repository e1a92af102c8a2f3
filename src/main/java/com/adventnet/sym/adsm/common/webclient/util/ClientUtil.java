package com.adventnet.sym.adsm.common.webclient.util;

public class ClientUtil
{
	/** The text with &, <, >, " and ' written as HTML entities; null stays null. */
	public static String htmlEscape(String text)
	{
		return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
