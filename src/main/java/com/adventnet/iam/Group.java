package com.adventnet.iam;

import java.util.Map;

/**
 * A group as the IAM server keeps it (ZGID, GROUP_NAME, GROUP_TYPE 0-15, ...).
 */
public class Group extends VO
{
	private static final long serialVersionUID = 1L;

	public Group(Map<String,Object> data)
	{
		super(data);
	}

	public long getZGID()
	{
		return getLong(data.get("ZGID"));
	}

	public int getType()
	{
		return getInteger(data.get("GROUP_TYPE"));
	}
}
