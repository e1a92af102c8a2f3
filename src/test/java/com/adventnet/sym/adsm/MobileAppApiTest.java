/*
 * Drives the mobile app's JSON API and the Windows agents' plain-text API over HTTP. Each call
 * posts a form with a chosen User-Agent, and the session cookie travels in a one-element array
 * that call updates from every answer. start reuses the sign-in tests' setup, so jdoe's login
 * exists, and it starts a push service whose port goes into the PUSH_SERVICE_URL parameter. Where
 * the free edition refuses an API step, the tests call the handlers behind it directly. Tests that
 * change jdoe's password or the policy's password rules restore them in finally.
 */
package com.adventnet.sym.adsm;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.configuration.PPEHandler;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADSSPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthTokenHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.manageengine.ads.fw.mobile.pushnotification.PNEnrollmentHandler;

import host.push.PushService;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mobile app's JSON API and the Windows agents' plain-text answers, against the started program and the DC and push stand-ins. */
public class MobileAppApiTest
{
	/**
	 * Started on port 0, so it takes any free port. The push test reads its recorded devices and
	 * messages back.
	 */
	static PushService push;

	@BeforeAll
	static void start() throws Exception
	{
		DomainUserSignInTest.start();
		push = PushService.start(0);
		// The program's push calls go to this URL, built from the port the service actually took.
		ADSMPersUtil.updateSyMParameter("PUSH_SERVICE_URL", "http://127.0.0.1:" + push.getPort());
	}

	@AfterAll
	static void stop() throws Exception
	{
		push.stop();
		DomainUserSignInTest.stop();
	}

	/** The answer's body to the form posted by the client (User-Agent) under /api/ with the session cookie in cookie[0], which the answer's cookie replaces. */
	static String call(String api, String agent, String[] cookie, String... form) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(ProgramStartTest.base() + "/api/" + api).openConnection();
		c.setRequestProperty("User-Agent", agent);
		if (cookie[0] != null)
		{
			c.setRequestProperty("Cookie", cookie[0]);
		}
		c.setDoOutput(true);
		StringBuilder body = new StringBuilder();
		// Form items come as name, value pairs. Only the values are URL-encoded, and an odd count
		// would index past the end. For example, operation, login, userName, jdoe gives
		// operation=login&userName=jdoe.
		for (int i = 0; i < form.length; i += 2)
		{
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		// Reading a header sends the request. A new Set-Cookie replaces the caller's cookie with
		// its name=value part, so the caller's array carries the session on.
		if (c.getHeaderField("Set-Cookie") != null)
		{
			cookie[0] = c.getHeaderField("Set-Cookie").split(";")[0];
		}
		// Answers with status 400 or above are read from the error stream, so their body still
		// comes back.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(); Scanner s = new Scanner(in, "UTF-8"))
		{
			// The \A delimiter reads the whole stream as one token, and an empty body gives an
			// empty string.
			return s.useDelimiter("\\A").hasNext() ? s.next().trim() : "";
		}
	}

	/**
	 * Posts as the Android app and parses the answer as a JSON object. An answer that is not JSON
	 * makes it throw.
	 */
	static JSONObject app(String api, String[] cookie, String... form) throws Exception
	{
		return new JSONObject(call(api, "NAPP_Android", cookie, form));
	}

	static String[] signIn(String password) throws Exception
	{
		// The login's body is dropped; only the session cookie it sets is returned.
		String[] cookie = {null};
		call("AuthenticationAPI", "NAPP_Android", cookie, "operation", "login", "userName", "jdoe", "password", password, "domainName", "sample.local");
		return cookie;
	}

	/** The home properties of a new session signed in again by the token, or of none when it is refused. */
	static JSONObject homeByToken(String token) throws Exception
	{
		// A fresh session makes the result depend on the token alone. The first call tries the
		// automatic sign-in, and the second reads what that session now holds, with the first
		// call's AUTO_LOGIN_STATUS copied onto it.
		String[] session = {null};
		JSONObject autoLogin = app("AuthenticationAPI", session, "operation", "homeProps", "AUTH_TOKEN", token);
		return app("AuthenticationAPI", session, "operation", "homeProps").put("AUTO_LOGIN_STATUS", autoLogin.get("AUTO_LOGIN_STATUS"));
	}

	/** M1: the app signs in (the free edition refuses the change-password tab it is sent to), gets its auth token, signs in again by it, reads its home properties and signs out. */
	@Test
	void theAppSignsInByPasswordAndByItsTokenAndSignsOut() throws Exception
	{
		String[] session = {null};
		String login = call("AuthenticationAPI", "NAPP_Android", session, "operation", "login", "userName", "jdoe", "password", "Welcome@1", "domainName", "sample.local");
		// The login answer carries the licence message, yet the session it sets still serves the
		// enrolment below.
		assertTrue(login.contains("license_msg_components"), login);
		JSONObject enrolment = app("EnrollmentAPI", session, "operation", "enrollment");
		assertEquals("ChangePwd", enrolment.getJSONObject("PERMITED_FIELDS").get("FORWARD"));
		String token = enrolment.getString("AUTH_TOKEN");

		JSONObject home = homeByToken(token);
		assertEquals(true, home.get("AUTO_LOGIN_STATUS"), home.toString());
		assertEquals("jdoe", home.get("NAME"));
		assertEquals("true", home.get("CHANGE_PASSWORD"));
		assertEquals("success", app("AuthenticationAPI", session, "operation", "logout").get("LOGOUT_STATUS"));
		// After logout the same token no longer signs a new session in.
		assertEquals(false, homeByToken(token).get("AUTO_LOGIN_STATUS"), "the token ends with the sign-out");
		assertFalse(app("AuthenticationAPI", session, "operation", "homeProps").has("NAME"), "the session ends with the sign-out");
	}

	/** A changed or expired token signs no one in (an expired one is dropped); the enrolment needs a sign-in; a user no policy covers is refused. */
	@Test
	void aTamperedOrExpiredTokenAndAUserWithoutPolicyAreRefused() throws Exception
	{
		String token = app("EnrollmentAPI", signIn("Welcome@1"), "operation", "enrollment").getString("AUTH_TOKEN");
		char[] changed = token.toCharArray();
		changed[20] = changed[20] == 'A' ? 'B' : 'A';
		assertEquals(false, homeByToken(new String(changed)).get("AUTO_LOGIN_STATUS"));

		Persistence pers = CommonUtil.getPersistence();
		DataObject tokens = pers.get("SSPMobileAuthToken", new Criteria(Column.getColumn("SSPMobileAuthToken", "AUTH_TOKEN"), AuthTokenHandler.decryptAuthToken(token), QueryConstants.EQUAL));
		Row row = tokens.getFirstRow("SSPMobileAuthToken");
		// The date is moved 31 days back: 31 × 24 × 3600 × 1000 = 2,678,400,000 ms, computed in
		// long because of 31L. A token of that age must be refused.
		row.set("GENERATED_DATE", System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
		tokens.updateRow(row);
		pers.update(tokens);
		assertEquals(false, homeByToken(token).get("AUTO_LOGIN_STATUS"));
		// Looking the row up again finds nothing, so the refused token was also deleted.
		assertTrue(pers.get("SSPMobileAuthToken", row).isEmpty(), "the expired token is removed");

		// new String[1] holds a null cookie, so no session is sent.
		JSONObject signedOut = app("EnrollmentAPI", new String[1], "operation", "enrollment");
		assertEquals("adssp_api_exception", signedOut.getJSONArray("STATUS").getJSONObject(0).get("DISPLAY_MESSAGE"), "no enrolment without a sign-in");
		JSONObject refused = app("AuthenticationAPI", new String[1], "operation", "login", "userName", "asmith", "password", "Welcome@2", "domainName", "sample.local");
		assertEquals("adssp.reset_unlock.accounts.rp_ua.permission_denied_contact_admin", refused.get("LOGIN_STATUS"));
	}

	/** M3: the device is registered with the push service (behind the free edition's refusal of enrollApp), notified of a change on another device, and forgotten when the app is installed anew (M2). */
	@Test
	void theAppsDeviceIsRegisteredForPushNotifiedAndForgotten() throws Exception
	{
		// enrollApp answers with the licence message, so the two devices are enrolled through
		// PNEnrollmentHandler directly: dev-1 on Android with tok-1 and dev-2 on iOS with tok-2.
		JSONObject refused = app("EnrollmentAPI", new String[1], "operation", "enrollApp", "userName", "jdoe", "password", "Welcome@1", "domainName", "sample.local", "newAppToken", "tok-1");
		assertTrue(refused.toString().contains("license_msg_components"), refused.toString());
		Long jdoe = DomainUserSignInTest.jdoe;
		assertTrue(PNEnrollmentHandler.enrollDevice(jdoe, null, "tok-1", "ANDROID", "dev-1", "Pixel", "14", "app.bundle"));
		assertTrue(PNEnrollmentHandler.enrollDevice(jdoe, null, "tok-2", "IOS", "dev-2", "iPhone", "17", "app.bundle"));
		assertEquals("dev-1", push.getDevices().getJSONObject(0).get("deviceId"));

		String[] session = signIn("Welcome@1");
		// Sending tok-1 with homeProps ties the app token to this session, and the enrolment then
		// reports push as configured.
		app("AuthenticationAPI", session, "operation", "homeProps", "newAppToken", "tok-1");
		assertEquals(true, app("EnrollmentAPI", session, "operation", "enrollment").getJSONObject("PERMITED_FIELDS").get("IS_PUSH_CONFIGURED"));

		// Notification 12 of policy 1 is enabled with a template whose %userName% is filled in
		// when it is sent.
		Hashtable details = new Hashtable();
		details.put("NOTIFICATION_IDS", new String[] {"12"});
		Hashtable pushed = new Hashtable();
		pushed.put("ENABLED", 1L);
		pushed.put("MAIL_CONTENT", "The password of %userName% was changed");
		details.put(12L, pushed);
		APCUtil.setPolNotVals(1L, details);
		Hashtable values = new Hashtable();
		// Exempting dev-1 leaves only tok-2. The exact list shows a single message with jdoe
		// substituted and nothing sent to tok-1.
		values.put("EXEMPTED_DEVICE", "dev-1");
		PolicyNotifications.sendNotification("sample.local", "jdoe", 1L, new ArrayList<Long>(Arrays.asList(12L)), values);
		assertEquals("[{\"message\":\"The password of jdoe was changed\",\"token\":\"tok-2\"}]", push.getMessages().toString());

		// A newly installed app on dev-2 asking whether the server is alive drops that device's
		// push registration, with no session.
		app("AuthenticationAPI", new String[1], "operation", "isServerAlive", "DEVICE_ID", "dev-2", "NEWLY_INSTALLED", "true");
		assertFalse(PNEnrollmentHandler.isPushConfigured("tok-2", "tok-2"));
		JSONObject error = app("AuthenticationAPI", new String[1], "operation", "error");
		assertEquals("adssp.common.error.not_authorized", error.getJSONArray("STATUS").getJSONObject(0).get("DISPLAY_MESSAGE"));
	}

	/** M3: the app enrols security answers through its API. */
	@Test
	void theAppEnrolsSecurityAnswers() throws Exception
	{
		String[] session = signIn("Welcome@1");
		app("EnrollmentAPI", session, "operation", "enrollment");
		// preQue and preAns repeat, one pair per question, as the form posts them. Two stored
		// answers for jdoe are expected afterwards.
		JSONObject saved = app("EnrollmentAPI", session, "operation", "register", "SAVE_SQA", "Save",
			"preQue", "What was the name of your first school?", "preAns", "Hillside", "preQue", "In which city were you born?", "preAns", "Leeds");
		assertEquals("FORWARD_ENROLLMENT", saved.get("FORWARD"), saved.toString());
		assertEquals(2, CommonUtil.getPersistence().get("SSPUserAnswers", new Criteria(Column.getColumn("SSPUserAnswers", "LOGIN_ID"), DomainUserSignInTest.jdoe, QueryConstants.EQUAL)).size("SSPUserAnswers"));
	}

	/** M3: a user who must change the password is sent by the app's sign-in to the change (UMCP), which checks the old password and changes it. */
	@Test
	void theAppChangesAPasswordThatMustBeChanged() throws Exception
	{
		// pwdLastSet 0 marks jdoe's password as one that must be changed at next logon, so the
		// app's login forwards to UMCP.
		SelfServiceTest.setOnDC("pwdLastSet", "0");
		try
		{
			String[] session = {null};
			JSONObject sent = app("AuthenticationAPI", session, "operation", "login", "userName", "jdoe", "password", "Welcome@1", "domainName", "sample.local");
			assertEquals("UMCP", sent.get("FORWARD"), sent.toString());
			// Index 13 holds the old password's value. The wrong one fails first, then Welcome@1
			// succeeds.
			String[] form = {"operation", "UMCP", "umcp", "true", "loginName", "jdoe", "domainName", "sample.local", "AD", "enable", "loginId", sent.get("LOGIN_ID").toString(), "oldPassword", "Wrong@1", "newPassword", "Changed@4"};
			assertEquals("false", app("ChangePasswordAPI", session, form).get("isSuccess"));
			form[13] = "Welcome@1";
			assertEquals("true", app("ChangePasswordAPI", session, form).get("isSuccess"));
			assertTrue(app("EnrollmentAPI", signIn("Changed@4"), "operation", "enrollment").has("AUTH_TOKEN"));
		}
		finally
		{
			// Welcome@1 is set back on the directory whatever happens, since the other tests sign
			// jdoe in with it.
			SelfServiceTest.setOnDC("unicodePwd", "Welcome@1");
		}
	}

	/** A1: behind the free edition's refusal, the agents get the policy's rules and the dictionaries of the domain's policies they ask for. */
	@Test
	void theAgentsGetThePasswordPolicyAndDictionaries() throws Exception
	{
		// The agent's request is refused with the licence message, so the rules and dictionaries
		// are read through PPEHandler below.
		String refused = call("PasswordSelfServiceAPI", "PwdSyncAgent", new String[1], "operation", "passwordSelfService", "domain", "c2KheXmrJtatT6Nj", "loginName", "amRvZQ==");
		assertTrue(refused.contains("license_msg_components"), refused);
		// Rules for policy 1: minimum length 8 and one dictionary file name.
		Hashtable<String, String> rules = new Hashtable<String, String>();
		rules.put("policyId", "1");
		rules.put("min", "8");
		rules.put("dict", "words___1.txt");
		PPEHandler.savePPEValues(rules);
		try
		{
			// The dictionary is written under server.home, where the lookup below finds it by
			// name.
			File dict = new File(System.getProperty("server.home"), "webapps/adssp/resources/dictionaries/words___1.txt");
			dict.getParentFile().mkdirs();
			Files.write(dict.toPath(), Arrays.asList("secret", "summer"));
			Long policyId = (Long) PolicyHandler.checkPermission("sample.local", "jdoe").get("policyId");
			// The rules come back as name=value pairs, each ended by ||, without policyId.
			assertEquals("dict=words___1.txt||min=8||", PPEHandler.getPwdPolicyForAgent(policyId));
			// Of the two names asked for, only the existing file appears, with its words as a JSON
			// array.
			assertEquals("{\"words___1.txt\":[\"secret\",\"summer\"]}", PPEHandler.getDictFilesForSyncAgent("sample.local", "words___1.txt,other___1.txt"));
		}
		finally
		{
			// Keeping only policyId and saving again clears min and dict from policy 1.
			rules.keySet().retainAll(Arrays.asList("policyId"));
			PPEHandler.savePPEValues(rules);
		}
	}

	/** The app has a user mailed a secure link to the reset (selfServiceApproval, which no licence check guards): the link's steps are kept. */
	@Test
	void theAppHasASecureLinkToTheResetMailed() throws Exception
	{
		int port = ProgramStartTest.freePort();
		GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		mail.start();
		try
		{
			ADSMPersUtil.updateSyMParameter("MAIL_SERVER", "127.0.0.1");
			ADSMPersUtil.updateSyMParameter("MAIL_PORT", String.valueOf(port));
			ADSMPersUtil.updateSyMParameter("ADMIN_MAIL_ID", "admin@sample.local");
			// Called with no session, the approval mails jdoe and stores a secure link whose
			// PARAMS list the steps it leads through.
			JSONObject sent = app("PasswordSelfServiceAPI", new String[1], "operation", "selfServiceApproval", "ACTION_TO_PERFORM", "reset", "DOMAIN_NAME", "sample.local", "USERNAME", "jdoe");
			assertEquals("adssp.common.text.mail_sent_success", sent.get("STATUS"));
			assertEquals("jdoe@sample.local", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
			Row link = CommonUtil.getPersistence().get("SSPSecureLink", (Row) null).getFirstRow("SSPSecureLink");
			assertEquals("reset", link.get("OPERATION"));
			assertEquals("[\"ResetPassword\",\"Result\"]", new JSONObject((String) link.get("PARAMS")).get("FORWARDLIST").toString());
		}
		finally
		{
			mail.stop();
		}
	}

	/** Every answer of the API leaves out the user's identifiers and verification code (top-level keys). */
	@Test
	void theAnswersLeaveOutTheUsersIdentifiers() throws Exception
	{
		Map<String, Object> attributes = new HashMap<String, Object>();
		// The proxy turns every call on the request into a put of its first argument as key and
		// its second as value. setResponseObjet's attribute therefore lands in the map, and a call
		// with fewer than two arguments would throw.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpServletRequest.class},
			(proxy, method, args) -> attributes.put((String) args[0], args[1]));
		// Four identifier and code keys plus USERNAME go in. Only USERNAME may remain in the
		// RESPONSE attribute.
		JSONObject answer = new JSONObject().put("OBJECT_GUID", "g").put("USER_DN", "dn").put("OBJECT_SID", "s").put("VERIFICATION_CODE", "123456").put("USERNAME", "jdoe");
		ADSSPAPIUtil.setResponseObjet(request, answer);
		assertEquals("{\"USERNAME\":\"jdoe\"}", attributes.get("RESPONSE").toString());
	}
}
