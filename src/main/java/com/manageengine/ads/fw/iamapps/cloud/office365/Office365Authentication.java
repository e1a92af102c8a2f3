package com.manageengine.ads.fw.iamapps.cloud.office365;

import com.adventnet.sym.adsm.common.server.selfservice.nonad.office365.Office365Handler;

import org.json.JSONObject;

/**
 * Checks the administrator account of an Office 365 tenant (HOST_NAME, USER_NAME, PASSWORD): it
 * signs in through the MSOnline shell session of the password-sync provider and throws
 * Office365Exception with the status key when the sign-in fails.
 */
public class Office365Authentication {

	public boolean authenticate(JSONObject details) throws Exception {
		return new Office365Handler().connectAccount(details);
	}
}
