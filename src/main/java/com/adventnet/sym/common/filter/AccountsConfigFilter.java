/*
 * Lets a request through only when its URI contains "/Reset" or "/UnLock", it carries a Token
 * parameter, or the session already holds a LoginBean form. Every other request is dispatched to
 * /AccountSession.do instead of going down the chain. The dispatch uses include when the response
 * is already committed, because forward is not allowed then, and forward otherwise. Any exception,
 * including one thrown further down the chain, is printed and rethrown wrapped in a
 * ServletException.
 */
package com.adventnet.sym.common.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;

public class AccountsConfigFilter implements Filter 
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
        String urlPattern = "";
        String servletPath = "";
        String forwardPage = "/AccountSession.do";
        String URI = "";
        try
        {
            urlPattern = ((HttpServletRequest) servletRequest).getContextPath() ;
            servletPath = ((HttpServletRequest) servletRequest).getServletPath() ;
            URI = ((HttpServletRequest) servletRequest).getRequestURI();
            // getSession() creates a session when none exists, so a first request gets an empty
            // session and a null LoginBean.
            HttpSession newNavSession = ((HttpServletRequest) servletRequest).getSession();
            DynaValidatorForm bean = (DynaValidatorForm)newNavSession.getAttribute("LoginBean");
            // These are substring tests on the full request URI, so any path containing "/Reset"
            // or "/UnLock" anywhere passes, whatever its context or suffix.
            if (URI.contains("/Reset") || URI.contains("/UnLock")|| bean != null|| servletRequest.getParameter("Token")!=null){
            filterChain.doFilter(servletRequest,servletResponse);
            return;
          }
            else{
            System.out.println("bean null due to session invalidate...");
            // The dispatcher comes from the servlet context, so forwardPage is resolved from the
            // web application root.
            root = config.getServletContext().getRequestDispatcher(forwardPage);
            if(servletResponse.isCommitted())
              {
                root.include(servletRequest,servletResponse);            
              }
            else
              {
                root.forward(servletRequest,servletResponse);
              }
            }
         }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new ServletException(e);
        }
    
    }
}
