/*
 * Checks the IAM value layer without a server. IAMPDU turns a method call or a return value into a
 * wire string and reads it back. User and UserContact go through that string form and then through
 * Java serialisation. VO's conversions, the LRU cache, org-policy checks and the hashing and
 * encoding helpers are checked against known inputs. The static map helper builds the data each
 * value object is made from, and the tests share no fields.
 */
package com.adventnet.iam;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Rules the agent's jobs rest on that need no server: the wire form of values, the value
 * objects' round trips, org-policy checks, hashing and encoding.
 */
class IAMValueTest
{
	/**
	 * Builds a HashMap from alternating key and value arguments, where a later duplicate key
	 * replaces an earlier one. Keys are cast to String, so a non-String key throws
	 * ClassCastException. An odd count throws ArrayIndexOutOfBoundsException, because the last key
	 * has no value after it.
	 */
	static Map<String, Object> map(Object... keyValues)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		for(int i = 0; i < keyValues.length; i += 2)
		{
			map.put((String)keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	@Test
	void callsAndResultsKeepTheirTypesOnTheWire() throws Exception
	{
		// getDisplayNames takes one String[] parameter, so the whole array is a single argument
		// and is wrapped below in an Object[] of length one.
		Method m = UserAPI.class.getMethod("getDisplayNames", String[].class);
		String pdu = IAMPDU.getRequestData(m, new Object[] { new String[] { "a", "b" } }, IAMProxy.JSON_FORMAT);
		// getMethod finds an equal Method from the request string alone, so the string carries
		// enough to name the call.
		assertEquals(m, IAMPDU.getMethod(pdu));
		assertArrayEquals(new String[] { "a", "b" }, (String[])IAMPDU.getArguments(m, pdu)[0]);
		Method overload = UserAPI.class.getMethod("getUser", long.class);
		// With a primitive long parameter the argument must come back as a Long equal to 42, or
		// assertEquals with 42L fails. The format here is passed as the literal 1.
		assertEquals(42L, IAMPDU.getArguments(overload, IAMPDU.getRequestData(overload, new Object[] { 42L }, 1))[0]);
		assertEquals(Arrays.asList(1L, 2L), IAMPDU.getReturnValue("java.util.List", IAMPDU.getResponseData(Arrays.asList(1L, 2L), 1), 1));
		// The return type is named by the string "int", and 7 must come back equal to the Integer
		// 7.
		assertEquals(7, IAMPDU.getReturnValue("int", IAMPDU.getResponseData(7, 1), 1));
		// A null result is written as the literal text null.
		assertEquals("null", IAMPDU.getResponseData(null, 1));
		// A value object whose declared class is java.lang.String is refused with
		// IllegalArgumentException rather than built from its data.
		assertThrows(IllegalArgumentException.class, () -> IAMPDU.getReturnValue("java.lang.Object", "{\"value\":{\"vo\":\"java.lang.String\",\"data\":{}}}", 1));
	}

	@Test
	void userAndContactSurviveTheWireAndExternalisation() throws Exception
	{
		// The city holds a | character, the separator seen in LOCALE_INFO and in VO.concat; the
		// asserts later require the city to come back whole.
		Address home = new Address();
		home.setCity("North | East");
		home.setPhone("+91 44 1234");
		home.setWebsiteUrl("http://home.corp.example/a?b=c");
		// One confirmed primary email for ZUID 42; getPrimaryEmail must return it for both the
		// rebuilt user and the contact copy.
		List<UserEmail> emails = new ArrayList<UserEmail>(Arrays.asList(new UserEmail("asha@corp.example", 42, 1, UserEmail.CONFIRMED_PRIMARY)));
		// ADDRESS is stored as the Address's string form. LOCALE_INFO packs three |-separated
		// parts, and getTimezone returns the third, Asia/Kolkata.
		Map<String, Object> data = map("ZUID", 42L, "ZOID", -1L, "FULL_NAME", "Asha Rao", "GENDER", 0, "ADDRESS", home.toString(), "LOCALE_INFO", "IN|en|Asia/Kolkata",
			"SKYPE_ID", "asha.im", "EMAILS", emails);
		// new User(data) is written as a response string and read back as a User, so each assert
		// below checks a field after the wire trip.
		User user = (User)IAMPDU.getReturnValue(User.class.getName(), IAMPDU.getResponseData(new User(data), 1), 1);
		assertEquals(42, user.getZUID());
		assertEquals("asha@corp.example", user.getPrimaryEmail());
		assertEquals("Asia/Kolkata", user.getTimezone());
		assertEquals("North | East", user.getAddress().getCity());
		// No state was set on the address, so it must read back as null rather than as an empty
		// string.
		assertNull(user.getAddress().getState());

		// The contact built from the user is written into a byte array by Java object
		// serialisation and read back as a copy.
		UserContact contact = new UserContact(user);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(contact);
		UserContact copy = (UserContact)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// Each of these keys in the contact's data map must be equal before and after
		// serialisation. The key is the assertion message, so a failure names it.
		for(String key : Arrays.asList("CONTACT_EMAIL_IDS", "PHONE_INFO", "WEB_URL_INFO", "CONTACT_TIMEZONE", "CONTACT_GENDER", "CONTACT_ZUID"))
		{
			assertEquals(contact.getData().get(key), copy.getData().get(key), key);
		}
		assertEquals("asha@corp.example", copy.getPrimaryEmail());
		assertEquals("North | East", copy.getHomeCity());
		// The user had one email and one SKYPE_ID, and emails plus instant-message ids must still
		// count 2 after the copy.
		assertEquals(2, copy.getEmails().size() + copy.getInstantMessageIDs().size());
	}

	@Test
	void valueHelpersAndCacheRules()
	{
		VO vo = new VO(map("N", "12", "B", "1", "F", Boolean.FALSE));
		// A null value gives -1 from getLong rather than throwing.
		assertEquals(-1, vo.getLong(null));
		// getInteger parses the string "12" to 12, and getBoolean reads the string "1" as true.
		assertEquals(12, vo.getInteger(vo.getData().get("N")));
		assertTrue(vo.getBoolean(vo.getData().get("B")));
		// The stored Boolean.FALSE wins over the default true. The default is used only for a
		// missing key, as the 5 on the next line shows.
		assertFalse(vo.getBooleanValue(vo.getData(), "F", true));
		assertEquals(5, vo.getLongValue(vo.getData(), "missing", 5));
		// A non-numeric string throws NumberFormatException, unlike null, which gave -1.
		assertThrows(NumberFormatException.class, () -> vo.getLong("x"));
		// concat joins its parts with the separator and keeps a null part as an empty slot: a,
		// null and 3 give a||3.
		assertEquals("a||3", VO.concat("|", "a", null, 3));
		// When every part is null, UserContact.concat returns null, and concatList of an empty
		// list also returns null, not an empty string.
		assertNull(UserContact.concat("<c>", null, null));
		assertNull(VO.concatList("<ph>", new ArrayList<String>()));

		// Holds two entries: putting a third evicts the first-inserted key a and leaves size 2.
		LRUCacheMap<String, Long> cache = new LRUCacheMap<String, Long>(2, 2, .75f, false, true);
		cache.put("a", 1L);
		cache.put("b", 2L);
		cache.put("c", 3L);
		assertFalse(cache.containsKey("a"));
		assertEquals(2, cache.size());
		// A cache time one millisecond older than TICKET_CACHE_VALIDITY counts as expired, while
		// the current time does not.
		assertTrue(TicketManager.isCacheExpired(System.currentTimeMillis() - TicketManager.TICKET_CACHE_VALIDITY - 1));
		assertFalse(TicketManager.isCacheExpired(System.currentTimeMillis()));
	}

	@Test
	void orgPolicyDecidesByRoleAndContact()
	{
		// The policy for org 5 sets EXPORT_DOCUMENT to 1 and PUBLISH_DOCUMENT to -1, and leaves
		// CHANGE_FULL_NAME unset.
		OrgPolicy policy = new OrgPolicy(map("ZOID", 5L, OrgPolicy.EXPORT_DOCUMENT, 1, OrgPolicy.PUBLISH_DOCUMENT, -1));
		// Org 5's contact is user 7. So contact is the org contact, plain is an ordinary user with
		// role 0, and admin has role 1.
		Org org = new Org(map("ZOID", 5L, "ORG_CONTACT", 7L));
		User contact = new User(map("ZUID", 7L, "USER_ROLE", 0));
		User plain = new User(map("ZUID", 8L, "USER_ROLE", 0));
		User admin = new User(map("ZUID", 9L, "USER_ROLE", 1));
		// Without an org, or without a policy, the check passes whatever the setting.
		assertTrue(IAMUtil.checkPolicy(plain, null, policy, OrgPolicy.PUBLISH_DOCUMENT));
		assertTrue(IAMUtil.checkPolicy(plain, org, null, OrgPolicy.PUBLISH_DOCUMENT));
		// PUBLISH_DOCUMENT at -1 is refused even to the org contact.
		assertFalse(IAMUtil.checkPolicy(contact, org, policy, OrgPolicy.PUBLISH_DOCUMENT));
		// EXPORT_DOCUMENT at 1 is allowed to the org contact and to the role-1 user, but refused
		// to the plain role-0 user.
		assertTrue(IAMUtil.checkPolicy(contact, org, policy, OrgPolicy.EXPORT_DOCUMENT));
		assertFalse(IAMUtil.checkPolicy(plain, org, policy, OrgPolicy.EXPORT_DOCUMENT));
		assertTrue(IAMUtil.checkPolicy(admin, org, policy, OrgPolicy.EXPORT_DOCUMENT));
		// A key absent from the policy is allowed.
		assertTrue(IAMUtil.checkPolicy(plain, org, policy, OrgPolicy.CHANGE_FULL_NAME));
	}

	@Test
	void hashingAndEncoding() throws Exception
	{
		// The hex digest is compared in lower case, so MD5 may return either case.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", IAMUtil.MD5("abc").toLowerCase());
		// encrypt(a, b) equals MD5 of the two strings joined: ab and c give abc. Yet abc with salt
		// "0" gives the same digest, so a "0" salt is not appended.
		assertEquals(IAMUtil.MD5("abc"), IAMUtil.encrypt("ab", "c"));
		assertEquals(IAMUtil.MD5("abc"), IAMUtil.encrypt("abc", "0"));
		// With SHA512 chosen, encrypt joins the strings the same way and hashes with sha512Hex.
		assertEquals(IAMUtil.sha512Hex("abc"), IAMUtil.encrypt("ab", "c", IAMUtil.EncryptionAlgorithm.SHA512));
		assertTrue(IAMUtil.sha512Hex("abc").toLowerCase().startsWith("ddaf35a193617aba"));
		// Bytes at both ends of the range, including 0xff as a negative byte, must survive both
		// the hex and the Base64 round trip.
		byte[] raw = { 0, 15, 16, (byte)0xff };
		assertArrayEquals(raw, IAMUtil.BASE16_DECODE(IAMUtil.BASE16_ENCODE(raw)));
		assertArrayEquals(raw, IAMUtil.BASE64_DECODE(IAMUtil.BASE64_ENCODE(raw)));
		// The salted token uses only URL-safe characters. Decrypting it yields text ending in the
		// separator and the value, :42.
		String token = CryptoUtil.encryptWithSalt("photo", "42", ":", true);
		assertTrue(token.matches("[A-Za-z0-9_-]+"));
		assertTrue(CryptoUtil.decrypt("photo", token).endsWith(":42"));
		assertEquals("42:3:2", CryptoUtil.decrypt("photo", CryptoUtil.encrypt("photo", "42:3:2")));
		// Two encryptions of the same text differ, so the output is randomised, yet each decrypts
		// back to 42:3:2.
		assertNotEquals(CryptoUtil.encrypt("photo", "42:3:2"), CryptoUtil.encrypt("photo", "42:3:2"), "equal texts do not show");
		assertEquals("abc", new String(IAMUtil.BASE64_DECODE(IAMUtil.BASE64_ENCODE("abc".getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8));
	}
}
