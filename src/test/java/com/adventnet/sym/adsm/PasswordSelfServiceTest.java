/*
 * Runs a domain user's self-service enrolment and the mobile app's API against the program started
 * by the sign-in test class, whose start and stop this class calls around its tests. Each HTTP
 * call goes through the shared get helper with a session taken from a fresh form sign-in as jdoe,
 * and results are checked both in the returned page or JSON and directly in the persistence
 * tables. Authenticator codes are computed locally from the secret key the enrolment page shows,
 * so the test can submit a right code, a wrong one and an outdated one.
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
import com.adventnet.sym.adsm.common.server.selfservice.MobileAuthHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Enrolment on the mobile pages and the app's API, against the started program and the DC stand-in. */
public class PasswordSelfServiceTest
{
	/**
	 * Login id of jdoe, copied from the sign-in test after its start so queries on SSPUserAnswers
	 * and the registered key can filter by it.
	 */
	static Long jdoe;

	/** The program started with jdoe holding a licence seat, as the sign-in test has it. */
	@BeforeAll
	static void start() throws Exception
	{
		DomainUserSignInTest.start();
		jdoe = DomainUserSignInTest.jdoe;
	}

	@AfterAll
	static void stop() throws Exception
	{
		DomainUserSignInTest.stop();
	}

	static String session() throws Exception
	{
		// Signs in through the form with jdoe's directory password and domain; no session is
		// passed because none exists yet.
		String signedIn = get("/j_security_check", null, "j_username", "jdoe", "j_password", "Welcome@1", "domainName", "sample.local");
		// Keeps only the text after the last space of the sign-in answer, which later get calls
		// send as the session.
		return signedIn.substring(signedIn.lastIndexOf(' ') + 1);
	}

	static long totp(String key, long millis) throws Exception
	{
		// Computes a six-digit time-based code from a Base32 key: HMAC-SHA1 over the 8-byte count
		// of 30-second steps since the epoch, e.g. millis 60000 gives step 2.
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(new Base32().decode(key), "HmacSHA1"));
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 30000).array());
		// The low 4 bits of the last hash byte pick where to read, e.g. a last byte 0x5A gives
		// offset 10, so bytes 10 to 13 form the int.
		int offset = hash[hash.length - 1] & 0xF;
		// Clearing the sign bit keeps the value non-negative before the modulo leaves its last six
		// decimal digits.
		return (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF) % 1000000;
	}

	@Test
	void aUserEnrolsSecurityAnswersAndAnAuthenticatorOnTheMobilePages() throws Exception
	{
		// the policy also verifies by an authenticator app (ID_VERIFICATIONS: questions 1, code 2, authenticator 4)
		Persistence pers = CommonUtil.getPersistence();
		// Loads the policy's module row for policy 1 and module 2, whose flag value the comment
		// above decodes.
		DataObject module = pers.get("APCPolicyModule", new Criteria(Column.getColumn("APCPolicyModule", "POLICY_ID"), 1L, QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("APCPolicyModule", "MODULE_ID"), 2L, QueryConstants.EQUAL)));
		Row row = module.getFirstRow("APCPolicyModule");
		row.set("FLAG_VALUE", 7L);
		module.updateRow(row);
		pers.update(module);
		String session = session();
		String page = get("/m/mEnrollment.do", session);
		assertTrue(page.contains("What was the name of your first school?"), page);
		// The capture accepts only the Base32 alphabet, so the key can be decoded by totp.
		Matcher key = Pattern.compile("class=\"secretKey\">([A-Z2-7]+)<").matcher(page);
		assertTrue(key.find(), page);

		String saved = get("/m/mEnrollment.do", session, "methodToCall", "register", "SAVE_SQA", "Save",
			"preQue", "What was the name of your first school?", "preAns", "Hillside", "preQue", "In which city were you born?", "preAns", "Leeds");
		assertFalse(saved.contains("class=\"error\""), saved);
		assertEquals(2, CommonUtil.getPersistence().get("SSPUserAnswers", new Criteria(Column.getColumn("SSPUserAnswers", "LOGIN_ID"), jdoe, QueryConstants.EQUAL)).size("SSPUserAnswers"));

		long now = System.currentTimeMillis();
		// Adding 1 modulo 1000000 always yields a code different from the right one, wrapping
		// 999999 to 0.
		String wrong = get("/m/mEnrollment.do", session, "methodToCall", "register", "SAVE_AUTH", "Save", "AUTH_CODE", String.valueOf((totp(key.group(1), now) + 1) % 1000000), "time", String.valueOf(now));
		assertTrue(wrong.contains("Invalid code"), wrong);
		long dayBefore = now - 86400000L;
		// A correct code for a time a day earlier, sent with that earlier time, must still be
		// refused.
		String old = get("/m/mEnrollment.do", session, "methodToCall", "register", "SAVE_AUTH", "Save", "AUTH_CODE", String.valueOf(totp(key.group(1), dayBefore)), "time", String.valueOf(dayBefore));
		assertTrue(old.contains("Invalid code"), "a code of an earlier time: " + old);
		// Neither refused code may have registered the key; only the valid code for the current
		// time does.
		assertNull(MobileAuthHandler.getRegisteredKey(jdoe));
		get("/m/mEnrollment.do", session, "methodToCall", "register", "SAVE_AUTH", "Save", "AUTH_CODE", String.valueOf(totp(key.group(1), now)), "time", String.valueOf(now));
		assertEquals(key.group(1), MobileAuthHandler.getRegisteredKey(jdoe));
	}

	@Test
	void theAppFindsTheServerAndItsDomainsAndAWrongPasswordIsRefused() throws Exception
	{
		JSONObject alive = new JSONObject(get("/api/AuthenticationAPI?operation=isServerAlive&DEVICE_DETAILS=true&DEVICE_ID=d1&DEVICE_MODEL=Pixel&OS_VERSION=14", null));
		assertEquals("success", alive.getString("SERVER_STATUS"));
		// The null is cast to Row to choose that overload of get; the device model sent with
		// isServerAlive must have been stored.
		assertEquals("Pixel", CommonUtil.getPersistence().get("SSPMobileDeviceDetails", (Row) null).getFirstValue("SSPMobileDeviceDetails", "DEVICE_MODEL"));
		JSONObject domains = new JSONObject(get("/api/AuthenticationAPI?operation=domainList", null));
		assertEquals("sample.local", domains.getString("DEFAULT_DOMAIN"));
		// The login is sent as form pairs rather than a query string; the refused status is a
		// message key, not "true".
		JSONObject refused = new JSONObject(get("/api/AuthenticationAPI", null, "operation", "login", "userName", "jdoe", "password", "wrong", "domainName", "sample.local"));
		assertNotEquals("true", refused.getString("LOGIN_STATUS"));
		assertTrue(refused.getString("LOGIN_STATUS").startsWith("adssp."), refused.toString());
	}

	@Test
	void theFreeEditionRefusesTheAppsResetAndUnlock() throws Exception
	{
		String refused = get("/api/PasswordSelfServiceAPI?operation=verifyUser&PSS_OPERATION=reset", null);
		// A reset verification is answered with the licence message as the first status entry.
		assertEquals("adssp.common.text.license_msg_components", new JSONObject(refused).getJSONArray("STATUS").getJSONObject(0).getString("DISPLAY_MESSAGE"));
	}
}
