/*
 * Signs domain users of sample.local in against the running program and checks what follows: page
 * access, saved settings, sign-out, auth tokens, Windows sign-on, directory password operations
 * and policy choice. start adds a login row for jdoe and keeps its LOGIN_ID in a static field,
 * which the other test classes read after calling start. The tests share one directory and one
 * database, so those that change asmith's password or lock state, or add a policy, put them back
 * afterwards; the refusal of asmith depends on that.
 */
package com.adventnet.sym.adsm;

import static com.adventnet.sym.adsm.ProgramStartTest.get;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.SelfServiceHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.common.webclient.LoginUtil;
import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthTokenHandler;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Domain users of the sample domain (the DC stand-in's LDIF) and its seeded policy (OU=Sales): the
 * sign-in, the pages, the auth token, and the policy rules. jdoe holds a licence seat (the tests
 * begin behind the licence check); asmith is under no policy.
 */
public class DomainUserSignInTest
{
	/**
	 * LOGIN_ID of the login row added in start. It is null until start has run, which is why other
	 * classes call start before reading it.
	 */
	static Long jdoe;

	@BeforeAll
	static void start() throws Exception
	{
		ProgramStartTest.start();
		// jdoe holds a seat of the licence (none ships): a login of the domain
		Persistence pers = CommonUtil.getPersistence();
		// The three rows are added in one DataObject and linked through the ids their Row objects
		// hold: the user's USER_ID goes into the login, and the login's LOGIN_ID into the account.
		DataObject dobj = pers.constructDataObject();
		Row user = new Row("AaaUser");
		Row login = new Row("AaaLogin");
		login.set("USER_ID", user.get("USER_ID"));
		login.set("NAME", "jdoe");
		login.set("DOMAINNAME", "sample.local");
		Row acc = new Row("AaaAccount");
		acc.set("LOGIN_ID", login.get("LOGIN_ID"));
		acc.set("SERVICE_ID", 1L);
		dobj.addRow(user);
		dobj.addRow(login);
		dobj.addRow(acc);
		pers.add(dobj);
		jdoe = (Long) login.get("LOGIN_ID");
	}

	@AfterAll
	static void stop() throws Exception
	{
		ProgramStartTest.stop();
	}

	/**
	 * Posts the sign-in form for sample.local with no session. The tests expect an answer that
	 * starts with "redirect " on success and carries the session after its last space.
	 */
	static String signIn(String user, String password) throws Exception
	{
		return get("/j_security_check", null, "j_username", user, "j_password", password, "domainName", "sample.local");
	}

	@Test
	void aDomainUserSignsInUsesThePolicysPagesAndSignsOut() throws Exception
	{
		assertTrue(get("/adminLogin.cc", null).contains("<option value=\"sample.local\">"));
		String signedIn = signIn("jdoe", "Welcome@1");
		assertTrue(signedIn.startsWith("redirect ") && signedIn.contains("/UserLocale.do"), signedIn);
		// The text after the last space of the redirect answer is the session that the following
		// calls send.
		String session = signedIn.substring(signedIn.lastIndexOf(' ') + 1);
		String saved = get("/UserLocale.do", session, "Save", "Save", "localeId", "1", "THEME_COLOR", "5499dd",
			"THEME_FONT_FAMILY", "arial", "THEME_FONT_SIZE", "12px", "NAMING_FORMAT_ID", "3");
		assertTrue(saved.contains("<p class=\"success\">") && saved.contains("value=\"5499dd\""), saved);
		assertEquals("5499dd", UserUtil.getUserPersonal(jdoe, new String[] {"THEME_COLOR"}).get("THEME_COLOR"));
		assertTrue(get("/ConfigController.do", session).contains("class=\"error\""), "no admin pages");
		assertTrue(get("/logout.do", session).startsWith("redirect "));
		assertTrue(get("/UserLocale.do", session).contains("name=\"j_password\""), "signed out");
	}

	@Test
	void aWrongPasswordAndAUserUnderNoPolicyAreRefused() throws Exception
	{
		String wrong = signIn("jdoe", "Welcome@2");
		assertTrue(wrong.contains("Invalid login") && wrong.contains("name=\"j_password\""), wrong);
		// asmith's directory password is Welcome@2, as the directory test below shows. The refusal
		// therefore comes from no policy covering asmith, which holds only while the policy test's
		// group policy is deleted.
		String noPolicy = signIn("asmith", "Welcome@2");
		assertTrue(noPolicy.contains("Permission denied contact admin"), noPolicy);
	}

	@Test
	void anAuthTokenIsReadBackAndATamperedOneRefused() throws Exception
	{
		String token = AuthTokenHandler.generateAuthToken(jdoe, null, null);
		JSONObject user = new JSONObject();
		assertTrue(AuthTokenHandler.isAuthTokenExist(AuthTokenHandler.decryptAuthToken(token), user));
		assertEquals("jdoe", user.get("NAME"));
		assertEquals(jdoe, user.get("LOGIN_ID"));
		// Flipping the character at index 20 always changes it: an 'A' becomes 'B', and anything
		// else becomes 'A'. The token must be longer than 20 characters.
		char[] tampered = token.toCharArray();
		tampered[20] = tampered[20] == 'A' ? 'B' : 'A';
		assertFalse(AuthTokenHandler.isAuthTokenExist(AuthTokenHandler.decryptAuthToken(new String(tampered)), new JSONObject()));
		// Invalidating ends the token itself, so the untouched token is refused afterwards too.
		AuthTokenHandler.invalidateAuthToken(token);
		assertFalse(AuthTokenHandler.isAuthTokenExist(AuthTokenHandler.decryptAuthToken(token), new JSONObject()));
	}

	/** Windows sign-on set up for the domain: jdoe's browser answers the challenges (Type 1, Type 3) and jdoe is signed in. */
	@Test
	void aWindowsUserIsSignedInThroughNtlm() throws Exception
	{
		String admin = get("/j_security_check", null, "j_username", "admin", "j_password", "admin");
		assertEquals("success", get("/LogonCustomization.do", admin.substring(admin.lastIndexOf(' ') + 1), "methodToCall", "saveSSOParams",
			"domainName", "sample.local", "computerAccount", "NTLMSIGNON", "password", "Portal@123", "createComputerAccount", "true"));
		com.adventnet.sym.adsm.security.server.ADSMPersUtil.updateSyMParameter("SingleSignOn", "true");
		java.net.HttpURLConnection page = ntlm(null, null);
		// Only the cookie's name=value part, before the first semicolon, is sent back on later
		// requests.
		String session = page.getHeaderField("Set-Cookie").split(";")[0];
		for (int round = 0; round < 2; round++)
		{
			// Each round sends a Type 1 message and must get a 401 whose WWW-Authenticate header
			// carries the Type 2 challenge. substring(5) drops the "NTLM " prefix before decoding.
			java.net.HttpURLConnection challenge = ntlm(session, new jcifs.ntlmssp.Type1Message().toByteArray());
			assertEquals(401, challenge.getResponseCode(), "round " + round);
			jcifs.ntlmssp.Type2Message type2 = new jcifs.ntlmssp.Type2Message(jcifs.util.Base64.decode(challenge.getHeaderField("WWW-Authenticate").substring(5)));
			ntlm(session, new jcifs.ntlmssp.Type3Message(type2, "Welcome@1", "sample.local", "jdoe", "WS", 0).toByteArray()).getResponseCode();
		}
		assertTrue(get("/UserLocale.do", session).contains("name=\"THEME_COLOR\""), "signed in");
	}

	/** The sign-in page asking for the Windows sign-on, with the NTLM message when one is given. */
	private static java.net.HttpURLConnection ntlm(String session, byte[] message) throws Exception
	{
		// Without a session this asks for the plain sign-in page. With one, it adds the
		// authenticationRequired action, the cookie and the message as an NTLM Authorization
		// header, so message must not be null then.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(ProgramStartTest.base() + "/showLogin.cc" + (session == null ? "" : "?action=authenticationRequired")).openConnection();
		// Redirects are not followed, so the caller reads this answer's own status, Set-Cookie and
		// WWW-Authenticate.
		c.setInstanceFollowRedirects(false);
		if (session != null)
		{
			c.setRequestProperty("Cookie", session);
			c.setRequestProperty("Authorization", "NTLM " + jcifs.util.Base64.encode(message));
		}
		c.getResponseCode();
		return c;
	}

	/** Reset, must-change, change (after the user's own bind) and unlock go to the directory; asmith ends as it began. */
	@Test
	void theDirectoryPasswordIsResetChangedAndUnlocked() throws Exception
	{
		Properties domain = DomainHandler.getConfiguredValues("sample.local", 1L);
		Hashtable user = new Hashtable();
		user.put("DOMAIN_NAME", "sample.local");
		user.put("USER_NAME", "asmith");
		user.put("PASSWORD", "Temp@1234");
		// The reset sets Temp@1234. A bind succeeds by not throwing, and the old Welcome@2 must
		// now fail.
		SelfServiceHandler.resetPassword(1L, user, "0", null);
		ADHandler.bind(domain, "asmith@sample.local", "Temp@1234");
		assertThrows(NativeException.class, () -> ADHandler.bind(domain, "asmith@sample.local", "Welcome@2"));
		SelfServiceHandler.changePwdAtNextLogon("sample.local", 1L, "asmith", null, "0");
		assertTrue(SelfServiceHandler.isUserPasswordExpired("asmith", "sample.local"));
		// Both passwords are Welcome@2 at first, while the current one is Temp@1234, so the
		// old-password check makes this change throw.
		user.put("OLD_PASSWORD", "Welcome@2");
		user.put("NEW_PASSWORD", "Welcome@2");
		assertThrows(NativeException.class, () -> ADHandler.userMustChangePassword(1L, "0", user), "the old password is checked");
		user.put("OLD_PASSWORD", "Temp@1234");
		ADHandler.userMustChangePassword(1L, "0", user);
		assertFalse(SelfServiceHandler.isUserPasswordExpired("asmith", "sample.local"));
		Hashtable locked = new Hashtable();
		// A lockoutTime value is written straight to the directory so unlockUser has something to
		// clear. Afterwards the attribute must read "0".
		locked.put("lockoutTime", "133500000000000000");
		ADHandler.modifyObject(domain, UserUtil.getUserDNFrmAD("sample.local", "asmith"), locked);
		SelfServiceHandler.unlockUser(1L, "0", user);
		assertEquals("0", UserUtil.getUserObjectDetails("asmith", "sample.local", new String[] {"lockoutTime"}).getProperty("lockoutTime"));
		// Binding with Welcome@2 shows asmith ends with the password it began with.
		ADHandler.bind(domain, "asmith@sample.local", "Welcome@2");
	}

	/** The DC refuses unicodePwd on a plain connection, as a real one does; the change through ADHandler goes over StartTLS. */
	@Test
	void thePasswordChangeGoesThroughOverStartTls() throws Exception
	{
		try (LDAPConnection plain = new LDAPConnection("127.0.0.1", 10389, "SAMPLE\\Administrator", "Admin@123"))
		{
			// The directory refuses unicodePwd on this plain connection with UNWILLING_TO_PERFORM.
			// The ADHandler change below succeeds, so it does not go over such a connection.
			assertEquals(ResultCode.UNWILLING_TO_PERFORM, assertThrows(LDAPException.class, () -> plain.modify(UserUtil.getUserDNFrmAD("sample.local", "asmith"),
				new Modification(ModificationType.REPLACE, "unicodePwd", ADHandler.encodePassword("Changed@5")))).getResultCode());
		}
		Hashtable user = new Hashtable();
		user.put("DOMAIN_NAME", "sample.local");
		user.put("USER_NAME", "asmith");
		user.put("OLD_PASSWORD", "Welcome@2");
		user.put("NEW_PASSWORD", "Changed@5");
		ADHandler.userMustChangePassword(1L, "0", user);
		ADHandler.bind(DomainHandler.getConfiguredValues("sample.local", 1L), "asmith@sample.local", "Changed@5");
		// The reset back to Welcome@2 keeps the other tests, which bind and sign asmith in with
		// it, working.
		user.put("PASSWORD", "Welcome@2");
		SelfServiceHandler.resetPassword(1L, user, "0", null);
	}

	/** The lowest policy mapped to the user's OU or one of the groups (the primary group too) applies, with its flags. */
	@Test
	void thePolicyIsChosenByOuAndByGroup() throws Exception
	{
		Persistence pers = CommonUtil.getPersistence();
		DataObject dobj = pers.constructDataObject();
		Row policy = new Row("PolicyConfiguration");
		policy.set("POLICY_NAME", "Domain users");
		policy.set("DOMAIN_NAME", "sample.local");
		for (String flag : new String[] {"RESET_PASSWORD", "UNLOCK_ACCOUNT", "SELF_UPDATE"})
		{
			policy.set(flag, "false");
		}
		policy.set("CHANGE_PASSWORD", "true");
		Row mapping = new Row("PolicyObjectMapping");
		mapping.set("POLICY_ID", policy.get("POLICY_ID"));
		mapping.set("OBJECT_DN", "CN=Domain Users,CN=Users,DC=sample,DC=local");
		dobj.addRow(policy);
		dobj.addRow(mapping);
		pers.add(dobj);
		Long groupPolicy = (Long) policy.get("POLICY_ID");
		try
		{
			// asmith is covered only through its primary group, Domain Users, so the new group
			// policy applies.
			Hashtable byPrimaryGroup = PolicyHandler.checkPermission("sample.local", "asmith");
			assertEquals(true, byPrimaryGroup.get("status"));
			assertEquals(groupPolicy, byPrimaryGroup.get("policyId"));
			// jdoe matches both the OU's policy 1 and the group policy, and the lower id, 1, is
			// chosen.
			assertEquals(1L, PolicyHandler.checkPermission("sample.local", "jdoe").get("policyId"), "OU and group: the lowest policy");
			// The DN's OU has no policy, yet the lowercase group DN still finds the mixed-case
			// mapping. The answer is the policy id followed by four flag values, three "false" and
			// a final "true".
			ArrayList permissions = LoginUtil.getUserPermissions(null, "CN=X,OU=Other,DC=sample,DC=local",
				new ArrayList(Arrays.asList("cn=domain users,cn=users,dc=sample,dc=local")));
			assertEquals(Arrays.asList(groupPolicy, "false", "false", "false", "true"), permissions);
			assertEquals(false, PolicyHandler.checkUserPermission("sample.local", "CN=X,OU=Other,DC=sample,DC=local", new ArrayList()).get("status"));
			ArrayList ids = PolicyHandler.getAllPolicyIds();
			assertTrue(ids.get(0).equals(1L) && ids.get(ids.size() - 1).equals(groupPolicy), ids.toString());
			// The enrol-permission map gives policy names by id. The new policy is absent because
			// both reset and unlock are off.
			assertEquals("Sample policy", PolicyHandler.getPoliciesWithEnrollPermission().get(1L));
			assertNull(PolicyHandler.getPoliciesWithEnrollPermission().get(groupPolicy), "neither reset nor unlock");
		}
		finally
		{
			// Deleting in finally, even after a failed assertion, puts asmith back under no policy
			// for the refusal test.
			pers.delete(new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), groupPolicy, QueryConstants.EQUAL));
		}
	}
}
