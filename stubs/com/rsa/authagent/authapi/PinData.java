/* Stand-in for the RSA SecurID agent API's PIN rules (see AuthSessionFactory): a system PIN, none set. */
package com.rsa.authagent.authapi;

public class PinData
{
	public int getUserSelectable()
	{
		return 0;
	}

	public String getSystemPin()
	{
		return "";
	}

	public int getMinPinLength()
	{
		return 0;
	}

	public int getMaxPinLength()
	{
		return 0;
	}

	public boolean isAlphanumeric()
	{
		return false;
	}
}
