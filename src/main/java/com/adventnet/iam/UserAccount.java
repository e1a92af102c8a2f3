package com.adventnet.iam;

import java.util.Map;

/**
 * An account of a user in a service.
 */
public class UserAccount extends VO
{
	private static final long serialVersionUID = 1L;

	public UserAccount(Map<String,Object> data)
	{
		super(data);
	}
}
