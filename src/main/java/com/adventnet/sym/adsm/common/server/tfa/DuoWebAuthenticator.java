package com.adventnet.sym.adsm.common.server.tfa;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * The push provider's web (iframe) verification: its web host answers the browser with a signed
 * response (parameter sig_response) "AUTH|<base64 of user|ikey|expiry>|<HMAC-SHA1 by the secret key>"
 * followed by ":APP|...|<HMAC-SHA1 by the application key>", the application's own part of the
 * request echoed back. Both signatures, the integration key and the expiry (seconds) must hold.
 */
public class DuoWebAuthenticator
{
	/** The user the response authenticates; null when it does not verify. */
	public static String verifyDuoResponse(HttpServletRequest request, String ikey, String skey, String akey) throws Exception
	{
		String response = request.getParameter("sig_response");
		String[] parts = response == null ? new String[0] : response.split(":");
		if(parts.length != 2)
		{
			return null;
		}
		String authUser = parse(parts[0], "AUTH", skey, ikey);
		String appUser = parse(parts[1], "APP", akey, ikey);
		return authUser != null && authUser.equals(appUser) ? authUser : null;
	}

	private static String parse(String value, String prefix, String key, String ikey) throws Exception
	{
		String[] fields = value.split("\\|");
		if(fields.length != 3 || !fields[0].equals(prefix) || key == null)
		{
			return null;
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		byte[] sig = Hex.encodeHexString(mac.doFinal((fields[0] + "|" + fields[1]).getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
		if(!MessageDigest.isEqual(sig, fields[2].getBytes(StandardCharsets.UTF_8)))
		{
			return null;
		}
		String[] payload = new String(Base64.decodeBase64(fields[1]), StandardCharsets.UTF_8).split("\\|");
		boolean valid = payload.length == 3 && payload[1].equals(ikey) && Long.parseLong(payload[2]) > System.currentTimeMillis() / 1000;
		return valid ? payload[0] : null;
	}
}
