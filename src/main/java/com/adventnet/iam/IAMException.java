package com.adventnet.iam;

/**
 * Error of an IAM call: a code (Z101, P100 or the one the server sends in
 * "IAMError:code:message") and its message or cause.
 */
public class IAMException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public IAMException(String errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public IAMException(String errorCode, Throwable cause)
	{
		super(cause);
		this.errorCode = errorCode;
	}

	/**
	 * @return the error code, which callers hand on as the description of the failure
	 */
	public String getErrorDescription()
	{
		return errorCode;
	}
}
