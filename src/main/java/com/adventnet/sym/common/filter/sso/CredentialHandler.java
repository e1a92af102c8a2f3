/*
 * Servlet filter that runs after NTLM sign-on, when the incoming request has already been wrapped
 * as a Jespa HttpSecurityServletRequest. It copies the authenticated user and domain into session
 * attributes, including SSP_SSO_AUTH, which NTLMAuthFilter reads to decide whether to renegotiate.
 * It then sends a new wrapper down the chain whose role checks go to the container's request. Any
 * other request passes through unchanged.
 */
package com.adventnet.sym.common.filter.sso;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.sym.adsm.common.server.admin.FilterHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import jespa.http.HttpSecurityServletRequest;
import jespa.security.SecurityPrincipal;

public class CredentialHandler implements Filter
{
	 private static Logger logger = Logger.getLogger(CredentialHandler.class.getName());

	 /**
	  * The Default Constructor for the CredentialHandler
	  */
	 public CredentialHandler(){}
	 /**
	  * Does nothing
	  * @param filterConfig
	  */
	 public void init(FilterConfig filterConfig) {}
	/**
	 * Wraps SecurityServletRequest
	 */
	 public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException
	 {
		try
		{
			// Only requests wrapped by an HttpSecurityService carry a SecurityPrincipal; plain
			// requests skip all session updates and wrapping.
			if(request instanceof HttpSecurityServletRequest)
			{
				HttpSecurityServletRequest jespaReq=(HttpSecurityServletRequest)request;
				SecurityPrincipal jespaPrincipal = (SecurityPrincipal)((HttpSecurityServletRequest)jespaReq).getUserPrincipal();
				String username = jespaPrincipal.getUsername();
				String domain = jespaPrincipal.getDomain();
				HttpServletRequest hreq = (HttpServletRequest) request;
				// Session attributes are written only when both parts of the identity are known;
				// the request is re-wrapped either way.
				if (username != null && domain != null)
				{
				    logger.log(Level.FINE,"Successfully authenticated user : "+username+"	| domain : "+domain);
					hreq.getSession().setAttribute("NTLM_DOMAIN", domain);
					hreq.getSession().setAttribute("NTLM_USER", username);
					hreq.getSession().setAttribute("NTLM", "success");
					hreq.getSession().setAttribute("SSP_SSO_AUTH", "true");
				}
				
				// The Jespa request is also a servlet wrapper, so getRequest yields the container
				// request beneath it, kept for role checks.
				HttpServletRequestWrapper jRequestWrapper = (HttpServletRequestWrapper)request;
				HttpServletRequest origRequest = (HttpServletRequest)jRequestWrapper.getRequest();
			    CredRequestWrapper hreqWrapper=new CredRequestWrapper(jespaReq,origRequest);
				chain.doFilter(hreqWrapper, response);
				
			}
			else
			{
				chain.doFilter(request, response);
			}
		}
		catch(IAMSecurityException ex)
		{
	        throw ex;
	    }
		catch(Exception e)
		{
			e.printStackTrace();
			throw new ServletException(e);
		}
	 }
	
	/**
	 * Does nothing
	 */
	public void destroy() {}
	/**
	 * Class extending HttpSecurityServletRequest
	 */
	class CredRequestWrapper extends HttpSecurityServletRequest
	{
		/**
		 * Container request captured at construction; isUserInRole depends on it being non-null.
		 */
		HttpServletRequest origRequest=null;
		 /**
		  * Constructor specifying the HttpSecurityRequest and servletRequest
		  * @param request
		  * @param origRequest
		  */
		 public CredRequestWrapper(HttpSecurityServletRequest request,HttpServletRequest origRequest)
		 {
			// The new wrapper reuses the principal's security provider and takes the per-domain
			// service cached in FilterHandler, keyed by the principal's domain.
			super(request,FilterHandler.getInstance().getNTLMService(((SecurityPrincipal) request.getUserPrincipal()).getDomain()),request.getSecurityProvider());
			this.origRequest=origRequest;
		 }
		/* (non-Javadoc)
		 * @see jespa.http.HttpSecurityServletRequest#isUserInRole(java.lang.String)
		 */
		public boolean isUserInRole(String role)
		{
			// Role membership comes from the container's request rather than from the Jespa
			// wrapper.
			if (origRequest.isUserInRole(role))
				return true;
			else
				return false;
		}
	}
}
