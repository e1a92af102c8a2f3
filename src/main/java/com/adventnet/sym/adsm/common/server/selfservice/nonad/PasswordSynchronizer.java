package com.adventnet.sym.adsm.common.server.selfservice.nonad;

import org.json.JSONObject;

/**
 * A password-sync provider: one class per kind of target system, named by the target's
 * application rows and created by reflection with its public no-argument constructor. The host
 * JSON carries the target's connection values, END_USER_NAME and NEW_PASSWORD. The outcome of an
 * operation is read from getStatus() as {sSTATUS|eSTATUS: key, DISPLAY_MESSAGE: key + "_message"}.
 */
public interface PasswordSynchronizer {

	/** Checks the administrator's connection to the target; throws with a status key when it fails. */
	boolean authenticate(JSONObject host) throws Exception;

	/** Checks the end user's own credentials (USER_NAME, PASSWORD) on the target. */
	boolean connectAccount(JSONObject host) throws Exception;

	void resetPassword(JSONObject host) throws Exception;

	void changePassword(JSONObject host) throws Exception;

	void unlockUser(JSONObject host) throws Exception;

	JSONObject getStatus();
}
