package com.manageengine.ads.fw.jni;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The program's cipher of the auth tokens given to the mobile app: AES-GCM (random 12-byte nonce,
 * 128-bit tag, sent before the cipher text) under a 256-bit key made on first use and kept in
 * conf/authtoken.key under server.home, so tokens stay readable across restarts.
 */
public class ADSNativeHandler
{
	private static Logger logger = Logger.getLogger(ADSNativeHandler.class.getName());
	private static final int NONCE_LENGTH = 12;
	private static SecretKeySpec key;

	public static byte[] encryptBytes(byte[] data)
	{
		try
		{
			byte[] nonce = new byte[NONCE_LENGTH];
			new SecureRandom().nextBytes(nonce);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, nonce));
			byte[] sealed = cipher.doFinal(data);
			return ByteBuffer.allocate(nonce.length + sealed.length).put(nonce).put(sealed).array();
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Cannot encrypt", e);
		}
	}

	/** The data sealed by encryptBytes; empty when it was not sealed under this key or was changed since. */
	public static byte[] decryptBytes(byte[] data)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, NONCE_LENGTH));
			return cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
		}
		catch(GeneralSecurityException | IllegalArgumentException e)
		{
			logger.log(Level.INFO, "Refused to decrypt: " + e);
			return new byte[0];
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Cannot decrypt", e);
		}
	}

	private static synchronized SecretKeySpec getKey() throws Exception
	{
		if(key == null)
		{
			File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "authtoken.key");
			if(!file.exists())
			{
				byte[] bytes = new byte[32];
				new SecureRandom().nextBytes(bytes);
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), bytes);
			}
			key = new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
		}
		return key;
	}
}
