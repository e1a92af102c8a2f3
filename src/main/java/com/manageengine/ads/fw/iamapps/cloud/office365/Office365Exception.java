package com.manageengine.ads.fw.iamapps.cloud.office365;

/**
 * Failure of a cloud password-sync provider; the message is a status resource key.
 */
public class Office365Exception extends Exception {

	public Office365Exception(String key) {
		super(key);
	}
}
