package com.adventnet.iam;

import java.util.Map;

/**
 * An organisation as the IAM server keeps it (ZOID, ORG_NAME, ORG_CONTACT, ...).
 */
public class Org extends VO
{
	private static final long serialVersionUID = 1L;

	public Org(Map<String,Object> data)
	{
		super(data);
	}

	/**
	 * @return the ZUID of the org's contact person, -1 when unset
	 */
	public long getOrgContact()
	{
		return getLong(data.get("ORG_CONTACT"));
	}
}
