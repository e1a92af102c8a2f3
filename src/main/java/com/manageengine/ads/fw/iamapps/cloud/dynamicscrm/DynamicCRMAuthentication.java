package com.manageengine.ads.fw.iamapps.cloud.dynamicscrm;

import com.adventnet.sym.adsm.common.server.selfservice.nonad.dynamicscrm.DynamicsCRMHandler;

import org.json.JSONObject;

/**
 * Checks the administrator account of an online Dynamics CRM organisation, whose accounts live in
 * the Office 365 directory: it signs in through the provider's MSOnline shell session and throws
 * Office365Exception with the status key when the sign-in fails.
 */
public class DynamicCRMAuthentication {

	public boolean authenticate(JSONObject details) throws Exception {
		return new DynamicsCRMHandler().connectAccount(details);
	}
}
