package com.adventnet.iam;

import java.util.Map;

/**
 * One entry of a user's login history.
 */
public class LoginRecord extends VO
{
	private static final long serialVersionUID = 1L;

	public LoginRecord(Map<String,Object> data)
	{
		super(data);
	}
}
