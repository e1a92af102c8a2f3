package com.adventnet.sym.adsm.common.server.selfservice;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONObject;

/**
 * Authenticator-app codes (time-based one-time passwords, RFC 6238: HMAC-SHA1, 30-second steps, six
 * digits) of the secret key a user enrolled (SSPMobileAuthenticator).
 */
public class MobileAuthHandler
{
	private static final long STEP_MILLIS = 30000L;

	/** A new secret key (AUTH_SECRET_KEY, base32) for the user to add to the app. */
	public static JSONObject getKey(HttpServletRequest request)
	{
		byte[] key = new byte[20];
		new SecureRandom().nextBytes(key);
		return new JSONObject().put("AUTH_SECRET_KEY", new Base32().encodeToString(key).replace("=", ""));
	}

	/** The key the login enrolled; null when there is none. */
	public static String getRegisteredKey(Long loginId) throws Exception
	{
		return (String) CommonUtil.getPersistence().get("SSPMobileAuthenticator", new Criteria(Column.getColumn("SSPMobileAuthenticator", "LOGIN_ID"), loginId, QueryConstants.EQUAL))
			.getFirstValue("SSPMobileAuthenticator", "SECRET_KEY");
	}

	/** Whether the code is the key's code at the time (milliseconds) or within window steps of it. */
	public static boolean verifyCode(String secretKey, long code, Long time, int window) throws Exception
	{
		if(secretKey == null)
		{
			return false;
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(new Base32().decode(secretKey), "HmacSHA1"));
		long step = time / STEP_MILLIS;
		for(long s = step - window; s <= step + window; s++)
		{
			byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(s).array());
			int offset = hash[hash.length - 1] & 0xF;
			long value = (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF) % 1000000;
			if(value == code)
			{
				return true;
			}
		}
		return false;
	}
}
