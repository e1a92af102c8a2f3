/*
 * Sets up one policy on a discovered domain and five password-sync targets for one portal login,
 * then checks that reset and unlock calls report a status for each target they reach and that each
 * new password really binds or signs in. The static setUp builds shared state in a fixed order:
 * the domain row, discovery, the policy, the login, then the targets, so that every target can
 * refer to the policy and login ids the tests read. The three tests share those ids and targets.
 * The third test restores the name mapping it changes, and stop removes the targets and the policy
 * and writes back the domain's port.
 */
package com.adventnet.sym.adsm.common.server.selfservice.nonad;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.TestDatabase;
import com.adventnet.sym.adsm.common.server.selfservice.LinkAccountsHandler;
import com.adventnet.sym.adsm.common.server.selfservice.nonad.office365.Office365Handler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.manageengine.ads.fw.iamapps.handler.IAMAccountHandler;
import com.manageengine.ads.fw.iamapps.handler.IAMAppHandler;
import com.manageengine.ads.fw.iamapps.handler.IAMAttributeHandler;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import host.ad.DomainController;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A reset and an unlock in the program pushed to the accounts of a domain user (jdoe of the sample
 * domain, served by the DC stand-in) in the targets of the user's policy: slapd (account linked by
 * the user), the DC stand-in as AD LDS (linked automatically, name from AD) and the powershell.exe
 * stand-in's tenant (linked); each target then takes the new password at its own bind or sign-in.
 */
class NonADHandlerTest {

    /**
     * Directory server started in setUp; its actual port is read back with getPort and written
     * into the domain row and the AD LDS target, and stop shuts it down.
     */
    static DomainController dc;
    static Persistence per;
    /**
     * Key generated when the policy row is added; it goes into the AD LDS target's policy list,
     * the reset and unlock calls, and cleanup.
     */
    static long policyId;
    /**
     * Login of the test user; setUp reuses it when an earlier run left it in place.
     */
    static long loginId;
    /**
     * APP_CONFIG_IDs returned by addHostDetails for the five targets; disabled is switched off
     * after linking and ssoOnly carries only the SSO module, so neither should show up in any
     * status or account list.
     */
    static long ldap, lds, cloud, disabled, ssoOnly;

    @BeforeAll
    static void setUp() throws Exception {
        // Selects the test database before the next line takes the persistence handle.
        TestDatabase.usePostgres();
        per = CommonUtil.getPersistence();
        dc = DomainController.start(0);
        dc.allowPasswordsOverPlainConnections(); // the AD LDS target below is reached on its LDAP port
        // Empties the cloud tenant's store so nothing from an earlier run carries over; MSOL_STORE
        // must be set, or Paths.get throws on null.
        Files.deleteIfExists(Paths.get(System.getenv("MSOL_STORE")));
        // Deleting before adding keeps a single domain row across reruns, and the new row points
        // at the runtime port of the server started above.
        per.delete(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), "sample.local", QueryConstants.EQUAL));
        add(row("ADSMDomainConfiguration", "DOMAIN_NAME", "sample.local", "DOMAIN_DNS_NAME", "sample.local", "DOMAIN_FLAT_NAME", "SAMPLE",
                "DEFAULT_NAMING_CONTEXT", DomainController.BASE_DN, "HOST_NAME", "127.0.0.1", "LDAP_PORT", dc.getPort(),
                "USER_NAME", "SAMPLE\\Administrator", "PASSWORD", "Admin@123"));
        // A null value with NOT_EQUAL matches every row, so this clears all targets left by
        // earlier runs before new ones are added.
        per.delete(new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), null, QueryConstants.NOT_EQUAL));
        DomainHandler.startDomainDiscovery(false);
        // add returns the same Row it saved, so the generated POLICY_ID can be read straight from
        // it; all four self-service actions are enabled for the policy.
        policyId = (Long) add(row("PolicyConfiguration", "POLICY_NAME", "Sync test", "DOMAIN_NAME", "sample.local", "RESET_PASSWORD", "true",
                "UNLOCK_ACCOUNT", "true", "SELF_UPDATE", "true", "CHANGE_PASSWORD", "true")).get("POLICY_ID");
        // Reuses a login with this name if one exists; only when none is found are a user and a
        // login created, and the new login row is added to the same DataObject so the
        // getFirstValue below works in both cases.
        DataObject login = per.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "jdoe", QueryConstants.EQUAL));
        if (login.isEmpty()) {
            Row user = add(row("AaaUser", "FIRST_NAME", "jdoe"));
            login.addRow(add(row("AaaLogin", "USER_ID", user.get("USER_ID"), "NAME", "jdoe", "DOMAINNAME", "sample.local")));
        }
        loginId = (Long) login.getFirstValue("AaaLogin", "LOGIN_ID");

        // Parameters for the slapd target: LDAP on port 10390, no SSL port, only the PASSWORD_SYNC
        // module; the disabled target reuses this object and the SSO-only target copies it.
        JSONObject ldapParams = new JSONObject().put("FQ_DOMAIN_NAME", "sync.local").put("LDAP_PORT", "10390").put("SSL_PORT", "").put("MODULES", "PASSWORD_SYNC");
        ldap = target(2, "127.0.0.1", "cn=admin,dc=sync,dc=local", ldapParams, null);
        // Links the login to the named account on this target, so a reset finds the account
        // through the link.
        LinkAccountsHandler.linkAccount(new JSONObject().put("LOGIN_ID", loginId).put("APP_CONFIG_ID", ldap).put("USER_NAME", "jdoe"));
        // Unlike the others, this target is limited to the test policy and sets AUTO_LINK_USER, so
        // no link is made; its account name comes from the attribute mapping on the next line.
        lds = target(3, "127.0.0.1", "SAMPLE\\Administrator", new JSONObject().put("FQ_DOMAIN_NAME", DomainController.BASE_DN)
                .put("LDAP_PORT", String.valueOf(dc.getPort())).put("SSL_PORT", "").put("AUTO_LINK_USER", "true"), new JSONArray().put(policyId));
        // Maps the account name to one attribute at position 1; the third test swaps in a
        // three-part format and restores this mapping in its finally block.
        IAMAccountHandler.mapAccDetails(lds, IAMAttributeHandler.getAttributeId("sAMAccountName").toString(), 1L);
        // Empty parameters: the cloud target needs only the host name and the administrator's
        // credentials.
        cloud = target(1, "sync.onmicrosoft.com", "admin", new JSONObject(), null);
        LinkAccountsHandler.linkAccount(new JSONObject().put("LOGIN_ID", loginId).put("APP_CONFIG_ID", cloud).put("USER_NAME", "jdoe"));
        // A second slapd target under the host name localhost; it is linked and then disabled by
        // setHostStatus, so the tests can check that a disabled target is skipped.
        disabled = target(2, "localhost", "cn=admin,dc=sync,dc=local", ldapParams, null);
        LinkAccountsHandler.linkAccount(new JSONObject().put("LOGIN_ID", loginId).put("APP_CONFIG_ID", disabled).put("USER_NAME", "jdoe"));
        IAMAppHandler.setHostStatus(new JSONArray().put(disabled), false);
        // Copying through toString leaves the shared ldapParams unchanged when MODULES is replaced
        // with SSO.
        ssoOnly = target(2, "sso.example", "cn=admin,dc=sync,dc=local", new JSONObject(ldapParams.toString()).put("MODULES", "SSO"), null);
        LinkAccountsHandler.linkAccount(new JSONObject().put("LOGIN_ID", loginId).put("APP_CONFIG_ID", ssoOnly).put("USER_NAME", "jdoe"));
    }

    @AfterAll
    static void stop() throws Exception {
        dc.stop();
        // Removes every target and then the policy; the login and user rows stay, and setUp reuses
        // them on the next run.
        per.delete(new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_CONFIG_ID"), null, QueryConstants.NOT_EQUAL));
        per.delete(new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL));
        // the sample domain as seeded, served by the launcher's stand-in
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            // Writes back the seeded port 10389, because setUp left the domain row on the port of
            // the server that was just stopped.
            con.createStatement().execute("UPDATE ADSMDomainConfiguration SET LDAP_PORT = 10389 WHERE DOMAIN_NAME = 'sample.local'");
        }
    }

    /**
     * Builds an unsaved Row from alternating column and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException on the last name, and a non-String at an even index throws
     * ClassCastException.
     */
    static Row row(String table, Object... values) {
        Row r = new Row(table);
        for (int i = 0; i < values.length; i += 2) {
            r.set((String) values[i], values[i + 1]);
        }
        return r;
    }

    /**
     * Saves one row in its own DataObject and returns the same Row, whose generated keys such as
     * POLICY_ID and USER_ID callers then read.
     */
    static Row add(Row r) throws Exception {
        DataObject d = per.constructDataObject();
        d.addRow(r);
        per.add(d);
        return r;
    }

    /** A target of the application with the administrator's password Admin@123, for all policies (null) or those listed. */
    static long target(long appId, String hostName, String admin, JSONObject params, JSONArray policies) throws Exception {
        // ASSIGN_ALL_POLICIES is true exactly when policies is null, and POLICY is put only in the
        // other case; addHostDetails returns the new target's APP_CONFIG_ID.
        JSONObject host = new JSONObject().put("APP_ID", String.valueOf(appId)).put("HOST_NAME", hostName).put("USER_NAME", admin)
                .put("PASSWORD", "Admin@123").put("PARAMS", params).put("ASSIGN_ALL_POLICIES", policies == null);
        return IAMAppHandler.addHostDetails(policies == null ? host : host.put("POLICY", policies));
    }

    @Test
    void resetAndUnlockReachTheUsersAccountsInThePolicysTargets() throws Exception {
        // The nanoTime suffix gives a fresh password on each run, so a bind that succeeds cannot
        // be using a password left from an earlier run.
        String pw = "Sync-" + System.nanoTime();
        // Status entries are keyed as host[application], one for each target the policy's reset
        // reached.
        JSONObject status = NonADHandler.resetPassword("jdoe", policyId, pw, loginId);
        assertEquals("adssp.nonad.pwdsync.openldap.password_reset_success", status.getJSONObject("127.0.0.1[OpenLDAP]").get("sSTATUS"));
        assertEquals("adssp.nonad.pwdsync.adlds.password_reset_success", status.getJSONObject("127.0.0.1[AD LDS]").get("sSTATUS"));
        assertEquals("adssp.nonad.pwdsync.office365.password_reset_success", status.getJSONObject("sync.onmicrosoft.com[Office 365]").get("sSTATUS"));
        assertEquals(3, status.length(), "the disabled and the SSO-only targets are left out: " + status);
        // The LDAPConnection constructor throws when the bind fails, so binding as the user with
        // the new password is itself the check.
        new LDAPConnection("127.0.0.1", 10390, "uid=jdoe,ou=people,dc=sync,dc=local", pw).close();
        LDAPConnection slapd = new LDAPConnection("127.0.0.1", 10390, "cn=admin,dc=sync,dc=local", "Admin@123");
        // The {SSHA} prefix marks a salted SHA hash, read back with the administrator's bind.
        assertTrue(slapd.getEntry("uid=jdoe,ou=people,dc=sync,dc=local", "userPassword").getAttributeValue("userPassword").startsWith("{SSHA}"), "stored salted");
        slapd.close();
        // The AD LDS side is checked by binding with the user's principal name on the domain
        // server's port.
        new LDAPConnection("127.0.0.1", dc.getPort(), "jdoe@sample.local", pw).close();
        // connectAccount signs in to the tenant as the user with the new password and returns true
        // on success.
        assertTrue(new Office365Handler().connectAccount(new JSONObject().put("HOST_NAME", "sync.onmicrosoft.com").put("USER_NAME", "jdoe").put("PASSWORD", pw)));

        LDAPConnection admin = new LDAPConnection("127.0.0.1", dc.getPort(), "SAMPLE\\Administrator", "Admin@123");
        String dn = "CN=John Doe,OU=Sales," + DomainController.BASE_DN;
        // A nonzero lockoutTime, written as administrator, marks the entry locked before the
        // unlock runs.
        admin.modify(dn, new Modification(ModificationType.REPLACE, "lockoutTime", "133000000000000000"));
        status = NonADHandler.unlockUser("jdoe", policyId, loginId);
        assertEquals("adssp.nonad.pwdsync.adlds.account_unlock_success", status.getJSONObject("127.0.0.1[AD LDS]").get("sSTATUS"));
        assertFalse(status.has("sync.onmicrosoft.com[Office 365]"), "a policy's unlock leaves Office 365 out");
        // The unlock is checked on the directory itself: lockoutTime must be back at 0.
        assertEquals("0", admin.getEntry(dn, "lockoutTime").getAttributeValue("lockoutTime"));
        admin.close();
    }

    @Test
    void aUserLinksAnAccountByItsPasswordOrAMailedCodeAndUnlinksIt() throws Exception {
        String pw = "Link-" + System.nanoTime();
        // This resetPassword overload takes an explicit list of target ids instead of a policy,
        // here only slapd, and sets a known password for the binds below.
        JSONObject status = NonADHandler.resetPassword("jdoe", pw, new JSONArray().put(ldap), loginId);
        assertEquals("adssp.nonad.pwdsync.openldap.password_reset_success", status.getJSONObject("127.0.0.1[OpenLDAP]").get("sSTATUS"));
        LinkAccountsHandler.unlinkAccount(loginId, ldap);
        // After the unlink no user name is recorded for the pair, so the relink below starts from
        // nothing.
        assertNull(LinkAccountsHandler.getOtherAccountUserName(loginId, ldap));
        // Stored host details plus the fields connectAccount and linkAccount read: host, target
        // id, login, app id and account name.
        JSONObject account = LinkAccountsHandler.getHostDetails(ldap).put("HOST_NAME", "127.0.0.1").put("APP_CONFIG_ID", ldap)
                .put("LOGIN_ID", loginId).put("APP_ID", "2").put("USER_NAME", "jdoe");
        // Each attempt works on a copy made through toString, so the PASSWORD set there never
        // reaches account, which linkAccount later gets without one.
        Exception refused = assertThrows(Exception.class, () -> NonADHandler.connectAccount(new JSONObject(account.toString()).put("PASSWORD", "wrong")));
        assertEquals("adssp.native.error.openldap.invalid_credentials", refused.getMessage());
        assertTrue(NonADHandler.connectAccount(new JSONObject(account.toString()).put("PASSWORD", pw)));
        LinkAccountsHandler.linkAccount(account);
        assertEquals("jdoe", LinkAccountsHandler.getOtherAccountUserName(loginId, ldap));

        // the code mailed to username@HOST_NAME links without a password
        Map<String, Object> session = new HashMap<String, Object>();
        // The code and mail address are keyed by the cloud target's id, which the request proxy
        // returns for APP_CONFIG_ID.
        session.put("LINKED_ACC_VERIFY_CODE" + cloud, "482913");
        session.put("LINKED_ACC_VERIFY_EMAIL" + cloud, "jdoe@sync.onmicrosoft.com");
        assertEquals("success", LinkAccountsHandler.verifyCode(request(session, "jdoe"), 482913L, "sync.onmicrosoft.com"));
        // A wrong code gives the invalid-code key; the next call, with the right code but another
        // typed name, gives the not-found-or-expired key.
        assertEquals("adssp.domainuser.selfservice.linkaccounts.verify_code_invalid", LinkAccountsHandler.verifyCode(request(session, "jdoe"), 111111L, "sync.onmicrosoft.com"));
        assertEquals("adssp.domainuser.selfservice.linkaccounts.code_not_found_expiry", LinkAccountsHandler.verifyCode(request(session, "asmith"), 482913L, "sync.onmicrosoft.com"));
    }

    /** A request for the cloud target with the user name typed and the session's attributes. */
    static HttpServletRequest request(Map<String, Object> session, String username) {
        // Dynamic proxies answer only getAttribute on the session and getSession and getParameter
        // on the request; any other call returns null, and a method with a primitive return type
        // would throw when that null is unboxed.
        HttpSession s = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class},
                (p, m, args) -> m.getName().equals("getAttribute") ? session.get(args[0]) : null);
        // getParameter returns the typed name for username and the cloud target's id, read at call
        // time, for APP_CONFIG_ID; every other parameter is null.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (p, m, args) -> m.getName().equals("getSession") ? s : m.getName().equals("getParameter")
                        ? (args[0].equals("username") ? username : args[0].equals("APP_CONFIG_ID") ? String.valueOf(cloud) : null) : null);
    }

    @Test
    void accountsAnOperationTouchesWithTheirNames() throws Exception {
        // Replaces the AD LDS mapping with givenName, the literal ".", and sn at positions 1 to 3;
        // the expected name is their values joined in that order.
        IAMAccountHandler.flushMapDetails(lds);
        String[] format = {"givenName", ".", "sn"};
        for (int i = 0; i < format.length; i++) {
            IAMAccountHandler.mapAccDetails(lds, IAMAttributeHandler.getAttributeId(format[i]).toString(), i + 1L);
        }
        try {
            // Each element of the reset list gives an APP_CONFIG_ID and the USERNAME the operation
            // would use; they are gathered into a map keyed by the id as a string.
            JSONArray hosts = LinkAccountsHandler.getLinkedAccounts(policyId, "jdoe", loginId, "reset");
            JSONObject names = new JSONObject();
            for (int i = 0; i < hosts.length(); i++) {
                names.put(hosts.getJSONObject(i).get("APP_CONFIG_ID").toString(), hosts.getJSONObject(i).get("USERNAME"));
            }
            assertEquals("jdoe", names.get(String.valueOf(ldap)), "a linked account: the name the user linked");
            assertEquals("John.Doe", names.get(String.valueOf(lds)), "linked automatically: AD values and custom text in order");
            assertEquals(3, names.length(), "no disabled or SSO-only target: " + names);
            assertEquals(2, LinkAccountsHandler.getLinkedAccounts(policyId, "jdoe", loginId, "unlock").length(), "no Office 365 for an unlock");
        } finally {
            IAMAccountHandler.flushMapDetails(lds);
            IAMAccountHandler.mapAccDetails(lds, IAMAttributeHandler.getAttributeId("sAMAccountName").toString(), 1L);
        }
    }
}
