/*
 * Servlet filter that attaches single sign-on identity to incoming requests. doFilter applies
 * exclusion and IP gates, lazily loads the service through loadConfiguration, and answers control
 * messages. It then resolves a ticket from the IAM cookie or a "ticket" parameter, loads it via
 * TicketManager, and wraps the request in IAMHttpRequest through updateCredentials. The current
 * ticket, user, org and org policy are set on IAMUtil before the chain runs and reset by
 * cleanupCredentials afterwards. handleLogin, the Properties overloads of updateCredentials and
 * cleanupCredentials, and addUser, deleteUser and modifyUser act as hooks for subclasses.
 */
package com.adventnet.iam.filter;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMHandler;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.IPUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.Service;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.security.IAMSecurityException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IAMFilter implements Filter 
{
    Logger logger = Logger.getLogger(IAMFilter.class.getName());

    /**
     * IAM Properties
     */
    public String serviceName = null;
    public String loginPage = null;
    public String logoutPage = null;
    public String exclude = null;
    public String internalURLPattern = null;
    public String adminURLPattern = null;
    public String scopedURLPattern = null;
    public String strictURLPattern = null;
    /**
     * When true, IAMHttpRequest uses the ZUID property as the principal name instead of the login
     * name.
     */
    public boolean iszuid = false;
    /**
     * Defaults to true; together with an https request from an MSIE user agent it suppresses the
     * no-cache headers in doFilter.
     */
    public boolean disableIECache = true;
    
    /**
     * Optional hook loaded by class name in init. When set, it receives user and org data for
     * newly loaded tickets and for userdb control messages, in place of addUser, deleteUser and
     * modifyUser.
     */
    public IAMHandler handler = null;
    
    /**
     * Stays null until loadConfiguration finds the service. While it is null, doFilter retries the
     * lookup on every request and passes requests through without ticket checks.
     */
    public Service service = null;
    
    public void init(FilterConfig fc) throws ServletException
    {
        try
        {
            // An init parameter takes precedence and is also published as a system property;
            // otherwise the name is read from that system property.
            serviceName = fc.getInitParameter("service.name");
            if(serviceName != null)
            {
                System.setProperty("service.name", serviceName);
            }
            else 
            {
            	serviceName = System.getProperty("service.name");
            }
            
            String internalIAMServer = fc.getInitParameter("com.adventnet.iam.internal.server");
            if(internalIAMServer != null)
            {
                System.setProperty("com.adventnet.iam.internal.server", internalIAMServer);
            }
            exclude = fc.getInitParameter("exclude");
            loginPage = fc.getInitParameter("login.page");
            logoutPage = fc.getInitParameter("logout.page");
            // Boolean.valueOf treats a missing parameter as false.
            iszuid = Boolean.valueOf(fc.getInitParameter("is.zuid"));
            
            //Fix for IE-Cache for https. Search for IE issue https.
            String disableCache = fc.getInitParameter("disable.ie.nocache");
            if(disableCache != null)
            {
                // Only an explicit parameter changes the default of true.
                disableIECache = Boolean.valueOf(disableCache);
            }
                    
            String handlerClassName = fc.getInitParameter("com.adventnet.iam.handler");
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // The handler class needs an accessible no-argument constructor. A failed load,
            // instantiation or cast ends in the ServletException below, so the filter does not
            // start.
            handler = (handlerClassName != null) ? (IAMHandler)cl.loadClass(handlerClassName).newInstance() : null;
            
            adminURLPattern = fc.getInitParameter("admin.url.pattern");
            internalURLPattern = fc.getInitParameter("internal.url.pattern");
            scopedURLPattern = fc.getInitParameter("scoped.url.pattern");
            strictURLPattern = fc.getInitParameter("strict.url.pattern");
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING, null, e);
            throw new ServletException("Exception while initializing IAM Agent",e);
        }
    }
    
    /**
     * Order matters here. The IP gates run before any configuration or ticket work, and control
     * messages are handled before the scope check, so they also work on URLs outside
     * scopedURLPattern.
     */
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws ServletException, IOException
    {
        HttpServletRequest request = (HttpServletRequest)req;
        HttpServletResponse response = (HttpServletResponse)res;
        String uri = request.getRequestURI();
        String queryString = request.getQueryString(); 

		// clear any credentials left on this thread
        IAMUtil.cleanupThreadCredentials();

        logger.log(Level.FINE, "The request URI is {0}", uri);
        logger.log(Level.FINE, "The request QS  is {0}", queryString);
        // Skip excluded URIs
        if(IAMUtil.isMatches(exclude,uri))
        {
            fc.doFilter(req, res);
            return;
        }
        
        // Restrict IAMServer for internalURLPattern
        String ipAddress = request.getRemoteAddr();
        // Internal URLs accept only private-range client addresses; any other address gets 401 and
        // never reaches the chain.
        if(IAMUtil.isMatches(internalURLPattern, uri) && !IPUtil.isPrivateIP(ipAddress))
        {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Permission Denied");
            logger.log(Level.WARNING, "IP Not Allowed : {0} for accessing ",ipAddress);
            return;            
        }
        
        // Restrict Disallowed IP addresses
        if(IAMUtil.isMatches(adminURLPattern, uri) && !IAMUtil.isTrustedIP(ipAddress))
        {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Permission Denied");
            logger.log(Level.WARNING, "IP Not Allowed : {0} for accessing ",ipAddress);
            return;            
        }

        // Runs on the first request and again on later ones as long as no service has been found.
        if(service == null)
        {
            loadConfiguration();
        }
        
        String userAgent = request.getHeader("User-Agent");
        //Below block is there to fix IE issues w.r.to NOCACHE
        if(!disableIECache || !"https".equals(request.getScheme()) || userAgent == null || userAgent.indexOf("MSIE") == -1)
        {
            response.setHeader("Pragma", "no-cache"); 
            response.setHeader("Cache-Control", "no-cache"); 
            // An Expires date of 1 ms after the epoch marks the response as already expired.
            response.setDateHeader("Expires", 1);
        }

        logger.log(Level.FINE, "The incoming URI is {0} and the params {1}", new Object[]{uri,queryString});
        if(service == null)
        {
            logger.log(Level.WARNING, "Service : {0} is not configured in IAM Agent", serviceName);
            fc.doFilter(request, response);
            return;
        }
        
        // These special URIs match by substring anywhere in the path and redirect before any
        // ticket check.
        if(uri.indexOf("IAMMyAccount") >= 0)
        {
            response.sendRedirect(IAMProxy.getIAMServerURL());
            return;
        }
        
        if(uri.indexOf("IAMCompleteLogout") >= 0)
        {
            String lurl = IAMUtil.getLogoutURL() + "?servicename="+serviceName;
            if(request.getParameter("serviceurl") != null)
            {
                // The service URL is URL-encoded so that its own query string stays inside the
                // serviceurl parameter.
                lurl += "&serviceurl="+encode(request.getParameter("serviceurl"));
            }
            response.sendRedirect(lurl);
            return;
        }
        //Execute Job specific to IAMServlet
        logger.log(Level.FINE, "Check whether the request carries control message.");
        String control = request.getParameter("iamcontrol");
        // Control messages end the request here; no chain call and no ticket handling follow.
        if("true".equals(control))
        {
            processControlMessage(request, response);
            return;
        }
        if(!isScoped(uri))
        {
            logger.log(Level.FINE, "URL is not scoped for IAM. Thus forwarding to next filter: {0}", uri);
            fc.doFilter(request, response);
            return;
        }
                
        String ticket = request.getParameter("ticket");
        String cookie_ticket = IAMUtil.GET_IAM_COOKIE(request);
        // The cookie ticket wins over the URL parameter. A URL ticket is kept only if
        // TicketManager accepts it, and it is then copied into the cookie so later requests carry
        // it; otherwise it is deleted and dropped.
        if(isValid(cookie_ticket))
        {
            ticket = cookie_ticket;
        }
        else if(isValid(ticket) && TicketManager.isValidTicket(ticket))
        {
            IAMUtil.setCookie(request,response,ticket);
        }
        else //Invalid ticket from URL
        {
            TicketManager.deleteTicket(ticket);
            ticket = null;
        }
        
        Ticket t = null;
        if(isValid(ticket))
        {
            // A ticket returned here is used as is; loadTicket and the handler calls below only
            // run when getTicket returns null.
            t = TicketManager.getTicket(ticket, serviceName, request.getRemoteAddr());

        	if(t == null) { // ticket is not cached, load it

        	    try
        	    {
            	    t = TicketManager.loadTicket(ticket, serviceName, request );
        	    }catch(IAMSecurityException e){
            		// These three error codes are treated as having no ticket, leaving t null so
            		// the login path below runs. Any other code is rethrown after recording the
            		// client address on the first error entry.
            		if(!(e.getErrorCode().equals("INVALID_TICKET") || e.getErrorCode().equals("PASSWORD_EXPIRED") || e.getErrorCode().equals("USERNAME_NOT_SET"))){
            		    ((IAMSecurityException.ErrorInfo)e.getErrorsList().get(0)).setRemoteAddr(ipAddress);
            		    throw e;
            		}
            	}
        	    if(t != null){

        	    	// Handler failures are logged and ignored, so the request still proceeds with
        	    	// the loaded ticket.
        	    	if(handler !=null){
        	    		Org org = TicketManager.getOrg(ticket);
        	    		try{
    	                		handler.handleUser(t,request,response);
    	                		if(org != null)
    	                		{
    	                        	handler.handleOrg(org, request, response);
        	                	}
        	    		} 
        	    		catch(IAMException e)
        	    		{
        	    			logger.log(Level.WARNING, "", e);
        	    		}
        	    	}
        	    }
        	}
        }
        
        
        //If the Ticket is invalid or the ticket is not present in the filter then 
        //1. Remove the cookie
        //2. Forward the user to the login page
        if(!isValid(ticket) || t == null)
        {
            if(isValid(cookie_ticket))
            {
                //Remove the stale cookie
                removeCookie(request,response);
            }
            if (isStrictURL(request)) {
                if (!loginPage.equals(uri)) {
                    if (!loginPage.equals(uri))
                    {
                            t = handleLogin(request,response);
                            // A null result means handleLogin has already written the response,
                            // such as a redirect or a 401 challenge, so the chain must not run.
                            if(t == null) 
                            {
                                logger.log(Level.FINE, "Login in-progress ");
                                return ;
                            }
                    }
                }
            }
        }
        if(t != null)
        {
            logger.log(Level.FINE, "The ticket is : {0}", t);
            try
            {
                request = updateCredentials(request,response,t);
                // updateCredentials may return null to stop the request after writing its own
                // response.
                if(request == null)
                {
                    logger.log(Level.FINE, "Null Request returned");
                    return;
                }
                if(uri.equals(logoutPage))
                {
                    logger.log(Level.FINE, "Logging out. Cookie is being rmeoved : {0}", uri);
                    // On the logout page the ticket is deleted only when removeCookie reports that
                    // it chose a cookie to expire.
                    if(removeCookie(request,response))
                        TicketManager.deleteTicket(ticket);
                }            
                fc.doFilter(request, response);
            }
            finally
            {
                // Runs in finally so that the current ticket, user, org and policy are reset even
                // when the chain throws.
                request = cleanupCredentials(request,t);
            }
            return;
        }
        fc.doFilter(request, response);
        cleanupCredentials(request,(Ticket)null);
    }

    public void destroy() 
    {}
    
    /**
     * Handles requests carrying iamcontrol=true. Monitor, clear-cookie/logout and build-number
     * requests are answered before the source-address check, so any client reaches them; every
     * later branch requires a private address or 127.0.0.1. The userdb operations write a
     * Properties body with RESULT set to true or false and, on failure, a CAUSE.
     */
    public void processControlMessage(HttpServletRequest request, HttpServletResponse response) throws IOException 
    {
        if("true".equals(request.getParameter("monitor")))
        {
            response.getWriter().println("iamtrue");
            return;
        }
        else if("true".equals(request.getParameter("clearcookie")) || "true".equals(request.getParameter("logout")))
        {
            removeCookie(request,response);
            try
            {
                // getSession() creates a session if none exists; any failure to invalidate it is
                // ignored.
                request.getSession().invalidate();
            }
            catch(Exception e)
            {}
            return;
        }
        else if ("true".equals(request.getParameter("buildnumber")))
        {
            // Returns with an empty body.
            return;
        }
        // Validate the request from the IP
        String remoteAttr = request.getRemoteAddr();
        logger.log(Level.FINE, "Verifying the control request {0} comes from authentic IPs", remoteAttr);
        if(!IPUtil.isPrivateIP(remoteAttr) && !"127.0.0.1".equals(remoteAttr))
        {
            logger.log(Level.WARNING, "Hacking ip {0} request URL {1} and request queryString {2}", new Object[]{request.getRemoteAddr(), request.getRequestURI(), request.getQueryString()});
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Permission Denied");
            return;
        }
        if("true".equals(request.getParameter("iamagentversion")))
        {
            // Build details are written in Properties text format.
            IAMUtil.getIAMAgentBuildDetails().store(response.getOutputStream(), "");
            return;
        }
        String userdb = request.getParameter("userdb");        
        // Reloads the service and API key even when service is already set, unlike the lazy load
        // in doFilter.
        if("true".equals(request.getParameter("downloadconf")))
        {
            logger.log(Level.FINE, " Download configuration called");
            //Download Configuration
            loadConfiguration();
        }
        else if("DELETE".equals(userdb))
        {
            String username = request.getParameter("LOGIN_NAME");
            // LOGIN_ID is the fallback when LOGIN_NAME is absent; ADD and UPDATE use the same
            // fallback.
            username =  (username == null) ? request.getParameter("LOGIN_ID") : username;
            // Only the handler path uses the ZUID; without a handler the delete goes by login
            // name.
            long zuid = IAMUtil.getLong(request.getParameter("ZUID"));

            Properties props = new Properties();
            boolean result = false;
            try 
            {
            	if(handler!=null)
                {
                	
                	try
                	{
                		handler.deleteUser(zuid,request,response);
                		result = true;
                	}
                	catch(IAMException e)
                	{
                		logger.log(Level.WARNING, null, e);
                		props.setProperty("CAUSE", ""+e.getMessage());
                	}
                }
                else
                {
                	result  =  deleteUser(username, null);
                }
            }
            catch(Exception e)
            {
                // Any other exception leaves RESULT false and records its message as CAUSE.
                props.setProperty("CAUSE", ""+e.getMessage());
            }
            props.setProperty("RESULT", ""+result);
            props.store(response.getOutputStream(), "");
        }
        else if("ADD".equals(userdb))
        {
            
            Properties props = new Properties();
            boolean result = false;
            String username = request.getParameter("LOGIN_NAME");
            username =  (username == null) ? request.getParameter("LOGIN_ID") : username;
            String emailid = request.getParameter("EMAIL_ID");
            // "email" is the fallback parameter when EMAIL_ID is absent.
            emailid =  (emailid == null) ? request.getParameter("email") : emailid;
            String firstName = request.getParameter("FIRST_NAME");
            if(handler!=null)
            {
            	Org org = null;
            	try
            	{
            		User user = getUser(username);
            		// A ZOID of -1 is treated as no organization, so no org is fetched.
            		if(user != null && user.getZOID() != -1)
            		{
            			org = getOrg(user.getZOID());
            		}
            		if(user != null)
            		{
            			if(handler != null)
            			{
            				handler.handleUser(user, request, response);
            				if(org != null)
            				{
            					handler.handleOrg(org, request, response);
            				}
            			}
            		}
            		// RESULT is true even when getUser returns null and no handler call is made;
            		// only an IAMException makes it false.
            		result = true;
            	}
            	catch(IAMException e)
            	{
            		logger.log(Level.WARNING, null, e);
            		props.setProperty("CAUSE", ""+e.getMessage());
            	}
         
            }
            else
            {
            	result = addUser(username, emailid, firstName, null);
            }
            props.setProperty("RESULT", ""+result);
            props.store(response.getOutputStream(), "");
        }
        else if("UPDATE".equals(userdb))
        {
            String username = request.getParameter("LOGIN_NAME");
            username =  (username == null) ? request.getParameter("LOGIN_ID") : username;
            // Without a login name the request ends with a log entry and an empty body, not a
            // RESULT.
            if(username == null)
            {
                logger.log(Level.WARNING,"UPDATE: not supported for this version of IAM Server. LOGIN_NAME : {0} EMAIL_ID : {1} ",new Object[]{request.getParameter("LOGIN_ID"), request.getParameter("email")});
                return;
            }
            
            Properties props = new Properties();
            boolean result = false;
            if(handler!=null)
            {
            	try
            	{
            		User user = getUser(username);
            		handler.handleUser(user, request, response);
            		result = true;
            	}
            	catch(IAMException e)
            	{
            		logger.log(Level.WARNING, null, e);
            		props.setProperty("CAUSE", ""+e.getMessage());
            	}
            }
            else
            {
            	// Without a handler, the rename and profile fields go to modifyUser.
            	String newusername = request.getParameter("NEW_LOGIN_NAME");
            	String emailid = request.getParameter("EMAIL_ID");
            	String firstName = request.getParameter("FIRST_NAME");

            	result = modifyUser(username, newusername, emailid, firstName, null);
            }
            props.setProperty("RESULT", ""+result);
            props.store(response.getOutputStream(), "");
        }
    }
    
    /**
     * Publishes the ticket's user, org and org policy on IAMUtil, then wraps the request so that
     * getRemoteUser and isUserInRole reflect the ticket. The wrapped request is passed to the
     * Properties overload, whose result doFilter uses for the chain. A Ticket is itself a User, so
     * it serves as the current user.
     */
    public HttpServletRequest updateCredentials(HttpServletRequest request,HttpServletResponse response,Ticket t)
    {	
        User user = t;
        Org org = TicketManager.getOrg(t.getTicket());
        OrgPolicy orgPolicy = TicketManager.getOrgPolicy(t.getTicket());
        
        IAMUtil.setCurrentTicket(t.getTicket());
        IAMUtil.setCurrentUser(user);
        IAMUtil.setCurrentOrg(org);
		IAMUtil.setCurrentOrgPolicy(orgPolicy);

        Properties p = t.toV1Properties();
        // Uses an empty prefix; iszuid selects the ZUID as the principal name.
        request = new IAMHttpRequest(request, p, "", iszuid);
        return updateCredentials(request, response, p);
    }
    
    /**
     * Undoes updateCredentials. It clears the four IAMUtil values, calls the Properties hook, then
     * trims the thread name.
     */
    public HttpServletRequest cleanupCredentials(HttpServletRequest request,Ticket t)
    {
        IAMUtil.setCurrentTicket(null);
        IAMUtil.setCurrentUser(null);
        IAMUtil.setCurrentOrg(null);
		IAMUtil.setCurrentOrgPolicy(null);
		cleanupCredentials(request, (Properties)null);
		String threadName = Thread.currentThread().getName();
        int idx = -1;
		// A thread name such as "tag_###_http-7" is cut back to "http-7"; the offset 5 is the
		// length of the "_###_" marker. Names without the marker stay unchanged.
		if(threadName != null && (idx = threadName.indexOf("_###_")) != -1) {
			Thread.currentThread().setName(threadName.substring(idx + 5));
        }
        return request;
    }

    /**
     * Implement this method to update the request with credentials.
     */
    public HttpServletRequest updateCredentials(HttpServletRequest request,HttpServletResponse response,Properties t)
    {
        // The default returns the request unchanged; returning null instead makes doFilter stop
        // before the chain.
        return request;
    }
    
    /**
     * Implement this method to clean up the request.
     */
    public HttpServletRequest cleanupCredentials(HttpServletRequest request,Properties t)
    {
        // The return value is discarded by cleanupCredentials(Ticket), so an override only matters
        // through its side effects.
        return request;
    }
    
    public void loadConfiguration()
    {
        try
        {
            // A null lookup result sets service to null; an exception leaves it as it was. In
            // either case doFilter keeps retrying while it is null.
            service = IAMProxy.getInstance().getServiceAPI().getService(serviceName);
            if(service != null)
            {
                // The API key from the found service is set on IAMProxy for later calls.
                IAMProxy.getInstance().setIAMAPIKey(service.getApiKey());
            }
            String tName = IAMProxy.getIAMCookieName();
            logger.log(Level.INFO, "The ticket name got from the server is {0}", tName);
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING, null, e);
        }
    }
    
    /**
     * Override this method to forward the user to a Login Servlet
     */
    public Ticket handleLogin(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException    
    {
        // Redirects to the login URL built from the current path and query, then returns null so
        // doFilter stops.
        String uri = request.getRequestURI();
        String queryString = request.getQueryString();   
        String url = getLoginURL(uri,queryString);
        logger.log(Level.FINE, "Redirecting to cetral IAM server for authentication with the url {0}", url);
        response.sendRedirect(url);
        return null;
    }
    
    /**
     * Whether removing the IAM cookie should be skipped for this request.
     */
    public boolean ignoreRemoveCookie(HttpServletRequest request)
    {
        // URLs that are neither strict nor the login or logout page never skip removal. For the
        // others, removal is skipped when no cookie domain is configured or when the server name
        // ends with it. For example, with domain "example.com", a request to "app.example.com"
        // skips removal.
        boolean isIncludeURL = (!isStrictURL(request) && !request.getRequestURI().equals(loginPage) && !request.getRequestURI().equals(logoutPage));
        if(isIncludeURL)
        {
            return false;
        }
        return IAMProxy.getIAMCookieDomain() == null || request.getServerName().endsWith(IAMProxy.getIAMCookieDomain());
    }
    
    public boolean removeCookie(HttpServletRequest request, HttpServletResponse response) 
    {
        String ticketName = null;
        String ssCookieTicket = IAMUtil.GET_SERVICE_COOKIE(request);
        // A service-specific cookie value longer than 32 characters takes precedence, and its
        // removal bypasses ignoreRemoveCookie.
        if(isValid(ssCookieTicket) && ssCookieTicket.length() > 32)
        {
            // Service Specific Cookie
            ticketName = IAMProxy.getServiceCookieName();
        }
        else if(ignoreRemoveCookie(request))
        {
            return false;
        }
        else
        {
            // IAM Cookie
            ticketName = IAMProxy.getIAMCookieName();
        }
        
        Cookie ck = null;
        Cookie[] cs = request.getCookies();
        if(cs != null)
        {
            for(Cookie c:cs)
            {
                if(c.getName().equals(ticketName))
                {
                    String domain = request.getServerName();
                    int index = 0;
                    // Expires the cookie on the server name and on each parent domain. For
                    // "a.example.com" it adds cookies for domains "a.example.com" and
                    // "example.com", then one with no domain for "com"; there indexOf returns -1,
                    // so substring(0) keeps "com" and the loop ends.
                    while(index > -1)
                    {
                        index = domain.indexOf('.');
                        ck = new Cookie(c.getName(), "");
                        if(index != -1) 
                            ck.setDomain(domain);

                        ck.setMaxAge(0);
                        ck.setPath("/");
                        response.addCookie(ck);
                        domain = domain.substring(index+1);
                    }
                }
            }
        }
        // Returns true whenever a cookie name was chosen, even if the request carried no such
        // cookie.
        return true;
    }
    
    public static boolean isValid(Object value)
    {
        // The literal string "null" counts as missing, just like null and "".
        return value != null && !value.equals("") && !value.equals("null");
    }

    public String encode(String input)
    {
        try
        {
            return URLEncoder.encode(input, "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            logger.log(Level.WARNING, null, e);
            // UTF-8 is a charset every Java platform must support, so this fallback of returning
            // the raw input should not be reached.
            return input;
        }
    }

    public boolean isScoped(String uri) 
    {
        return IAMUtil.isMatches(scopedURLPattern, uri);
    }
    public boolean isStrictURL(HttpServletRequest request) 
    {
        return IAMUtil.isMatches(strictURLPattern, request.getRequestURI());
    }


    /**
     * For uri "/app/list" and query "page=2", serviceurl becomes "/app/list?" followed by the
     * query as returned by IAMUtil.removeTicket, and it is URL-encoded after "?serviceurl=". A
     * root "/" path with no query yields the bare login page.
     */
    public String getLoginURL(String uri, String queryString) 
    {
        String url = loginPage;
        String serviceurl = "";
        
        if(isValid(uri) && !uri.equals("/"))
        {
            serviceurl = uri;
        }
        if(isValid(queryString))
        {
            serviceurl = serviceurl +"?"+IAMUtil.removeTicket(queryString);
        }
        if(isValid(serviceurl))
        {
            url += "?serviceurl="+encode(serviceurl);
        }
        return url;
    }

    public void setServiceName(String name)
    {

    }

    public User getUser(String loginName)throws IAMException 
    {
		return IAMProxy.getInstance().getUserAPI().getUser(loginName);
    }

    public Org getOrg(long ZOID) throws IAMException
    {

    	return IAMProxy.getInstance().getOrgAPI().getOrg(ZOID);
    }

    /**
     * The default returns true, so the ADD control message reports success when no handler is set;
     * deleteUser and modifyUser play the same part for DELETE and UPDATE.
     */
    public boolean addUser(String userName, String emailId,
	    String firstName, Properties props) {

		return true;
	}

	public boolean deleteUser(String userName, Properties props) {

		return true;
	}

	public boolean modifyUser(String userName, String newUserName,
			String emailId, String firstName, Properties props) {

		return true;
	}
}
