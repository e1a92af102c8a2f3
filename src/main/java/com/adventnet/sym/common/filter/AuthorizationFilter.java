/*
 * Decides for each request whether its servlet path may continue down the chain, applying three
 * rules in order. First it checks FilterHandler's fixed allow list, then a separate check when
 * there is no user credential, then a request-aware check for logged-in users. A denied request is
 * dispatched instead of chained. A logged-in user who fails the check goes to /errorPage.do, and
 * any case variant of /adminlogin.cc goes to /adminLogin.cc. Other denials go to the page from the
 * "forward" init parameter. Only IOException and ServletException leave doFilter; any other
 * exception is printed and swallowed.
 */
package com.adventnet.sym.common.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.admin.FilterHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * AuthorizationFilter
 *
 * Purpose : To authorize users for accessing the pages/URL's
 */

public class AuthorizationFilter implements Filter
{
    private static Logger logger = Logger.getLogger(AuthorizationFilter.class.getName());
    private RequestDispatcher root = null;
    private FilterConfig config = null;

    private String forwardPage = null;

    public void destroy()
   {
        root = null;
    }

    public void init(FilterConfig filterConfig)
    {
        config = filterConfig;
        forwardPage = filterConfig.getInitParameter("forward");
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
    throws IOException, ServletException
    {
        logger.log(Level.FINE, "AuthorizationFilter :: doFilter");
            
        String urlPattern = "";
        String servletPath = "";
        // Per request, so that one denial does not change where later requests are sent.
        String forwardPage = this.forwardPage;
        // Local dispatcher that shadows the field. It stays null for an anonymous denial, so the
        // block below then picks the init-parameter page.
        RequestDispatcher root = null;

        try
        {
            HttpServletResponse httpServletResponse = (HttpServletResponse)servletResponse;
        	List<String> allowURLs = Arrays.asList(FilterHandler.getInstance().DEFAULT_ALLOW_URLS);
            logger.log(Level.FINE, "AuthorizationFilter :: DEFAULT_ALLOW_URLS :: "+allowURLs);
            urlPattern = ((HttpServletRequest) servletRequest).getContextPath() ;
            servletPath = ((HttpServletRequest) servletRequest).getServletPath() ;
            
            logger.log(Level.INFO, "AuthorizationFilter :: " + servletPath);

            boolean isAuthorizedURL = false;
            // The credential comes from AuthUtil rather than from the request; null here means no
            // authenticated user.
            Credential credential = AuthUtil.getUserCredential();        
            // The allow list is matched exactly against the servlet path, so case and every
            // character must agree. It is checked before the credential, so listed pages work with
            // or without a login.
            if(allowURLs.contains(servletPath))
            {
            	isAuthorizedURL = true;
            }
            else if(credential == null)
            {
              if (FilterHandler.getInstance().isAuthorizedURLBL(servletPath)) 
              {
                isAuthorizedURL = true;
              }
              else
              {
                isAuthorizedURL = false;
              }
            } else {
              if (FilterHandler.getInstance().isAuthorizedURL(servletPath, (HttpServletRequest) servletRequest)) {
                isAuthorizedURL = true;
              } else {
                logger.log(Level.INFO, "Not Authorized URL :: " + servletPath);
                forwardPage = "/errorPage.do";
                // servletPath is overwritten so that the adminlogin.cc test below cannot match,
                // which keeps the error-page dispatcher set on the next line.
                servletPath = "/errorPage.do";
                root = config.getServletContext().getRequestDispatcher(forwardPage);
              }
            }
            if(isAuthorizedURL)
            {
            	filterChain.doFilter(servletRequest, httpServletResponse);
            }
            else
            {
                logger.log(Level.FINE, "Not Authorized URL :: " + servletPath);
                // Matches any case variant, e.g. /AdminLogin.CC, that was not authorized, and
                // dispatches it to the exact-case /adminLogin.cc instead of the forward page.
                if (servletPath.equalsIgnoreCase("/adminlogin.cc")) { //This is to handle while hitting adminLogin.cc with case Insenstive
                	logger.log(Level.INFO, "Dispatch to adminLogin when adminLogin.cc is called with case-insenstive  ");
                	root = config.getServletContext().getRequestDispatcher("/adminLogin.cc");
                	
                } else if(root == null)
                {
                	// If not initialzed initialize..
                	root = config.getServletContext().getRequestDispatcher(forwardPage);	
                }
                // forward throws once the response is committed, so include is used then to append
                // the target's output.
                if(servletResponse.isCommitted())
                    root.include(servletRequest,servletResponse);
                else
                    root.forward(servletRequest,servletResponse);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Checked servlet and I/O exceptions are rethrown unchanged; every other exception
            // stops here after its stack trace is printed.
            if (e instanceof IOException) throw (IOException) e;
            if (e instanceof ServletException) throw (ServletException) e;
        }
    }
}
