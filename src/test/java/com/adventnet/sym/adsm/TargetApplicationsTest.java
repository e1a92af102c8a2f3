/*
 * End-to-end checks over HTTP against the running program for configuring target applications and
 * for a domain user's account links. The class setup reuses the domain sign-in setup and keeps one
 * administrator session in `admin`, which every request and `save` pass to `get`. The
 * administrator test saves an LDAP target with a wrong and then a right password, changes its
 * account-name mapping, adds a single sign-on target, and disables and deletes targets. The user
 * test checks that the link page fails the licence check, finds the enabled targets offered to the
 * user's policy, and mails a verification code to a local SMTP server. Both tests delete the
 * target they saved, so either can run first.
 */
package com.adventnet.sym.adsm;

import static com.adventnet.sym.adsm.ProgramStartTest.get;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.selfservice.LinkAccountsHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Target applications configured by the administrator (IAMAction: slapd as an OpenLDAP target, the
 * account-linking rules, the certificate) and a signed-in domain user's links to accounts in them
 * (LinkAccounts), over HTTP against the started program.
 */
public class TargetApplicationsTest
{
	/**
	 * Session of the signed-in administrator, shared by both tests and by `save`.
	 */
	static String admin;
	/**
	 * Target parameters sent as the PARAMS field when the LDAP target is saved: the module, the
	 * domain name and the LDAP port, with no SSL port.
	 */
	static final String SLAPD = "{\"MODULES\":\"PASSWORD_SYNC\",\"FQ_DOMAIN_NAME\":\"sync.local\",\"LDAP_PORT\":\"10390\",\"SSL_PORT\":\"\"}";

	@BeforeAll
	static void start() throws Exception
	{
		// Starts the program and the domain through the domain sign-in test's setup before the
		// administrator signs in, because `signIn` needs the running program.
		DomainUserSignInTest.start();
		admin = ConfigurationScreensTest.signIn("admin", "admin");
	}

	@AfterAll
	static void stop() throws Exception
	{
		// Stops the program once, after both tests.
		ProgramStartTest.stop();
	}

	/**
	 * Posts the target's update form for the administrator and returns the response page.
	 */
	static String save(String appName, String appId, String params, String password, String... more) throws Exception
	{
		// Default form fields as name, value pairs; this array holds 18 entries, or nine fields.
		String[] form = {"methodToCall", "update", "APP_ID", appId, "APP_NAME", appName, "HOST_NAME", "127.0.0.1", "DESCRIPTION", "",
			"USER_NAME", "cn=admin,dc=sync,dc=local", "PASSWORD", password, "PARAMS", params, "POLICY", ""};
		// Appends `more` after the defaults. For example, `more` = {"HOST_NAME", "other"} gives 20
		// entries, with the second HOST_NAME after the first; which value the action takes is left
		// to the server.
		String[] all = java.util.Arrays.copyOf(form, form.length + more.length);
		System.arraycopy(more, 0, all, form.length, more.length);
		return get("/IAMAction.do", admin, all);
	}

	@Test
	void theAdministratorConfiguresATargetItsAccountLinkingAndDownloadsTheCertificate() throws Exception
	{
		// The list page must offer the add link for application 2 and point at the SAML
		// authenticator; `&amp;` is how the link appears in the HTML.
		String apps = get("/IAMAction.do?methodToCall=view", admin);
		assertTrue(apps.contains("IAMAction.do?methodToCall=add&amp;APP_ID=2&amp;APP_NAME=openldap") && apps.contains("/SSOSAMLAuthenticator.cc"), apps);
		assertTrue(get("/IAMAction.do?methodToCall=add&APP_ID=2&APP_NAME=openldap", admin).contains("name=\"PARAMS\""));

		// slapd refuses a wrong administrator: the form again with the message, nothing saved
		String refused = save("openldap", "2", SLAPD, "wrong");
		assertTrue(refused.contains("adssp.native.error.openldap.invalid_credentials") && refused.contains("name=\"PARAMS\""), refused);
		// After the refused save, the target table has no first APP_CONFIG_ID at all, which shows
		// that nothing was stored.
		assertNull(CommonUtil.getPersistence().get("ADSIAMAppConfig", (Row) null).getFirstValue("ADSIAMAppConfig", "APP_CONFIG_ID"));
		String saved = save("openldap", "2", SLAPD, "Admin@123");
		assertTrue(saved.contains("add_host_success") && saved.contains("<td>127.0.0.1</td>"), saved);
		// Key of the target saved just above, used for the mapping, the status change and the
		// final delete.
		Long id = (Long) CommonUtil.getPersistence().get("ADSIAMAppConfig", (Row) null).getFirstValue("ADSIAMAppConfig", "APP_CONFIG_ID");

		// account names: sAMAccountName and linked automatically, then given name "." surname linked by the user
		JSONObject mapping = new JSONObject(get("/IAMAction.do?methodToCall=getAccMappingDetails&APP_CONFIG_ID=" + id, admin));
		// A new target starts with one attribute in its account-name format and with automatic
		// linking.
		assertEquals(1, mapping.get("ATTRIBUTES_COUNT"));
		assertEquals("true", mapping.get("IS_AUTO_LINKED"));
		assertEquals("success", get("/IAMAction.do", admin, "methodToCall", "updateAccMappingDetails", "APP_ID", "2", "APP_CONFIG_ID", id.toString(),
			"AUTO_LINK_USER", "false", "AD_ACC_FORMAT", "givenName;;;.;;;sn"));
		mapping = new JSONObject(get("/IAMAction.do?methodToCall=getAccMappingDetails&APP_CONFIG_ID=" + id, admin));
		// The format "givenName;;;.;;;sn" has three pieces separated by ";;;" (givenName, ".",
		// sn), so the count becomes 3.
		assertEquals(3, mapping.get("ATTRIBUTES_COUNT"));
		assertEquals("false", mapping.get("IS_AUTO_LINKED"));

		// a single sign-on target is linked automatically, and one per application
		String sso = "{\"MODULES\":\"SSO\"}";
		// A single sign-on target takes an empty administrator password.
		assertTrue(save("adlds", "3", sso, "").contains("add_host_success"));
		assertTrue(save("adlds", "3", sso, "", "HOST_NAME", "other").contains("sso.config_already_exists"));
		// The single sign-on target's key is looked up by APP_ID 3, because the LDAP target also
		// has a row in the same table.
		Long ssoId = (Long) CommonUtil.getPersistence().get("ADSIAMAppConfig", new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_ID"), 3L,
			QueryConstants.EQUAL)).getFirstValue("ADSIAMAppConfig", "APP_CONFIG_ID");
		// Changing the account mapping of a single sign-on target is refused with "error".
		assertEquals("error", get("/IAMAction.do", admin, "methodToCall", "updateAccMappingDetails", "APP_ID", "3", "APP_CONFIG_ID", ssoId.toString(),
			"AUTO_LINK_USER", "false", "AD_ACC_FORMAT", "mail"));

		// Disabling returns the list page, where the target's status column reads false.
		String disabled = get("/IAMAction.do?methodToCall=setStatus&STATUS=false&APP_ID=2&APP_NAME=openldap&APP_CONFIG_ID=" + id, admin);
		assertTrue(disabled.contains("<td>false</td>"), disabled);
		String deleted = get("/IAMAction.do?methodToCall=delete&APP_ID=3&APP_CONFIG_ID=" + ssoId, admin);
		// Deleting the single sign-on target returns a list that still links to the LDAP target.
		assertTrue(deleted.contains("delete_host_success") && deleted.contains("APP_NAME=openldap"), deleted);

		// the certificate, read where the program's working folder keeps it (../conf)
		File cert = new File(".." + File.separator + "conf" + File.separator + "rsacert.pem");
		// `mkdir` is true only if this call created the folder, so the finally block removes only
		// a folder the test made.
		boolean made = cert.getParentFile().mkdir();
		// An existing certificate is compared as it is and left in place; a placeholder is written
		// and later deleted only when none exists.
		boolean wrote = !cert.exists();
		if (wrote)
		{
			Files.write(cert.toPath(), "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n".getBytes("US-ASCII"));
		}
		try
		{
			// The download must return the file's bytes unchanged, compared as ASCII text.
			assertEquals(new String(Files.readAllBytes(cert.toPath()), "US-ASCII"), get("/IAMAction.do?methodToCall=downloadCertificate", admin));
		}
		finally
		{
			if (wrote)
			{
				// Removed before the parent folder, because the folder must be empty to be
				// deleted.
				Files.delete(cert.toPath());
			}
			if (made)
			{
				Files.delete(cert.getParentFile().toPath());
			}
		}
		get("/IAMAction.do?methodToCall=delete&APP_ID=2&APP_CONFIG_ID=" + id, admin);
	}

	@Test
	void aDomainUserIsMailedTheCodeAndLinksBehindTheLicenceCheck() throws Exception
	{
		String signedIn = DomainUserSignInTest.signIn("jdoe", "Welcome@1");
		// Keeps the text after the last space of the sign-in result, which the following requests
		// pass to `get` as the user's session.
		String user = signedIn.substring(signedIn.lastIndexOf(' ') + 1);
		// password sync is licensed separately; none ships
		for (String method : new String[] {"view", "loadAccounts", "unlinkAccount&APP_CONFIG_ID=1"})
		{
			// The method name is passed as the assertion message, so a failure shows which request
			// passed the check.
			assertTrue(get("/LinkAccounts.do?methodToCall=" + method, user).contains("not licensed"), method);
		}

		// behind the licence check: the page's accounts are the enabled targets of the user's policy
		assertTrue(save("openldap", "2", SLAPD, "Admin@123").contains("add_host_success"));
		Long policyId = (Long) CommonUtil.getPersistence().get("PolicyConfiguration", new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"),
			"sample.local", QueryConstants.EQUAL)).getFirstValue("PolicyConfiguration", "POLICY_ID");
		// Called directly on the handler, so the list it returns is not affected by the licence
		// check. It should hold only the LDAP target saved just above, which is enabled.
		JSONArray hosts = LinkAccountsHandler.getOtherUserAccounts(policyId);
		assertEquals(1, hosts.length(), hosts.toString());
		assertEquals("127.0.0.1", hosts.getJSONObject(0).get("HOST_NAME"));
		Long id = (Long) hosts.getJSONObject(0).get("APP_CONFIG_ID");

		// A local SMTP server on a free port receives the mail, so no real mail server is needed.
		GreenMail mail = new GreenMail(new ServerSetup(ProgramStartTest.freePort(), "127.0.0.1", "smtp"));
		mail.start();
		try
		{
			// These settings point the program's mail at the local server; they stay in place
			// after the test.
			ADSMPersUtil.updateSyMParameter("MAIL_SERVER", "127.0.0.1");
			ADSMPersUtil.updateSyMParameter("MAIL_PORT", String.valueOf(mail.getSmtp().getPort()));
			ADSMPersUtil.updateSyMParameter("ADMIN_MAIL_ID", "admin@sample.local");
			assertEquals("Sent success", get("/LinkAccounts.do", user, "methodToCall", "sendVerificationCode", "username", "john",
				"HOST_NAME", "sync.local", "APP_CONFIG_ID", id.toString()));
			// Only the first received message is checked.
			MimeMessage message = mail.getReceivedMessages()[0];
			// to the target's own host, not the one the request names
			assertEquals("john@127.0.0.1", message.getAllRecipients()[0].toString());
			// `(?s)` lets `.*` run across line breaks in the body; the code is one or more digits
			// followed by a full stop.
			assertTrue(GreenMailUtil.getBody(message).matches("(?s).*Hello jdoe, your verification code to link the account is \\d+\\..*"), GreenMailUtil.getBody(message));
		}
		finally
		{
			// Stopped in finally, so the port is released even when an assertion fails.
			mail.stop();
		}
		get("/IAMAction.do?methodToCall=setStatus&STATUS=false&APP_ID=2&APP_NAME=openldap&APP_CONFIG_ID=" + id, admin);
		// After the target is disabled, the same policy lookup returns an empty array.
		assertEquals(0, LinkAccountsHandler.getOtherUserAccounts(policyId).length(), "a disabled target is not offered");
		get("/IAMAction.do?methodToCall=delete&APP_ID=2&APP_CONFIG_ID=" + id, admin);
	}
}
