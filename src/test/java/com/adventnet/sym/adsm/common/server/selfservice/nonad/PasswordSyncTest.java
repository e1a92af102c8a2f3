package com.adventnet.sym.adsm.common.server.selfservice.nonad;

import com.adventnet.sym.adsm.common.server.selfservice.nonad.adlds.ADLDSHandler;
import com.adventnet.sym.adsm.common.server.selfservice.nonad.dynamicscrm.DynamicsCRMHandler;
import com.adventnet.sym.adsm.common.server.selfservice.nonad.office365.Office365Handler;
import com.adventnet.sym.adsm.common.server.selfservice.nonad.openldap.OpenLDAPException;
import com.adventnet.sym.adsm.common.server.selfservice.nonad.openldap.OpenLDAPHandler;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import host.ad.DomainController;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Pushes passwords to each kind of target through the providers, as the sync threads run them:
 * slapd of .ci/run (127.0.0.1:10390), the DC stand-in as AD LDS, and the powershell.exe stand-in.
 */
class PasswordSyncTest {

    static DomainController dc;

    @BeforeAll
    static void start() throws Exception {
        dc = DomainController.start(0);
        Files.deleteIfExists(Paths.get(System.getenv("MSOL_STORE")));
    }

    @AfterAll
    static void stop() {
        dc.stop();
    }

    static JSONObject run(JSONObject host, String operation) throws Exception {
        PasswordSyncListener listener = new PasswordSyncListener(host, operation);
        listener.doAction();
        return listener.getStatus();
    }

    static JSONObject ldap(String provider, String port, String admin, String password, String domain) {
        return new JSONObject().put("PROVIDER_CLASS", provider).put("HOST_NAME", "127.0.0.1").put("LDAP_PORT", port)
                .put("SSL_PORT", "").put("USER_NAME", admin).put("PASSWORD", password).put("FQ_DOMAIN_NAME", domain);
    }

    static JSONObject slapd() {
        return ldap(OpenLDAPHandler.class.getName(), "10390", "cn=admin,dc=sync,dc=local", "Admin@123", "sync.local");
    }

    static JSONObject cloud(Class provider) {
        return new JSONObject().put("PROVIDER_CLASS", provider.getName()).put("HOST_NAME", "sync.onmicrosoft.com")
                .put("USER_NAME", "admin").put("PASSWORD", "Admin@123");
    }

    @Test
    void openLdapTakesTheResetPasswordAtItsBind() throws Exception {
        String pw = "Pw" + System.nanoTime();
        JSONObject status = run(slapd().put("END_USER_NAME", "jdoe").put("NEW_PASSWORD", pw), "resetPassword");
        assertEquals("adssp.nonad.pwdsync.openldap.password_reset_success", status.get("sSTATUS"));
        new LDAPConnection("127.0.0.1", 10390, "uid=jdoe,ou=people,dc=sync,dc=local", pw).close();
        // the user's own bind, as linking an account checks it
        assertTrue(new OpenLDAPHandler().connectAccount(slapd().put("ADMIN_USER_NAME", "cn=admin,dc=sync,dc=local")
                .put("ADMIN_PASSWORD", "Admin@123").put("USER_NAME", "jdoe").put("PASSWORD", pw)));
        assertEquals("adssp.nonad.pwdsync.openldap.user_not_found",
                run(slapd().put("END_USER_NAME", "nobody").put("NEW_PASSWORD", pw), "changePassword").get("eSTATUS"));
    }

    @Test
    void unreachableOrRefusingLdapTargetsGiveTheirMessages() {
        OpenLDAPException down = assertThrows(OpenLDAPException.class, () -> new OpenLDAPHandler()
                .authenticate(ldap(null, "1", "cn=admin,dc=sync,dc=local", "Admin@123", "sync.local")));
        assertEquals("adssp.native.error.openldap.server_down", down.getMessage());
        Exception wrong = assertThrows(Exception.class, () -> new OpenLDAPHandler()
                .authenticate(ldap(null, "10390", "cn=admin,dc=sync,dc=local", "wrong", "sync.local")));
        assertEquals("adssp.native.error.openldap.invalid_credentials", wrong.getMessage());
    }

    @Test
    void adLdsTakesTheResetPasswordAndUnlocks() throws Exception {
        String port = String.valueOf(dc.getPort());
        JSONObject host = ldap(ADLDSHandler.class.getName(), port, "SAMPLE\\Administrator", "Admin@123", DomainController.BASE_DN);
        String pw = "Pw" + System.nanoTime();
        assertEquals("adssp.nonad.pwdsync.adlds.password_reset_success",
                run(new JSONObject(host.toString()).put("END_USER_NAME", "jdoe").put("NEW_PASSWORD", pw), "resetPassword").get("sSTATUS"));
        LDAPConnection user = new LDAPConnection("127.0.0.1", dc.getPort(), "jdoe@sample.local", pw);
        user.close();
        LDAPConnection admin = new LDAPConnection("127.0.0.1", dc.getPort(), "SAMPLE\\Administrator", "Admin@123");
        String dn = "CN=John Doe,OU=Sales," + DomainController.BASE_DN;
        admin.modify(dn, new Modification(ModificationType.REPLACE, "lockoutTime", "133000000000000000"));
        assertEquals("adssp.nonad.pwdsync.adlds.account_unlock_success",
                run(new JSONObject(host.toString()).put("END_USER_NAME", "jdoe"), "unlockUser").get("sSTATUS"));
        assertEquals("0", admin.getEntry(dn, "lockoutTime").getAttributeValue("lockoutTime"));
        admin.close();
    }

    @Test
    void office365TakesTheResetPasswordAndUnblocks() throws Exception {
        String pw = "Pw-" + System.nanoTime();
        assertEquals("adssp.nonad.pwdsync.office365.password_reset_success",
                run(cloud(Office365Handler.class).put("END_USER_NAME", "jdoe").put("NEW_PASSWORD", pw), "resetPassword").get("sSTATUS"));
        assertTrue(new Office365Handler().connectAccount(cloud(Office365Handler.class).put("USER_NAME", "jdoe").put("PASSWORD", pw)));
        assertEquals("adssp.nonad.pwdsync.office365.user_unlocked",
                run(cloud(Office365Handler.class).put("END_USER_NAME", "asmith"), "unlockUser").get("sSTATUS"));
        assertEquals("adssp.nonad.pwdsync.office365.user_ac_not_locked",
                run(cloud(Office365Handler.class).put("END_USER_NAME", "asmith"), "unlockUser").get("eSTATUS"));
    }

    @Test
    void dynamicsCrmRefusesAWeakPasswordAndAWrongAdministrator() throws Exception {
        assertEquals("adssp.nonad.pwdsync.dynamicsCRM.password_complex_mismatch",
                run(cloud(DynamicsCRMHandler.class).put("END_USER_NAME", "jdoe").put("NEW_PASSWORD", "short"), "changePassword").get("eSTATUS"));
        assertEquals("adssp.nonad.pwdsync.dynamicsCRM.user_not_found",
                run(cloud(DynamicsCRMHandler.class).put("END_USER_NAME", "nobody").put("NEW_PASSWORD", "Pw-12345678"), "changePassword").get("eSTATUS"));
        Exception refused = assertThrows(Exception.class, () -> new DynamicsCRMHandler().authenticate(cloud(DynamicsCRMHandler.class).put("PASSWORD", "wrong")));
        assertEquals("adssp.nonad.pwdsync.dynamicsCRM.invalid_credential", refused.getMessage());
    }
}
