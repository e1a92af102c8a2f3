package com.adventnet.sym.adsm.common.server.workflow.interfaces;

import org.json.JSONArray;

/**
 * A help-desk product that takes over the approval of self-service actions (reset, unlock, ...) in
 * workflow requests. Its class is named in the provider's ADSWFProvider row and made with its
 * public no-argument constructor.
 */
public interface WFProvider
{
	/**
	 * The domains (DNS or NetBIOS names) the help desk knows. A failure the help desk reports throws
	 * an exception whose message is JSON {ERROR_CODE}.
	 */
	JSONArray getConfiguredDomains() throws Exception;
}
