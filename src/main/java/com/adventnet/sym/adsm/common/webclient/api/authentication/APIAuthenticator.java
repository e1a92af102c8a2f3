/*
 * Fills the inherited credentials, request and session for API logins and flags them as API
 * logins; init must run before authenticate, as loginAccount does.
 */
package com.adventnet.sym.adsm.common.webclient.api.authentication;

import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPADAuthenticator;

import javax.servlet.http.HttpServletRequest;

public class APIAuthenticator extends ADMPADAuthenticator {

	public void init(String loginName, String password, String domainName, HttpServletRequest request) {
		this.loginName = loginName;
		this.password = password;
		this.domainName = domainName;
		this.request = request;
		this.session = request.getSession();
		this.isAPIAuthentication = true;
		this.isSessionNeedToSet = true;
	}
	
	public String getLoginName() {
		return this.loginName;
	}
}
