package com.adventnet.iam;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption with named keys shared with the IAM and photo servers. The secret of a key
 * comes from the system property com.adventnet.iam.crypto.key.&lt;name&gt;; without it a random
 * secret is made once per process, which serves a server running in the same process.
 * Results are URL-safe Base64.
 */
public class CryptoUtil
{
	private static final Map<String, SecretKeySpec> KEYS = new ConcurrentHashMap<String, SecretKeySpec>();

	private static SecretKeySpec getKey(String keyName) throws Exception
	{
		SecretKeySpec key = KEYS.get(keyName);
		if(key == null)
		{
			String secret = System.getProperty("com.adventnet.iam.crypto.key." + keyName);
			byte[] bytes = new byte[16];
			if(secret == null)
			{
				new SecureRandom().nextBytes(bytes);
			}
			else
			{
				bytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), 16);
			}
			KEYS.putIfAbsent(keyName, new SecretKeySpec(bytes, "AES"));
			key = KEYS.get(keyName);
		}
		return key;
	}

	/** AES-GCM under a random 12-byte IV, which leads the result, so equal texts give different results. */
	public static String encrypt(String keyName, String plainText) throws Exception
	{
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, getKey(keyName), new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		byte[] result = Arrays.copyOf(iv, iv.length + sealed.length);
		System.arraycopy(sealed, 0, result, iv.length, sealed.length);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(result);
	}

	public static String decrypt(String keyName, String cipherText) throws Exception
	{
		byte[] data = Base64.getUrlDecoder().decode(cipherText);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, getKey(keyName), new GCMParameterSpec(128, data, 0, 12));
		return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
	}

	/**
	 * Encrypts a random salt, the separator and the text. With saltFirst false the salt goes after
	 * the text instead.
	 */
	public static String encryptWithSalt(String keyName, String plainText, String separator, boolean saltFirst) throws Exception
	{
		String salt = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
		return encrypt(keyName, saltFirst ? salt + separator + plainText : plainText + separator + salt);
	}
}
