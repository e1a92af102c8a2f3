/*
 * Runs password reset, password change, account unlock and user sign-in checks against an AD LDS
 * server through native methods from the passwordSync library. Each operation first opens a
 * connection by passing the host fields to domainAuthenticate, which fills host; it then looks up
 * the end user's DN with getUserAccount, which fills user; only then does it call the matching
 * native method. A native result of "0" means success, and any other string is mapped through
 * NativeError.findNonADNativeError. Outcomes build up in the shared status object under eSTATUS or
 * sSTATUS, and getStatus turns them into a DISPLAY_MESSAGE key.
 */
package com.adventnet.sym.adsm.common.server.selfservice.nonad.adlds;

import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.selfservice.nonad.PasswordSynchronizer;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADLDSHandler implements PasswordSynchronizer {

    private static Logger logger;
    private final String iNITCTX = "com.sun.jndi.ldap.LdapCtxFactory";
    /**
     * Connection fields: host, admin user, password, domain and the two ports. openConnection or
     * getHostInfo sets it, and every native call after that reads it.
     */
    private JSONObject host = null;
    /**
     * Nothing ever removes a key, so an eSTATUS set by an earlier call on the same instance stays
     * and outranks a later sSTATUS in getStatus.
     */
    private JSONObject status = new JSONObject();
    /**
     * DN of the user most recently looked up. It is null until loadUserInformation succeeds.
     */
    private String user;

    /**
     * Its arguments follow getConnection: host, admin user, password, domain, LDAP port, SSL port.
     * openConnection treats "0" as a successful bind.
     */
    public native String domainAuthenticate(final String p0, final String p1, final String p2, final String p3, final String p4, final String p5);

    /**
     * Takes the same six connection values plus the account name, and returns that user's DN, or
     * null when no match was found.
     */
    public static native String getUserAccount(final String p0, final String p1, final String p2, final String p3, final String p4, final String p5, final String p6);

    /**
     * The seventh argument is the user's DN and the eighth is the new password. The return value
     * follows the same "0"-is-success rule.
     */
    public native String resetPassword(final String p0, final String p1, final String p2, final String p3, final String p4, final String p5, final String p6, final String p7);

    public native String changePassword(final String p0, final String p1, final String p2, final String p3, final String p4, final String p5, final String p6, final String p7);

    public native String unlockUserAccount(final String p0, final String p1, final String p2, final String p3, final String p4, final String p5, final String p6);

    /**
     * Takes only host, the two ports, a DN and a password, with no domain or admin credentials, so
     * it binds as that user.
     */
    public native String userAuthenticate(final String p0, final String p1, final String p2, final String p3, final String p4);

    /**
     * Each field is cast to String, so the host object must hold each of the six keys as a string
     * value.
     */
    private String getConnection() throws Exception {
        return this.domainAuthenticate((String) this.host.get("HOST_NAME"), (String) this.host.get("USER_NAME"), (String) this.host.get("PASSWORD"), (String) this.host.get("FQ_DOMAIN_NAME"), (String) this.host.get("LDAP_PORT"), (String) this.host.get("SSL_PORT"));
    }

    /**
     * Replaces host before binding, so every later native call uses these details even if this
     * bind fails.
     */
    private void openConnection(final JSONObject host) throws Exception {
        this.host = host;
        final String err = this.getConnection();
        if (!err.equals("0")) {
            final String errorCode = NativeError.findNonADNativeError(err, "adssp.native.error.adlds");
            // An unchanged result means the code had no mapping, so a generic host error key is
            // used instead of the raw code.
            if (err.equals(errorCode)) {
                this.status.put("eSTATUS", "adssp.nonad.pwdsync.adlds.host_error");
            }
            else {
                this.status.put("eSTATUS", errorCode);
            }
            // Throwing here stops callers before the user lookup runs against a host that failed
            // to bind.
            throw new ADLDSException((String) this.status.get("eSTATUS"));
        }
    }

    /**
     * Only writes a log line; no native resource is released here.
     */
    private void closeConnection() {
        ADLDSHandler.logger.log(Level.INFO, "AD LDS connection closed.");
    }

    /**
     * Either returns true or throws, never false. user is cleared first so a failed lookup cannot
     * leave the DN of an earlier user in place.
     */
    private boolean loadUserInformation(final String username) throws Exception {
        this.user = null;
        String dn = null;
        dn = getUserAccount((String) this.host.get("HOST_NAME"), (String) this.host.get("USER_NAME"), (String) this.host.get("PASSWORD"), (String) this.host.get("FQ_DOMAIN_NAME"), (String) this.host.get("LDAP_PORT"), (String) this.host.get("SSL_PORT"), username);
        if (dn != null) {
            this.user = dn;
            return true;
        }
        this.status.put("eSTATUS", "adssp.nonad.pwdsync.adlds.user_not_found");
        throw new ADLDSException((String) this.status.get("eSTATUS"));
    }

    /**
     * Builds a new host from details. When PARAMS is present, every key in it is copied in place
     * of the three fixed fields, so PARAMS must itself supply FQ_DOMAIN_NAME, LDAP_PORT and
     * SSL_PORT. For example, PARAMS holding those three keys gives a six-key host.
     */
    private JSONObject getHostInfo(final JSONObject details) throws Exception {
        (this.host = new JSONObject()).put("HOST_NAME", (String) details.get("HOST_NAME"));
        this.host.put("USER_NAME", (String) details.get("USER_NAME"));
        this.host.put("PASSWORD", (String) details.get("PASSWORD"));
        if (details.has("PARAMS")) {
            final JSONObject parameter = details.getJSONObject("PARAMS");
            final Iterator it = parameter.keys();
            while (it.hasNext()) {
                final String pName = it.next().toString();
                this.host.put(pName, (String) parameter.get(pName));
            }
        }
        else {
            this.host.put("FQ_DOMAIN_NAME", (String) details.get("FQ_DOMAIN_NAME"));
            this.host.put("LDAP_PORT", (String) details.get("LDAP_PORT"));
            this.host.put("SSL_PORT", (String) details.get("SSL_PORT"));
        }
        return this.host;
    }

    @Override
    public boolean authenticate(final JSONObject details) throws Exception {
        this.openConnection(this.getHostInfo(details));
        return true;
    }

    @Override
    public void resetPassword(final JSONObject details) throws Exception {
        this.openConnection(details);
        if (this.loadUserInformation((String) details.get("END_USER_NAME"))) {
            details.put("END_USER_DN", this.user);
        }
        final String err = this.resetPassword((String) this.host.get("HOST_NAME"), (String) this.host.get("USER_NAME"), (String) this.host.get("PASSWORD"), (String) this.host.get("FQ_DOMAIN_NAME"), (String) this.host.get("LDAP_PORT"), (String) this.host.get("SSL_PORT"), (String) details.get("END_USER_DN"), (String) this.host.get("NEW_PASSWORD"));
        // A failure is recorded in status but not thrown, so callers must check getStatus.
        if (!err.equals("0")) {
            final String errorCode = NativeError.findNonADNativeError(err, "adssp.native.error.adlds");
            if (err.equals(errorCode)) {
                this.status.put("eSTATUS", "adssp.nonad.pwdsync.adlds.password_reset_failure");
            }
            else {
                this.status.put("eSTATUS", errorCode);
            }
        }
        else {
            ADLDSHandler.logger.log(Level.INFO, "Password Reset in AD LDS Server for the user: " + (String) details.get("END_USER_NAME") + " is done");
            this.status.put("sSTATUS", "adssp.nonad.pwdsync.adlds.password_reset_success");
        }
    }

    @Override
    public void changePassword(final JSONObject details) throws Exception {
        this.openConnection(details);
        if (this.loadUserInformation((String) details.get("END_USER_NAME"))) {
            details.put("END_USER_DN", this.user);
        }
        final String err = this.changePassword((String) this.host.get("HOST_NAME"), (String) this.host.get("USER_NAME"), (String) this.host.get("PASSWORD"), (String) this.host.get("FQ_DOMAIN_NAME"), (String) this.host.get("LDAP_PORT"), (String) this.host.get("SSL_PORT"), (String) details.get("END_USER_DN"), (String) this.host.get("NEW_PASSWORD"));
        if (!err.equals("0")) {
            final String errorCode = NativeError.findNonADNativeError(err, "adssp.native.error.adlds");
            if (err.equals(errorCode)) {
                this.status.put("eSTATUS", "adssp.nonad.pwdsync.adlds.password_reset_failure");
            }
            else {
                this.status.put("eSTATUS", errorCode);
            }
        }
        else {
            ADLDSHandler.logger.log(Level.INFO, "Password Change in AD LDS Server for the user: " + (String) details.get("END_USER_NAME") + " is done");
            this.status.put("sSTATUS", "adssp.nonad.pwdsync.adlds.password_change_success");
        }
    }

    @Override
    public void unlockUser(final JSONObject details) throws Exception {
        this.openConnection(details);
        if (this.loadUserInformation((String) details.get("END_USER_NAME"))) {
            details.put("END_USER_DN", this.user);
        }
        final String err = this.unlockUserAccount((String) this.host.get("HOST_NAME"), (String) this.host.get("USER_NAME"), (String) this.host.get("PASSWORD"), (String) this.host.get("FQ_DOMAIN_NAME"), (String) this.host.get("LDAP_PORT"), (String) this.host.get("SSL_PORT"), (String) details.get("END_USER_DN"));
        if (!err.equals("0")) {
            this.status.put("eSTATUS", "adssp.nonad.pwdsync.adlds.account_unlock_failure");
        }
        else {
            ADLDSHandler.logger.log(Level.INFO, "Account Unlock in AD LDS system for the user: " + (String) details.get("END_USER_NAME") + " is done");
            this.status.put("sSTATUS", "adssp.nonad.pwdsync.adlds.account_unlock_success");
        }
    }

    @Override
    public JSONObject getStatus() {
        try {
            if (this.status.has("eSTATUS")) {
                this.status.put("DISPLAY_MESSAGE", this.status.get("eSTATUS") + "_message");
            }
            else if (this.status.has("sSTATUS")) {
                this.status.put("DISPLAY_MESSAGE", this.status.get("sSTATUS") + "_message");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return this.status;
    }

    @Override
    public boolean connectAccount(final JSONObject details) throws Exception {
        final String username = (String) details.get("USER_NAME");
        final String password = (String) details.get("PASSWORD");
        // This swap is needed because openConnection reads USER_NAME and PASSWORD from details for
        // the admin bind.
        details.put("USER_NAME", (String) details.get("ADMIN_USER_NAME"));
        details.put("PASSWORD", (String) details.get("ADMIN_PASSWORD"));
        this.openConnection(details);
        if (this.loadUserInformation(username)) {
            details.put("USER_DN", this.user);
            details.put("USER_NAME", username);
            details.put("PASSWORD", password);
            final String err = this.userAuthenticate((String) this.host.get("HOST_NAME"), (String) this.host.get("LDAP_PORT"), (String) this.host.get("SSL_PORT"), (String) details.get("USER_DN"), (String) details.get("PASSWORD"));
            if (!err.equals("0")) {
                final String errorCode = NativeError.findNonADNativeError(err, "adssp.native.error.adlds");
                if (err.equals(errorCode)) {
                    this.status.put("eSTATUS", "adssp.nonad.pwdsync.adlds.connect_error");
                }
                else {
                    this.status.put("eSTATUS", errorCode);
                }
                // A failed user bind is thrown, not only recorded, so the caller sees the mapped
                // key in the exception.
                throw new ADLDSException((String) this.status.get("eSTATUS"));
            }
            return true;
        }
        return false;
    }

    static {
        ADLDSHandler.logger = Logger.getLogger(ADLDSHandler.class.getName());
        // A missing library makes class initialization fail, so no instance exists without the
        // native methods.
        System.loadLibrary("passwordSync");
    }
}
