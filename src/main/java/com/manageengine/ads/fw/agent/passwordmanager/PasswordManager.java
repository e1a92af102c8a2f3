package com.manageengine.ads.fw.agent.passwordmanager;

import org.json.JSONObject;

/**
 * What the program does with a password reset that the DC password-sync agent reports (PMHandler):
 * whether it takes the reset of the user, then the reset itself. remoteAddr holds the agent's action,
 * HOST_NAME, HOST_IP and, when it sent one, RESET_TIME.
 */
public interface PasswordManager
{
	Boolean isValidUser(String userName, String domainName, JSONObject remoteAddr);

	void passwordReset(String userName, String password, String domainName, JSONObject remoteAddr);
}
