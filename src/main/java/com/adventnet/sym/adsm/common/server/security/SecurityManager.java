package com.adventnet.sym.adsm.common.server.security;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web request guard: the HTTP methods the program serves and the security headers it sends
 * with every answer.
 */
public class SecurityManager
{
	private static SecurityManager manager = new SecurityManager();

	private static final List<String> ALLOWED_METHODS = Arrays.asList("GET", "POST", "HEAD");	// No I18N

	public static SecurityManager getInstance()
	{
		return manager;
	}

	private SecurityManager()
	{
	}

	/** Every method other than GET, POST and HEAD is refused. */
	public boolean isRestrictedMethod(HttpServletRequest request)
	{
		return !ALLOWED_METHODS.contains(request.getMethod().toUpperCase());
	}

	public void setHeader(HttpServletResponse response)
	{
		response.setHeader("X-Frame-Options", "SAMEORIGIN");	// No I18N
		response.setHeader("X-Content-Type-Options", "nosniff");	// No I18N
		response.setHeader("X-XSS-Protection", "1; mode=block");	// No I18N
	}
}
