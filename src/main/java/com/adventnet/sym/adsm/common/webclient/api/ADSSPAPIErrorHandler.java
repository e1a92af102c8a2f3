package com.adventnet.sym.adsm.common.webclient.api;

import java.util.Properties;

/**
 * The error codes a linked product's REST API answers with (the ERROR_CODE of its failure) and
 * what each means: STATUS_MESSAGE, a resource key.
 */
public class ADSSPAPIErrorHandler
{
	private static final String[][] ERRORS = {
		{"00001", "ads.restapi.error.api_not_found"},		// No I18N
		{"00002", "ads.restapi.error.domain_not_found"}};	// No I18N

	/** ERROR_CODE and STATUS_MESSAGE of the code; null for a code that is not known. */
	public Properties getErrorProperties(String code)
	{
		for (String[] error : ERRORS)
		{
			if (error[0].equals(code))
			{
				Properties props = new Properties();
				props.setProperty("ERROR_CODE", error[0]);
				props.setProperty("STATUS_MESSAGE", error[1]);
				return props;
			}
		}
		return null;
	}
}
