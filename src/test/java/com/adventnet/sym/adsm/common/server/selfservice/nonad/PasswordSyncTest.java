/*
 * Calls password-sync providers directly against a local slapd on port 10390 and a cloud tenant,
 * and checks the message key each failure or no-op gives. Small helpers build the host settings as
 * JSON. run passes one host and an operation name through a PasswordSyncListener and returns the
 * status it gathered, where success keys are under sSTATUS and failures under eSTATUS.
 * authenticate and connectAccount are also called on a provider directly, and there a failure
 * shows up as an exception message.
 */
package com.adventnet.sym.adsm.common.server.selfservice.nonad;

import com.adventnet.sym.adsm.common.server.selfservice.nonad.dynamicscrm.DynamicsCRMHandler;
import com.adventnet.sym.adsm.common.server.selfservice.nonad.office365.Office365Handler;
import com.adventnet.sym.adsm.common.server.selfservice.nonad.openldap.OpenLDAPException;
import com.adventnet.sym.adsm.common.server.selfservice.nonad.openldap.OpenLDAPHandler;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The providers' answers when a target refuses, cannot be reached or has nothing to do, as the
 * sync threads run them: slapd of .ci/run (127.0.0.1:10390) and the powershell.exe stand-in.
 */
class PasswordSyncTest {

    @BeforeAll
    static void start() throws Exception {
        // Empties the tenant's store so no state from an earlier run carries over; MSOL_STORE must
        // be set, or Paths.get throws.
        Files.deleteIfExists(Paths.get(System.getenv("MSOL_STORE")));
    }

    /**
     * doAction must run before getStatus; the status holds the result of the one operation named,
     * such as changePassword or unlockUser.
     */
    static JSONObject run(JSONObject host, String operation) throws Exception {
        PasswordSyncListener listener = new PasswordSyncListener(host, operation);
        listener.doAction();
        return listener.getStatus();
    }

    /**
     * Direct handler calls below pass null for PROVIDER_CLASS; only the hosts given to run name a
     * class, and SSL_PORT is left empty.
     */
    static JSONObject ldap(String provider, String port, String admin, String password, String domain) {
        return new JSONObject().put("PROVIDER_CLASS", provider).put("HOST_NAME", "127.0.0.1").put("LDAP_PORT", port)
                .put("SSL_PORT", "").put("USER_NAME", admin).put("PASSWORD", password).put("FQ_DOMAIN_NAME", domain);
    }

    static JSONObject slapd() {
        return ldap(OpenLDAPHandler.class.getName(), "10390", "cn=admin,dc=sync,dc=local", "Admin@123", "sync.local");
    }

    /**
     * Takes a raw Class so that any provider can be passed; only its name goes into the host.
     */
    static JSONObject cloud(Class provider) {
        return new JSONObject().put("PROVIDER_CLASS", provider.getName()).put("HOST_NAME", "sync.onmicrosoft.com")
                .put("USER_NAME", "admin").put("PASSWORD", "Admin@123");
    }

    @Test
    void ldapTargetsRefusalsAndUnreachableTargetGiveTheirMessages() throws Exception {
        // An unreachable port gives the server_down key, which is distinct from a refused bind on
        // the real port.
        OpenLDAPException down = assertThrows(OpenLDAPException.class, () -> new OpenLDAPHandler()
                .authenticate(ldap(null, "1", "cn=admin,dc=sync,dc=local", "Admin@123", "sync.local")));
        assertEquals("adssp.native.error.openldap.server_down", down.getMessage());
        Exception wrong = assertThrows(Exception.class, () -> new OpenLDAPHandler()
                .authenticate(ldap(null, "10390", "cn=admin,dc=sync,dc=local", "wrong", "sync.local")));
        assertEquals("adssp.native.error.openldap.invalid_credentials", wrong.getMessage());
        // A user missing from the directory comes back through eSTATUS from the listener instead
        // of being thrown.
        assertEquals("adssp.nonad.pwdsync.openldap.user_not_found",
                run(slapd().put("END_USER_NAME", "nobody").put("NEW_PASSWORD", "Pw-12345678"), "changePassword").get("eSTATUS"));
        // the user's own bind, as linking an account checks it: a wrong or an empty password is refused
        for (String pw : new String[] {"wrong", ""}) {
            // ADMIN_USER_NAME and ADMIN_PASSWORD carry the administrator, while USER_NAME and
            // PASSWORD are the user's own; an LDAP simple bind with an empty password can succeed
            // as an unauthenticated bind, which is why the empty case is checked too.
            Exception refused = assertThrows(Exception.class, () -> new OpenLDAPHandler().connectAccount(slapd()
                    .put("ADMIN_USER_NAME", "cn=admin,dc=sync,dc=local").put("ADMIN_PASSWORD", "Admin@123").put("USER_NAME", "jdoe").put("PASSWORD", pw)));
            assertEquals("adssp.native.error.openldap.invalid_credentials", refused.getMessage());
        }
    }

    @Test
    void office365UnblocksABlockedUserOnly() throws Exception {
        // The same unlock runs twice: the first finds the user blocked and unblocks it, and the
        // second has nothing to do and reports user_ac_not_locked through eSTATUS, so the order
        // matters.
        assertEquals("adssp.nonad.pwdsync.office365.user_unlocked",
                run(cloud(Office365Handler.class).put("END_USER_NAME", "asmith"), "unlockUser").get("sSTATUS"));
        assertEquals("adssp.nonad.pwdsync.office365.user_ac_not_locked",
                run(cloud(Office365Handler.class).put("END_USER_NAME", "asmith"), "unlockUser").get("eSTATUS"));
    }

    @Test
    void dynamicsCrmRefusesAWeakPasswordAndAWrongAdministrator() throws Exception {
        // A short password gives the complexity key, and a strong one for an unknown user gives
        // user_not_found; both come back through eSTATUS.
        assertEquals("adssp.nonad.pwdsync.dynamicsCRM.password_complex_mismatch",
                run(cloud(DynamicsCRMHandler.class).put("END_USER_NAME", "jdoe").put("NEW_PASSWORD", "short"), "changePassword").get("eSTATUS"));
        assertEquals("adssp.nonad.pwdsync.dynamicsCRM.user_not_found",
                run(cloud(DynamicsCRMHandler.class).put("END_USER_NAME", "nobody").put("NEW_PASSWORD", "Pw-12345678"), "changePassword").get("eSTATUS"));
        // A wrong administrator password comes out of authenticate as an exception, not as a
        // status.
        Exception refused = assertThrows(Exception.class, () -> new DynamicsCRMHandler().authenticate(cloud(DynamicsCRMHandler.class).put("PASSWORD", "wrong")));
        assertEquals("adssp.nonad.pwdsync.dynamicsCRM.invalid_credential", refused.getMessage());
    }
}
