package com.adventnet.sym.adsm.common.server.selfservice.nonad.openldap;

/**
 * Failure of the OpenLDAP password-sync provider; the message is the status resource key.
 */
public class OpenLDAPException extends Exception {

	public OpenLDAPException(String key) {
		super(key);
	}
}
