/*
 * Applies the JVM's file.encoding as the character encoding of every request and response. It
 * rejects methods that SecurityManager marks as restricted with status 405 and adds
 * SecurityManager's headers. Except for static-resource URIs, it lets ResourceBundleMgr set the
 * locale before passing the request on. Any exception, including one from later filters, is
 * wrapped in a ServletException.
 */
package com.adventnet.sym.common.filter;

import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.security.SecurityManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EncodingFilter implements Filter 
{
	private RequestDispatcher root = null;
	private FilterConfig config = null;

	private String forward = null;


	public void destroy() 
	{
		root = null;
	}

	public void init(FilterConfig filterConfig)
	{
		config = filterConfig;
		forward = filterConfig.getInitParameter("forward");
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
	{        
		try
		{
			// The request encoding has to be set before any parameter is read, so this step comes
			// first.
			servletRequest.setCharacterEncoding(System.getProperty("file.encoding"));	// No I18N
			servletResponse.setCharacterEncoding(System.getProperty("file.encoding"));	// No I18N
			HttpServletRequest req = (HttpServletRequest) servletRequest;
			HttpServletResponse resp = (HttpServletResponse) servletResponse;
			if (SecurityManager.getInstance().isRestrictedMethod(req))
			{
				// Returning without calling the chain ends the request with only the status set.
				resp.setStatus(405);
				return;
			}
			SecurityManager.getInstance().setHeader(resp);
			String context = req.getRequestURI();
			// These are substring tests, so any URI containing /styles, /cewolf, /js or /images
			// skips locale handling.
			if(!(context.contains("/styles") || context.contains("/cewolf") || context.contains("/js") || context.contains("/images")))
			{
				ResourceBundleMgr.getInstance().setLocale(req, resp);
			}
			filterChain.doFilter(req, servletResponse);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new ServletException(e);
		}
	}
}
