/*
 * Stores the current HttpServletRequest through IAMUtil for as long as the rest of the filter
 * chain runs, then clears it. Requests whose URI wholly matches the exclude pattern, static images
 * and CSS by default, pass through without being stored.
 */
package com.adventnet.iam.filter;

import com.adventnet.iam.IAMUtil;

import java.io.IOException;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class RequestThreadLocalFilter implements Filter{
	Logger logger=Logger.getLogger(RequestThreadLocalFilter.class.getName());
    
    java.util.regex.Pattern excludePattern=java.util.regex.Pattern.compile(".*\\.css|.*\\.ico|.*\\.gif|.*\\.jpg|.*\\.png");
	public void init(FilterConfig fc) throws ServletException {
        try{
            String exclude = fc.getInitParameter("exclude");
            excludePattern=(exclude!=null)?Pattern.compile(exclude):excludePattern;
        } catch(Exception e){
            // An invalid exclude regex aborts filter initialization.
            throw new ServletException("Exception initializing RequestThreadLocalFilter", e);
        }
    }
	
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws ServletException, IOException
	{
		HttpServletRequest request=(HttpServletRequest) req;
		String uri=request.getRequestURI();
        //Pass the request to chain and return response if request is a static resource
        if(excludePattern.matcher(uri).matches()){
            fc.doFilter(req, res);
            return;
        }
        
        IAMUtil.setCurrentRequest(request);
		try
		{
			fc.doFilter(req,res);
		}
		finally
		{
			// Runs in finally so the stored request is reset even when the chain throws.
			IAMUtil.setCurrentRequest(null);
		}
	}

    public void destroy() {
        
    }

}
