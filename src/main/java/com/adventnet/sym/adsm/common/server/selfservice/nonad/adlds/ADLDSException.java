package com.adventnet.sym.adsm.common.server.selfservice.nonad.adlds;

/**
 * Failure of the ADLDS password-sync provider; the message is the status resource key.
 */
public class ADLDSException extends Exception {

	public ADLDSException(String key) {
		super(key);
	}
}
