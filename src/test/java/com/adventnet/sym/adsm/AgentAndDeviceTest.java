/*
 * Uses the program started by DomainUserSignInTest, with jdoe licensed, to check two flows. A
 * password reset sent to PMHandler as the agent is refused in the free edition.
 * PasswordManagerImpl.passwordReset, called directly, changes the password of jdoe's linked LDAP
 * account and writes an audit row. The enrolment test puts a fresh localhost certificate in the
 * keystore. It then checks that a signed-in user gets a profile signed with that certificate and
 * naming jdoe, and that the enrolled status changes for that user alone.
 */
package com.adventnet.sym.adsm;

import static com.adventnet.sym.adsm.ProgramStartTest.get;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.selfservice.LinkAccountsHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.api.passwordselfservice.PasswordManagerImpl;
import com.adventnet.sym.adsm.start.util.SDInstallUtil;
import com.manageengine.ads.fw.iamapps.handler.IAMAppHandler;
import com.manageengine.ads.fw.ssl.CertificateUtil;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The DC password-sync agent's reset reports and the iOS enrolment profile, against the started program. */
public class AgentAndDeviceTest
{
	/** The program started with jdoe holding a licence seat (DomainUserSignInTest.jdoe). */
	@BeforeAll
	static void start() throws Exception
	{
		// Starting and stopping go through DomainUserSignInTest, so jdoe's login id is set there.
		DomainUserSignInTest.start();
	}

	@AfterAll
	static void stop() throws Exception
	{
		DomainUserSignInTest.stop();
	}

	/**
	 * PMHandler's fields are sent as Base64 of their UTF-8 bytes.
	 */
	static String b64(String text)
	{
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void theAgentsResetIsRefusedByTheFreeEditionAndPushedToTheLinkedAccountBehindIt() throws Exception
	{
		// jdoe's account in slapd, linked, under a target of every policy
		long ldap = IAMAppHandler.addHostDetails(new JSONObject().put("APP_ID", "2").put("HOST_NAME", "127.0.0.1").put("USER_NAME", "cn=admin,dc=sync,dc=local")
			.put("PASSWORD", "Admin@123").put("ASSIGN_ALL_POLICIES", true)
			.put("PARAMS", new JSONObject().put("FQ_DOMAIN_NAME", "sync.local").put("LDAP_PORT", "10390").put("SSL_PORT", "").put("MODULES", "PASSWORD_SYNC")));
		// Links jdoe's login to uid jdoe on the LDAP host just added, whose id addHostDetails
		// returned.
		LinkAccountsHandler.linkAccount(new JSONObject().put("LOGIN_ID", DomainUserSignInTest.jdoe).put("APP_CONFIG_ID", ldap).put("USER_NAME", "jdoe"));
		// A password unique to this run, so a bind that succeeds can come only from this reset.
		String pw = "Agent-" + System.nanoTime();
		// the free edition holds no password self-service licence: the agent's report is refused
		assertEquals("false", get("/PMHandler", null, "loginName", b64("jdoe"), "domain", b64("sample.local"), "password", b64(pw), "action", "reset").trim());
		// Binding with the new password must fail, which shows the refused report changed nothing
		// on the LDAP side.
		assertThrows(LDAPException.class, () -> new LDAPConnection("127.0.0.1", 10390, "uid=jdoe,ou=people,dc=sync,dc=local", pw).close());

		// behind the licence check: the reset of jdoe under the policy reaches the linked account and is audited
		PasswordManagerImpl manager = new PasswordManagerImpl();
		// The policy that applies to jdoe in sample.local, against which the reset is checked.
		manager.policyId = (Long) PolicyHandler.checkPermission("sample.local", "jdoe").get("policyId");
		manager.loginId = DomainUserSignInTest.jdoe;
		// Reports the reset as coming from host dc1.sample.local, the host name the audit query
		// below matches.
		manager.passwordReset("jdoe", pw, "sample.local", new JSONObject().put("HOST_NAME", "dc1.sample.local").put("HOST_IP", "127.0.0.1"));
		// The bind now succeeds, so the new password reached the linked account.
		new LDAPConnection("127.0.0.1", 10390, "uid=jdoe,ou=people,dc=sync,dc=local", pw).close();
		// Exactly one audit row must exist for that host with STATUS 1.
		assertEquals(1, CommonUtil.getPersistence().get("SSPAuditLog", new Criteria(Column.getColumn("SSPAuditLog", "HOST"), "dc1.sample.local", QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("SSPAuditLog", "STATUS"), 1, QueryConstants.EQUAL))).size("SSPAuditLog"));
	}

	@Test
	void aSignedInUserDownloadsTheSignedEnrolmentProfileAndOthersAreRefused() throws Exception
	{
		// the program's certificate for this host, in the web server's keystore
		File keystore = new File(System.getProperty("server.home"), "conf/SelfService.keystore");
		// Deleted first, because keytool -genkeypair fails when the alias already exists.
		keystore.delete();
		// Makes a fresh RSA key pair and a self-signed CN=localhost certificate under alias
		// tomcat; exit code 0 means keytool succeeded.
		assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "tomcat", "-keyalg", "RSA",
			"-dname", "CN=localhost", "-storepass", "secret12", "-keystore", keystore.getPath()).inheritIO().start().waitFor());
		// The web server settings get the keystore's password so the program can open it.
		SDInstallUtil.updateWebServerSettings("ssl.keystorePass", "secret12");

		String enroll = "/m/mDeviceEnrollment.do?methodToCall=enroll&userName=jdoe&domainName=sample.local";
		// Without a session, the enrolment URL answers with the sign-in form.
		assertTrue(get(enroll, null).contains("name=\"j_password\""), "not signed in: the sign-in page");
		String session = PasswordSelfServiceTest.session();
		// With this certificate the device page shows no error, since its CN=localhost matches the
		// host.
		assertFalse(get("/m/mDeviceEnrollment.do", session).contains("class=\"error\""), "the certificate names the host");
		String isEnrolled = "/m/mDeviceEnrollment.do?methodToCall=isEnrolled&userName=jdoe&domainName=sample.local";
		assertEquals("unenrolled", new JSONObject(get(isEnrolled, session)).get("status"));

		// Opened directly to read the content type and the raw body.
		HttpURLConnection c = (HttpURLConnection) new URL(ProgramStartTest.base() + enroll).openConnection();
		c.setRequestProperty("Cookie", session);
		assertTrue(c.getContentType().startsWith("application/x-apple-aspen-config"), c.getContentType());
		CMSSignedData signed;
		try (InputStream in = c.getInputStream())
		{
			// The body is a CMS signed message that wraps the profile.
			signed = new CMSSignedData(in);
		}
		X509Certificate cert = (X509Certificate) CertificateUtil.getServerKey().getCertificate();
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		// The first signer must verify against the program's server certificate.
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		String profile = new String((byte[]) signed.getSignedContent().getContent(), StandardCharsets.UTF_8);
		assertTrue(profile.contains("<string>Configuration</string>") && profile.contains("<string>jdoe@sample.local</string>"), profile);
		// The certificate's DER bytes appear Base64-encoded inside the profile.
		assertTrue(profile.contains(Base64.getEncoder().encodeToString(cert.getEncoded())), "the profile carries the program's certificate");
		// Downloading the profile marks jdoe enrolled.
		assertEquals("enrolled", new JSONObject(get(isEnrolled, session)).get("status"));
		HttpURLConnection other = (HttpURLConnection) new URL(ProgramStartTest.base() + enroll.replace("userName=jdoe", "userName=asmith")).openConnection();
		other.setRequestProperty("Cookie", session);
		// jdoe's session asking for asmith's profile gets none, and String.valueOf also covers a
		// missing content type. asmith stays unenrolled.
		assertFalse(String.valueOf(other.getContentType()).startsWith("application/x-apple-aspen-config"), "not another user's profile");
		assertEquals("unenrolled", new JSONObject(get(isEnrolled.replace("userName=jdoe", "userName=asmith"), session)).get("status"));
	}
}
