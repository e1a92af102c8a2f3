package com.adventnet.iam;

import java.io.Serializable;

/**
 * Work location of an org user (of the org zoid). toString() is the Address form.
 */
public class OrgLocation implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Address address;

	public OrgLocation(long zoid, String address)
	{
		this.address = new Address(address);
	}

	public Address getAddress()
	{
		return address;
	}

	@Override
	public String toString()
	{
		return address.toString();
	}
}
