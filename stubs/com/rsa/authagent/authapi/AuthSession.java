/*
 * Stand-in for the RSA SecurID agent API's user session (see AuthSessionFactory): check answers
 * ACCESS_OK (0) for the user's passcode of the list and ACCESS_DENIED (1) otherwise; the list's
 * tokens need no next code and no new PIN.
 */
package com.rsa.authagent.authapi;

import java.util.Map;

public class AuthSession
{
	public static final int ACCESS_OK = 0;
	public static final int ACCESS_DENIED = 1;

	private final Map<String, String> passcodes;

	AuthSession(Map<String, String> passcodes)
	{
		this.passcodes = passcodes;
	}

	public int lock(String user)
	{
		return ACCESS_OK;
	}

	public int check(String user, String passcode)
	{
		return passcode != null && passcode.equals(passcodes.get(user.toLowerCase())) ? ACCESS_OK : ACCESS_DENIED;
	}

	public int next(String code)
	{
		return ACCESS_DENIED;
	}

	public int pin(String pin)
	{
		return ACCESS_DENIED;
	}

	public PinData getPinData()
	{
		return new PinData();
	}

	public void close()
	{
	}
}
