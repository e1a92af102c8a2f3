/*
 * Redirects browsers whose User-Agent contains any configured substring to a fixed mobile site
 * URL, and passes every other request down the chain. Requests whose URI wholly matches the
 * exclude pattern skip the check. init can replace the agent list, the target URL and the exclude
 * pattern from init parameters, and each missing parameter keeps its default.
 */
package com.adventnet.iam.filter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MobileRedirectFilter implements Filter
{
  Logger logger= Logger.getLogger(IAMFilter.class.getName());
  /**
   * Replaced as a whole by the comma-split init value without trimming, so "iPhone, Nokia"
   * searches for " Nokia" with its leading space.
   */
  String[] mobileUserAgents={"Blackberry","Blazer","Handspring","iPhone","iPod","Kyocera","LG","Motorola","Nokia","Palm","PlayStation Portable","Samsung","Smartphone","SonyEricsson","Symbian","WAP","Windows CE"};
  String mobileURL="http://mobile.example";
  /**
   * matches() needs the whole request URI to match, so "/img/a.png" is excluded but "/img/a.png/x"
   * is not.
   */
  java.util.regex.Pattern excludePattern=java.util.regex.Pattern.compile(".*\\.css|.*\\.ico|.*\\.gif|.*\\.jpg|.*\\.png");

  public void init(FilterConfig fc) throws ServletException {
    try
    {
        String mobileagent = fc.getInitParameter("mobile.useragent.pattern");
        
        mobileUserAgents = (mobileagent != null) ? mobileagent.split(",") : mobileUserAgents;
        String mobileurl = fc.getInitParameter("mobile.site.url");
        mobileURL = (mobileurl != null) ? mobileurl : mobileURL;
        String exclude = fc.getInitParameter("exclude");
        excludePattern=(exclude!=null)?Pattern.compile(exclude):excludePattern;
    }
    catch(Exception e)
    {
        logger.log(Level.WARNING,null,e);
        // Any failure here, such as an invalid exclude regex, stops the filter from initializing.
        throw new ServletException("Exception while initializing Mobile UserAgent Filter",e);
    }
  }

  public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws ServletException, IOException
  {
    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) res;
    String uri = request.getRequestURI();

    //Pass the request to chain and return response if request is a static resource
    if(excludePattern.matcher(uri).matches()){
        fc.doFilter(req, res);
        return;
    }
    
    // if the request is from the mobile user
    if(isMobile(request))
    {
      // The chain is not called, so a mobile request never reaches later filters or the servlet.
      response.sendRedirect(mobileURL);
      return;
    }
    fc.doFilter(req,res);
  }  

  public boolean isMobile(HttpServletRequest request)
  {
    String userAgent=request.getHeader("User-Agent");
    if(userAgent==null)
    {
      return false;
    }
    for(String agent:mobileUserAgents)
    {
      // This is a case-sensitive substring test, so an agent string such as "... iPhone OS ..."
      // matches "iPhone".
      if(userAgent.indexOf(agent)>=0)
      {
          return true; 
      }   
    }
    return false;
  }

    public void destroy() {
        
    }
  

}
