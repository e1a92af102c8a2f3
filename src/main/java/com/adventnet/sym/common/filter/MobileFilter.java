/*
 * Guards the mobile pages. A new session without a Token parameter is redirected to /m/home unless
 * it is on the device enrollment page. Static resources and /m pages that MobileUtil reports as
 * restricted get a 404, and the user's locale is resolved and kept in the session for some pages.
 * A logged-in session (AUTH_STATUS set) that opens the enrollment or self change-password page is
 * sent home after its login id is removed. The bare /m entry points go to /m/home or to the
 * authorization action, depending on whether ADMP_SESSION_LOGIN_ID is set. Every other request
 * continues down the chain, and exceptions are wrapped in a ServletException.
 */
package com.adventnet.sym.common.filter;

import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MobileFilter implements Filter 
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
          // getSession() creates the session when it is missing, so isNew is true on a client's
          // first request.
          HttpSession session = ((HttpServletRequest) servletRequest).getSession();
          String params = ((HttpServletRequest) servletRequest).getParameter("Token");
          String URI = ((HttpServletRequest) servletRequest).getRequestURI();
          // If there is a new session without a Token and the URI is not mDeviceEnrollment, redirect it to mHome.
          if ( (session.isNew()) && (params == null) && !(URI.contains("/m/mDeviceEnrollment")) )
          {
        	  HttpServletResponse httpservletResponse = (HttpServletResponse)servletResponse;
              ServletContext svtCon  = ((HttpServletRequest) servletRequest).getSession().getServletContext();
              String basePath = svtCon.getContextPath();
        	  // The target is built from the context path, so the redirect works wherever the
        	  // application is mounted.
        	  httpservletResponse.sendRedirect(basePath+"/m/home");
        	  return;
          }
         
          servletRequest.setCharacterEncoding(System.getProperty("file.encoding"));
          servletResponse.setCharacterEncoding(System.getProperty("file.encoding"));
          // Static-resource requests skip the locale and login handling below; they only face
          // MobileUtil's restriction check.
          if(URI.contains("styles") || URI.contains("cewolf") || URI.contains("js") || URI.contains("images"))
          {
             if(MobileUtil.isMobileSiteAccessRestricted(URI))
             {
                ((HttpServletResponse)servletResponse).sendError(404);
                return;
             }
             filterChain.doFilter(servletRequest,servletResponse);
             return;
          }
          Locale clientLocale=null;
          session = ((HttpServletRequest) servletRequest).getSession();
          clientLocale = (Locale) session.getAttribute("USER_LOCALE");
          // userId stays null for a session without a login; it drives the locale lookup and the
          // entry-point redirects further down.
          Long userId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
          if(clientLocale==null){
              // With no stored locale, one is derived from the user id and request. It is saved
              // only for the listed pages, so other pages derive it again on every request.
              clientLocale = ResourceBundleMgr.getInstance().getClientLocale(userId, (HttpServletRequest)servletRequest);
              if(URI.contains("/m/mReset") || URI.contains("/m/mUnlock") || URI.contains("/m/mPasswordSelfService") || URI.contains("/m/mSearch")) { // Keep the locale chosen on these pages for the rest of the session.
            	  session.setAttribute("USER_LOCALE",clientLocale);
              }
          }
          else{
              session.setAttribute("USER_LOCALE",clientLocale);
          }
           HttpServletResponse httpservletResponse = (HttpServletResponse)servletResponse;
          
         // Any URI containing /m that MobileUtil reports as restricted ends with a 404 before the
         // login checks run.
         if((URI.contains("/m")||URI.contains("/m/")) && (MobileUtil.isMobileSiteAccessRestricted(URI))){
        	 httpservletResponse.sendError(404);
        	 return;
         }
        	 else{
        		 if((session.getAttribute("AUTH_STATUS")!=null) && (URI.contains("/mEnrollment") || URI.contains("/mSelfChangePassword")) ){ // If the user has logged in and tries to access m/mEnrollment or m/mSelfChangePassword, go back to the home page
        		 httpservletResponse = (HttpServletResponse)servletResponse;
                 ServletContext svtCon  = ((HttpServletRequest) servletRequest).getSession().getServletContext();
                 String basePath = svtCon.getContextPath();
                 // Removing the login id means the next /m or /m/home request sees no user id and
                 // lands on /m/home rather than the authorization action.
                 session.removeAttribute("ADMP_SESSION_LOGIN_ID");
        		 httpservletResponse.sendRedirect(basePath+"/m/home");
        		 return;
        			 
        		 }
        	 
        	 // For example, /m or /m/ with no user redirects to /m/home, and /m/home with no user
        	 // falls through to the chain. Any of the three with a user id redirects to
        	 // mAuthorization.do?isMobile=true.
        	 if(URI.endsWith("/m/") || URI.endsWith("/m") || URI.endsWith("/m/home")){
                ServletContext svtCon  = ((HttpServletRequest) servletRequest).getSession().getServletContext();
                String basePath = svtCon.getContextPath(); 
                if(userId == null && !(URI.endsWith("/m/home"))){ // No logged-in user: redirect /m/ and /m to /m/home
                    httpservletResponse.sendRedirect(basePath+"/m/home");
                   return;
                }
                if(userId != null){ // Logged-in user: redirect /m/, /m and /m/home to the authorization action
                	httpservletResponse.sendRedirect(basePath+"/m/mAuthorization.do?isMobile=true");
                    return;
                 }
            }
            // Reached for every other mobile page and for /m/home without a logged-in user.
            filterChain.doFilter(servletRequest,servletResponse);
        	 }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new ServletException(e);
        }
    
    }
}
