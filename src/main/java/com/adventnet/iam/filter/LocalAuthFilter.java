/*
 * Handles a login request by reading j_username and j_password and, when both pass isValid, asking
 * the IAM auth API for a ticket tied to the caller's address. With a ticket, it redirects to the
 * posted serviceurl with the ticket appended, or to the context root if isLocalURL rejects that
 * target. Otherwise it redirects to loginPage, carrying the current URI and query as serviceurl
 * and, after a failed attempt, a cause message. handleLogin always returns null because a redirect
 * has already been sent.
 */
package com.adventnet.iam.filter;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Ticket;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LocalAuthFilter extends IAMFilter{
	public static final Logger logger = Logger.getLogger(LocalAuthFilter.class.getName());
	
	@Override
	public Ticket handleLogin(HttpServletRequest request,HttpServletResponse response)throws ServletException,IOException{    
		String username = null; 
		String password = null; 
    String uri = request.getRequestURI();
	String queryString = request.getQueryString();
	String cause = null;
	username = request.getParameter("j_username");
	password = request.getParameter("j_password");
	if(isValid(username) && isValid(password))
	{			
	    String ticket=null;
	    try
	    {
	       ticket =  IAMProxy.getInstance().getAuthAPI().authenticate(username,password,request.getRemoteAddr());
	    }
	    catch(IAMException e)
	    {				
		// An authentication error is only logged; ticket stays null, so the flow falls through to
		// the mismatch cause below.
		logger.log(Level.WARNING,null,e);
	    }

	    if(isValid(ticket))
	    {
		String surl = request.getParameter("serviceurl");
		// A missing or non-local serviceurl is replaced by the context root, so the ticket is only
		// appended to a same-host target.
		if(!isLocalURL(surl, request))
		{
			surl = request.getContextPath() + "/";
		}
		// Example: "/app/home" becomes "/app/home?ticket=T", while "/app/x?a=1" becomes
		// "/app/x?a=1&ticket=T".
		surl += (surl.indexOf('?')==-1) ? "?ticket=" : "&ticket=";
		surl += ticket;
		response.sendRedirect(surl);
		return null;
	    }
	    cause = "Username and Password do not match";
	}
	String url = loginPage;
	String serviceurl = "";
	if(isValid(uri) && !uri.equals("/"))
	{
		serviceurl = uri;
	}
	if(isValid(queryString))
	{
		// If uri was "/" or not valid, serviceurl ends up as just "?" plus the processed query.
		serviceurl += ("?" + IAMUtil.removeTicket(queryString));
	}
	if(isValid(serviceurl))
	{
		url += "?serviceurl="+encode(serviceurl);
	}
	// The cause is added with "&" when url already has a query part from serviceurl, and with "?"
	// otherwise.
	url = (cause != null) ? ((url.indexOf('?') != -1) ? url+"&cause="+encode(cause) : url+"?cause="+encode(cause)) : url;
	response.sendRedirect(url);
	return null;
}	

	/**
	 * Accepts only a single-slash path or an absolute http/https URL whose host equals the server
	 * name, ignoring case; "/" and "/a" pass, "//h/a" fails, and any control character, DEL or
	 * backslash fails.
	 */
	private static boolean isLocalURL(String url, HttpServletRequest request)
	{
		if(url == null || url.length() == 0)
		{
			return false;
		}
		for(int i = 0; i < url.length(); i++)
		{
			char c = url.charAt(i);
			if(c < 0x20 || c == 0x7f || c == '\\')
			{
				return false;
			}
		}
		if(url.charAt(0) == '/')
		{
			return url.length() == 1 || url.charAt(1) != '/';
		}
		try
		{
			URI u = new URI(url);
			String scheme = u.getScheme();
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& u.getHost() != null && u.getHost().equalsIgnoreCase(request.getServerName());
		}
		catch(URISyntaxException e)
		{
			return false;
		}
	}

}
