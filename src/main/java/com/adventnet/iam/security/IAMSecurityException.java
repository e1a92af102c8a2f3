package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;

/**
 * Unchecked security error. Its code is the error code of the failure (e.g. INVALID_TICKET); the
 * errors list holds where it happened.
 */
public class IAMSecurityException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final String errorCode;
	private final List<ErrorInfo> errorsList = new ArrayList<ErrorInfo>();

	public IAMSecurityException(String errorCode)
	{
		super(errorCode);
		this.errorCode = errorCode;
	}

	public IAMSecurityException(String errorCode, String requestURI, String remoteAddr, String referer)
	{
		this(errorCode);
		errorsList.add(new ErrorInfo(requestURI, remoteAddr, referer));
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public List<ErrorInfo> getErrorsList()
	{
		return errorsList;
	}

	/**
	 * One failed request: its URI, client address and referer.
	 */
	public static class ErrorInfo
	{
		String requestURI;
		String remoteAddr;
		String referer;

		ErrorInfo(String requestURI, String remoteAddr, String referer)
		{
			this.requestURI = requestURI;
			this.remoteAddr = remoteAddr;
			this.referer = referer;
		}

		public void setRemoteAddr(String remoteAddr)
		{
			this.remoteAddr = remoteAddr;
		}
	}
}
