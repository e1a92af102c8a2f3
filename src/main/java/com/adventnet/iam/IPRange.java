package com.adventnet.iam;

import java.util.Map;

/**
 * A range of IP addresses a user may sign in from.
 */
public class IPRange extends VO
{
	private static final long serialVersionUID = 1L;

	public IPRange(Map<String,Object> data)
	{
		super(data);
	}
}
