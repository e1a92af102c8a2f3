package com.adventnet.iam;

import java.util.Map;

/**
 * The preferences of a user.
 */
public class UserPreference extends VO
{
	private static final long serialVersionUID = 1L;

	public UserPreference(Map<String,Object> data)
	{
		super(data);
	}
}
