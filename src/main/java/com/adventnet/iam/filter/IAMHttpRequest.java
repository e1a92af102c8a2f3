/*
 * Wraps a request so the container's identity methods answer from ticket properties. The
 * constructor picks the principal name, falling back from LOGIN_NAME to login_name to ZUID, unless
 * iszuid selects ZUID directly. It splits the ROLES property (or roles) on semicolons into the
 * role list.
 */
package com.adventnet.iam.filter;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class IAMHttpRequest extends HttpServletRequestWrapper
{
	Principal principal = null;
	Properties properties;
	List<String> roles = new ArrayList<String>();
	String prefix;
	String _roles = "";
	int prefixLen;
	public IAMHttpRequest(HttpServletRequest request, Properties t)
	{
		this(request, t, "", false);
	}
	
	public IAMHttpRequest(HttpServletRequest request, Properties t, String prefix)
	{
		this(request, t, prefix, false);
	}
	
	public IAMHttpRequest(HttpServletRequest request, Properties t, String prefix, boolean iszuid)
	{
		super(request);
		String loginName = t.getProperty("LOGIN_NAME");
		loginName = loginName == null ? t.getProperty("login_name") : loginName;
		loginName = loginName == null ? t.getProperty("ZUID") : loginName;

		_roles = t.getProperty("ROLES");
		_roles = _roles == null ? t.getProperty("roles") : _roles;
		
		this.prefix = prefix;
		prefixLen = prefix != null ? prefix.length() : 0;
		properties = t;
		principal = new SimplePrincipal(iszuid ? t.getProperty("ZUID") : loginName);
		if(_roles != null) {
			// For example, "admin;user" gives the roles "admin" and "user".
			String[] _rs = _roles.split(";");
			for(String role : _rs) {
				roles.add(role);
			}
		}
	}

	@Override
	public Principal getUserPrincipal()
	{
		// The constructor always creates a principal, though its name is null when none of the
		// looked-up properties is present.
		return principal != null ? principal : super.getUserPrincipal();
	}

	@Override
	public String getRemoteUser()
	{
		return principal != null ? principal.getName() : super.getRemoteUser();
	}

	@Override
	public boolean isUserInRole(String role)
	{
		// Roles from the ticket are checked first; any other role falls back to the wrapped
		// request.
		return roles.contains(role) ? true : super.isUserInRole(role);
	}
	
	@Override
	public String getParameter(String name) 
	{
		return super.getParameter(name);
	}
	
	public static class SimplePrincipal implements Principal
	{
		String name = "";
		public SimplePrincipal(String name)
		{
			this.name = name;
		}
		public String getName()
		{
			return name;
		}
	}
}
