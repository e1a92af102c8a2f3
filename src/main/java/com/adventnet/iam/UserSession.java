package com.adventnet.iam;

import java.util.Map;

/**
 * A signed-in session of a user.
 */
public class UserSession extends VO
{
	private static final long serialVersionUID = 1L;

	public UserSession(Map<String,Object> data)
	{
		super(data);
	}
}
