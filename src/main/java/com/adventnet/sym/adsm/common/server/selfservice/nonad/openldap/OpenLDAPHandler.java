/*
 * Performs password operations against an OpenLDAP directory, with every directory call carried
 * out by methods in the native passwordSync library. Each public operation first binds with the
 * admin credentials in the host object (openConnection). Most then resolve the end user's DN
 * (loadUserInformation) and call the matching native routine, which returns "0" on success or an
 * error code. NativeError turns failures into message keys stored as eSTATUS, and successes are
 * stored as sSTATUS, in one status object shared by all calls on the instance. getStatus reads
 * that object afterwards. The host and the last DN found are also instance fields, so calls on one
 * instance share them.
 */
package com.adventnet.sym.adsm.common.server.selfservice.nonad.openldap;

import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.selfservice.nonad.PasswordSynchronizer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class will provide OpenLDAP specific implementation of any password
 * syncronization operations.
 * 
 */
public class OpenLDAPHandler implements PasswordSynchronizer {

	static {

		// The native methods below cannot run until this library is loaded; a load failure
		// surfaces when the class initializes.
		System.loadLibrary("passwordSync");
	}

	private static Logger logger = Logger.getLogger(OpenLDAPHandler.class
			.getName());

	private final String iNITCTX = "com.sun.jndi.ldap.LdapCtxFactory";

	public native String domainAuthenticate(String serverName, String domainAdmin,
			String password, String fqDomainName, String principle, String port);

	public static native String getUserAccount(String serverName, String domainAdmin,
			String password, String fqDomainName, String principle, String port,
			String endUserName);

	public native String resetPassword(String serverName, String domainAdmin,
			String password, String fqDomainName, String principle, String port,
			String endUserName, String newPassword);

	public native String changePassword(String serverName, String domainAdmin,
			String password, String fqDomainName, String principle, String port,
			String endUserName, String newPassword);

	public native String userAuthenticate(
		String serverName,
		String port,
		String ssl_port,
		String endUserName,
		String endUserPassword
	);

	/**
	 * Connection details read by every native call; replaced by getHostInfo, or by openConnection,
	 * which may set it to the caller's own details object.
	 */
	private JSONObject host = null;

	/**
	 * Collects eSTATUS and sSTATUS keys across calls and is never cleared, so an earlier error key
	 * outlives later successes on the same instance.
	 */
	private JSONObject status = new JSONObject();

	/**
	 * DN from the last successful loadUserInformation; null while a lookup runs or after one
	 * fails.
	 */
	private String user;

	/**
	 * This method authenticates against the current host and returns the
	 * native result code ("0" on success).
	 * 
	 * @throws Exception
	 */
	private String getConnection() throws Exception {

		// Host values are passed by position, so LDAP_PORT and SSL_PORT fill the last two native
		// parameters.
		String result = domainAuthenticate(
            (String) host.get("HOST_NAME"),
            (String) host.get("USER_NAME"),
            (String) host.get("PASSWORD"),
            (String) host.get("FQ_DOMAIN_NAME"),
            (String) host.get("LDAP_PORT"),
            (String) host.get("SSL_PORT")
        );

		return result;
	}

    private void openConnection(JSONObject host) throws Exception
    {
    	this.host = host;

        String err = getConnection();

        if(!err.equals("0"))
        {
        	String errorCode = NativeError.findNonADNativeError(err, "adssp.native.error.openldap");
            
			// If the mapping hands back the raw code itself, the generic host_error key is
			// recorded instead.
			if(err.equals(errorCode))
			{
				status.put("eSTATUS", "adssp.nonad.pwdsync.openldap.host_error");
			}
			else
			{
				status.put("eSTATUS", errorCode);
			}

            // Throwing stops the caller before any user lookup or password call.
            throw new OpenLDAPException(
                (String) status.get("eSTATUS")
            );
        }
    }

	/**
	 * This method will be used to close a connection.
	 */
	private void closeConnection() {
		logger.log(Level.INFO, "OpenLDAP connection closed.");
	}

	/**
	 * This method looks up the DN of the given user in OpenLDAP Server.
	 * 
	 * @param username
	 * @return true if the user was found
	 */
	private boolean loadUserInformation(String username) throws Exception
	{
		// Cleared first so a failed lookup never leaves the previous user's DN behind.
		user = null;
		String dn = null;
		dn = getUserAccount(
			(String) host.get("HOST_NAME"),
            (String) host.get("USER_NAME"),
            (String) host.get("PASSWORD"),
            (String) host.get("FQ_DOMAIN_NAME"),
            (String) host.get("LDAP_PORT"),
            (String) host.get("SSL_PORT"),
			username
		);

		// Returns true or throws; it never returns false.
		if (dn != null)
		{
			user = dn;
			return true;
		}
		else
		{
			status.put(
					"eSTATUS",
					"adssp.nonad.pwdsync.openldap.user_not_found"
				);

			throw new OpenLDAPException((String) status.get("eSTATUS"));
		}
	}

	/**
	 * This method will create a new JSONObjet with the given host informations.
	 * 
	 * @param details
	 * 
	 * @return JSONObject
	 */
	private JSONObject getHostInfo(JSONObject details) throws Exception {

		// Replaces the host field as a side effect as well as returning it.
		host = new JSONObject();

		host.put("HOST_NAME", (String) details.get("HOST_NAME"));
		host.put("USER_NAME", (String) details.get("USER_NAME"));
		host.put("PASSWORD", (String) details.get("PASSWORD"));

		// With PARAMS, every key in it is copied and the top-level FQ_DOMAIN_NAME, LDAP_PORT and
		// SSL_PORT are ignored; each value must be a String or the cast throws.
		if(details.has("PARAMS"))
		{
			JSONObject parameter = details.getJSONObject("PARAMS");

			Iterator it = parameter.keys();

			while (it.hasNext())
			{
				String pName = it.next().toString();

				host.put(pName, (String) parameter.get(pName));

			}
		}
		else
		{
			// org.json get throws JSONException if any of these keys is absent.
			host.put("FQ_DOMAIN_NAME", (String) details.get("FQ_DOMAIN_NAME"));
			host.put("LDAP_PORT", (String) details.get("LDAP_PORT"));
			host.put("SSL_PORT", (String) details.get("SSL_PORT"));
		}

		return host;
	}

	public boolean authenticate(JSONObject details) throws Exception
	{
		// Returns true only if the admin bind succeeds; otherwise openConnection throws.
		openConnection(getHostInfo(details));
		
		return true;
	}

	/**
	 * The password as the directory stores it: {SSHA}, the SHA-1 digest of the password followed
	 * by a random salt, then that salt, in Base64.
	 */
	private static String ssha(String password) throws Exception {
		byte[] salt = new byte[8];
		// A fresh salt per call means the same password yields a different stored value each time.
		new SecureRandom().nextBytes(salt);
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(password.getBytes(StandardCharsets.UTF_8));
		// digest(salt) feeds the salt after the password, giving SHA-1(password + salt); the
		// 20-byte hash is widened to 28 bytes and the salt copied into bytes 20 to 27, and Base64
		// of 28 bytes is 40 characters, so the result is 46 characters long.
		byte[] value = Arrays.copyOf(md.digest(salt), 20 + salt.length);
		System.arraycopy(salt, 0, value, 20, salt.length);
		return "{SSHA}" + Base64.getEncoder().encodeToString(value);
	}

	/**
	 * This method reset the given end users password in OpendLDAP Server.
	 * 
	 * @param details
	 */
	public void resetPassword(JSONObject details) throws Exception {

		// Passes details itself, so host becomes the caller's object and NEW_PASSWORD and the
		// connection keys are read straight from it.
		openConnection(details);

		if (loadUserInformation((String) details.get("END_USER_NAME"))) {
			// The DN is stored in details so the native call below can read it as END_USER_DN.
			details.put("END_USER_DN", user);
        }

		// The new password reaches the native routine already in SSHA form.
		String err = resetPassword(
            (String) host.get("HOST_NAME"),
            (String) host.get("USER_NAME"),
            (String) host.get("PASSWORD"),
            (String) host.get("FQ_DOMAIN_NAME"),
            (String) host.get("LDAP_PORT"),
            (String) host.get("SSL_PORT"),
            (String) details.get("END_USER_DN"),
            ssha((String) host.get("NEW_PASSWORD")));

		// Unlike a failed bind, a failed reset only records eSTATUS and does not throw, so callers
		// must read getStatus.
		if(!err.equals("0"))
		{	
			String errorCode = NativeError.findNonADNativeError(err,
					"adssp.native.error.openldap");

			if(err.equals(errorCode))
			{
				status.put("eSTATUS",
						"adssp.nonad.pwdsync.openldap.password_reset_failure");
			}
			else
			{
				status.put("eSTATUS", errorCode);
			}
		}
		else
		{
			logger.log(
				Level.INFO,
				"Password Reset in OpenLDAP Server for the user: "
					+ (String) details.get("END_USER_NAME") + " is done"
			);

			status.put(
				"sSTATUS",
				"adssp.nonad.pwdsync.openldap.password_reset_success"
			);
		}
	}

	/**
	 * This method changed the existing password with new password for the given
	 * user in OpenLDAP Server.
	 * 
	 * @param details
	 */
	public void changePassword(JSONObject details) throws Exception {

		// Same flow as resetPassword, but the native change routine is called with the looked-up
		// DN.
		openConnection(details);

		if (loadUserInformation((String) details.get("END_USER_NAME"))) {
			details.put("END_USER_DN", user);
        }

		String err = changePassword(
            (String) host.get("HOST_NAME"),
            (String) host.get("USER_NAME"),
            (String) host.get("PASSWORD"),
            (String) host.get("FQ_DOMAIN_NAME"),
            (String) host.get("LDAP_PORT"),
            (String) host.get("SSL_PORT"),
            (String) details.get("END_USER_DN"),
            ssha((String) host.get("NEW_PASSWORD")));

		// Errors are recorded, not thrown; the generic key here is password_change_failure.
		if(!err.equals("0"))
		{
			String errorCode = NativeError.findNonADNativeError(err,
					"adssp.native.error.openldap");

			if(err.equals(errorCode))
			{
				status.put("eSTATUS",
						"adssp.nonad.pwdsync.openldap.password_change_failure");
			}
			else
			{
				status.put("eSTATUS", errorCode);
			}
		}
		else
		{
			logger.log(Level.INFO,
					"Password Change in OpenLDAP Server for the user: "
							+ (String) details.get("END_USER_NAME") + " is done");

			status.put("sSTATUS",
					"adssp.nonad.pwdsync.openldap.password_change_success");
		}
	}

	/**
	 * This method looks up the user and records the account unlock as done.
	 * 
	 * @param details
	 */
	public void unlockUser(JSONObject details) throws Exception
	{
		// Only the bind and the user lookup are performed; success is recorded once both pass.
		openConnection(details);

		if (loadUserInformation((String) details.get("END_USER_NAME")))
		{
			// END_USER_NAME is overwritten with the DN, so the log line below shows the DN.
			details.put("END_USER_NAME", user);
		}

		logger.log(
			Level.INFO,
			"Account unlock in OpenLDAP system for the user: "
				+ (String) details.get("END_USER_NAME") + " is done"
		);

		status.put("sSTATUS",
				"adssp.nonad.pwdsync.openldap.account_unlock_success");
	}

	public JSONObject getStatus()
	{
		try
		{
			// eSTATUS wins over sSTATUS; e.g. eSTATUS adssp.nonad.pwdsync.openldap.user_not_found
			// gives DISPLAY_MESSAGE adssp.nonad.pwdsync.openldap.user_not_found_message.
			if (status.has("eSTATUS"))
			{
				status.put(
					"DISPLAY_MESSAGE",
					status.get("eSTATUS")
						+ "_message"
				);
			}
			else if (status.has("sSTATUS"))
			{
				status.put(
					"DISPLAY_MESSAGE",
					status.get("sSTATUS")
						+ "_message"
				);
			}
		}
		catch (Exception e)
		{
			// Errors here are printed and the status is still returned.
			e.printStackTrace();
		}

		return status;
	}

	public boolean connectAccount(JSONObject details) throws Exception
	{
		// The end user's credentials are saved before the admin credentials take over the same
		// keys, because getHostInfo reads USER_NAME and PASSWORD for the bind.
		String username = (String) details.get("USER_NAME");
		String password = (String) details.get("PASSWORD");

		details.put("USER_NAME", (String) details.get("ADMIN_USER_NAME"));
		details.put("PASSWORD", (String) details.get("ADMIN_PASSWORD"));

		openConnection(getHostInfo(details));

		// After the admin bind the user's DN is resolved, then the original name and password are
		// put back in details along with USER_DN.
		if (loadUserInformation(username))
		{
			details.put("USER_NAME", username);
			details.put("USER_DN", user);
			details.put("PASSWORD", password);

			// Binds as the end user with the DN and password to check them.
			String err = userAuthenticate(
                (String) host.get("HOST_NAME"),
                (String) host.get("LDAP_PORT"),
                (String) host.get("SSL_PORT"),
                (String) details.get("USER_DN"),
                (String) details.get("PASSWORD")
            );

			if(!err.equals("0"))
			{
				String errorCode = NativeError.findNonADNativeError(err, "adssp.native.error.openldap");
	            
				// If the mapping hands back the raw code, the generic connect_error key is
				// recorded before throwing.
				if(err.equals(errorCode))
				{
					status.put("eSTATUS", "adssp.nonad.pwdsync.openldap.connect_error");
				}
				else
				{
					status.put("eSTATUS", errorCode);
				}

	            throw new OpenLDAPException(
	                (String) status.get("eSTATUS")
	            );
			}

			return true;
		}

		return false;
	}
}
