package com.adventnet.sym.adsm.common.webclient.util;

/** Resource keys for the errors the directory gives back. */
public class CustomUtil
{
	/**
	 * The key of the directory's message: a key stays as it is, a password the domain's policy
	 * refuses (LDAP constraint violation, 0000052D) becomes the password-policy key, any other
	 * message the key of an unknown failure.
	 */
	public static String getCustomizedError(String nativeMessage)
	{
		if(nativeMessage != null && nativeMessage.startsWith("adssp."))
		{
			return nativeMessage;
		}
		if(nativeMessage != null && (nativeMessage.contains("0000052D") || nativeMessage.contains("error code 19")))
		{
			return "adssp.native.err.pwd_policy_not_met";
		}
		return "adssp.native.err.unknown";
	}
}
