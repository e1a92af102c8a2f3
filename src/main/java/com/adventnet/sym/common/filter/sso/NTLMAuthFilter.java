/*
 * Servlet filter that gates requests behind NTLM single sign-on for domain users. doFilter rejects
 * restricted HTTP methods and answers early NTLM handshakes on a few paths through authenticateIE.
 * It lets allow-listed URLs through, then asks needJespaNegotiation whether this request needs
 * NTLM. When the session has no DOMAIN_NAME yet, it runs the NTLM exchange itself only to learn
 * the client's domain, stores that domain in the session and redirects. Once a domain is known,
 * the request goes to a per-domain Jespa HttpSecurityService built by initService and cached in
 * FilterHandler. State is shared through the static allow-list and the session attributes
 * SSP_SSO_STATUS, DOMAIN_NAME and SSP_SSO_AUTH; CredentialHandler writes SSP_SSO_AUTH.
 */
package com.adventnet.sym.common.filter.sso;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.FilterHandler;
import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.adventnet.sym.adsm.common.server.sso.NTLMHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import jespa.http.HttpSecurityService;

import org.json.JSONObject;


public class NTLMAuthFilter implements Filter {
    private static Logger logger = Logger.getLogger(NTLMAuthFilter.class.getName());

    /**
     * Shared by every instance of this filter; it holds paths that pass without any NTLM handling.
     */
    private static ArrayList allowURIs = null;
    static {
        FilterHandler.getInstance();
        // Copied into a mutable list so that init can remove entries.
        allowURIs = new ArrayList(Arrays.asList(FilterHandler.DEFAULT_ALLOW_URLS));
    }

    public void init(FilterConfig filterConfig) {
        // Taking twofactor.cc off the allow-list sends it through the NTLM checks, where
        // needJespaNegotiation treats it as a special case; removing an absent entry has no
        // effect.
        allowURIs.remove("/twofactor.cc");
    }
    
    /**
     * getSession creates a session when none exists. Example: an IE POST with SSP_SSO_AUTH set to
     * "true", a principal present and no isReqFromServlet attribute returns true, so IE must
     * renegotiate before its POST body is accepted.
     */
    private boolean needJespaNegotiation(HttpServletRequest hreq) {
        HttpSession sess = hreq.getSession();
        
        // requested action, empty when the parameter is absent
        String action = (hreq.getParameter("action") == null) ? "" : hreq.getParameter("action");
        
        // whether the domain user login is to be shown for this session
        Boolean showDomainUserLogin = (sess.getAttribute("showDomainUserLogin") != null) ? Boolean.parseBoolean((String) sess.getAttribute("showDomainUserLogin")) : false;
        
        // set by CredentialHandler once the user is authenticated using NTLM
        String sspSSOAuth = (sess.getAttribute("SSP_SSO_AUTH") != null) ? (String) sess.getAttribute("SSP_SSO_AUTH") : "false";
        
        // Any logout parameter counts, whatever its value; the third condition needs it together
        // with an absent action.
        String logout = hreq.getParameter("logout");
        String ua = hreq.getHeader("User-Agent");
        
        logger.log(Level.FINE, "showDomainUserLogin : " + showDomainUserLogin + " | action : " + action + " | sspSSOAuth : " +
                                    sspSSOAuth + " | logout : " + logout + " | method : " + hreq.getMethod());
        if ( (hreq.getUserPrincipal() == null && showDomainUserLogin && action.equals("authenticationRequired") && logout == null) ||
                // 1st condition: unauthenticated request asking for domain user authentication
             // 2nd condition: NTLM authenticated session (or an unauthenticated request to twofactor.cc)
             // posting from IE, not forwarded from a servlet
             ((hreq.getUserPrincipal() != null ||
                     (hreq.getUserPrincipal() == null && hreq.getServletPath().indexOf("twofactor.cc") != -1)) &&
                 sspSSOAuth.equals("true") && hreq.getMethod().equalsIgnoreCase("POST") && ua != null && ua.indexOf("MSIE") != -1 && hreq.getAttribute("isReqFromServlet") == null) ||
                 (logout != null && action.equals(""))
                  // 3rd condition : When user clicks logout
           ) {
            return true;
        }
        return false;
    }

    /**
     * Returns false after sending a Type 2 challenge, which commits the response. Returns true as
     * soon as the message type byte is 3. Returns false for any other header.
     */
    public static boolean authenticateIE(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String auth = request.getHeader("Authorization");
        if (auth.startsWith("NTLM ")) {
            byte msg[] = org.apache.commons.codec.binary.Base64.decodeBase64(auth.substring(5));
            // Offset 8 follows the 8-byte NTLMSSP signature and holds the message type: 1 is
            // negotiate and 3 is authenticate.
            if(msg[8] == 0x01) {
                Type1Message type1 = new Type1Message(msg);
                // A fresh 8-byte random server challenge is created for each negotiate message.
                byte[] challenge = new byte[8];

                SecureRandom secureRandom = new SecureRandom();
                secureRandom.nextBytes(challenge);

                Type2Message type2 = new Type2Message(type1, challenge,null);
                // The NTLM2 session-security flag is added on top of the flags jcifs derives from
                // the Type 1 message.
                type2.setFlags(type2.getFlags()|Type2Message.NTLMSSP_NEGOTIATE_NTLM2);

                auth = Base64.encode(type2.toByteArray());
                response.setHeader("WWW-Authenticate", "NTLM " + auth);
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return false;
            } else if(msg[8] == 0x03) {
                return true;
            }
        }
        return false;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException 
    {
        try
        {
            HttpServletRequest hreq = (HttpServletRequest) request;
            HttpServletResponse hres = (HttpServletResponse) response;
            
            logger.log(Level.INFO,"URL :: "+hreq.getServletPath()+"	Method : "+hreq.getMethod());
            // Restricted methods get 405 and never reach later filters.
            if (com.adventnet.sym.adsm.common.server.security.SecurityManager.getInstance().isRestrictedMethod(hreq)) {
                hres.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                return;
            }
            // Both encodings are set from the JVM's file.encoding property before any parameter is
            // read below.
            request.setCharacterEncoding(System.getProperty("file.encoding"));
            response.setCharacterEncoding(System.getProperty("file.encoding"));
            // This flag stays true unless a cached domain service takes over the request; it
            // decides whether the final chain call runs.
            boolean skipAuth=true;
            HttpSession sess = hreq.getSession();
            String reqURI = hreq.getServletPath();
            String logout = request.getParameter("logout");
            // The user agent is lowercased, and is empty when the header is absent, so the mobile
            // check never sees null.
            String ua = (hreq.getHeader("User-Agent") == null) ? "" : hreq.getHeader("User-Agent").toLowerCase();
            logger.log(Level.FINE, "reqURI : " + reqURI + " | logout : " + logout);
            // For example, a Type 1 header sent to /accounts gets a 401 with a Type 2 challenge
            // and the filter stops there. A Type 3 header, or a response left uncommitted,
            // continues with the checks below.
            if ( (reqURI.contains("/accounts") || reqURI.contains("/LanguageList.cc") || hreq.getUserPrincipal()!=null || 
                	reqURI.contains("/OrgChartLink.cc") || reqURI.contains("/UnAuthAction.cc") || reqURI.contains("/twofactor.cc")) && 
                	(hreq.getHeader("Authorization") != null) ) {
                logger.log(Level.FINE, "authenticate IE");
                if (!authenticateIE(hreq,hres) && hres.isCommitted()) {
                    return;
                }
            }
            // showLogin.cc is kept out of the allow-list shortcut, though isAuthorizedURLBL can
            // still let it through.
            if((reqURI.indexOf("showLogin.cc") == -1 && reqURI != null && 
                    allowURIs.contains(reqURI)) || FilterHandler.isAuthorizedURLBL(reqURI)) {
                chain.doFilter(request, response);
                return;
            }
            
            if (needJespaNegotiation(hreq) ) {
                String sso = (sess.getAttribute("SSP_SSO_STATUS") != null) ?
                             (String) sess.getAttribute("SSP_SSO_STATUS") : ADSMPersUtil.getSyMParameter("SingleSignOn");
                // With SSO on, mobile user agents bypass NTLM entirely.
                if ("true".equalsIgnoreCase(sso) && MobileUtil.isUserAgentMobile(ua)) {
                    chain.doFilter(request, response);
                    return;
                }
                sess.setAttribute("SSP_SSO_STATUS",sso);
                String domainAuthentication = request.getParameter("domainAuthen");
                // This runs when SSO is on and the request has not asked for domainAuthen, or on
                // any logout.
                if ((sso != null && sso.equals("true") && !"true".equalsIgnoreCase(domainAuthentication)) || logout != null) {
                    String domain = (String) sess.getAttribute("DOMAIN_NAME");
    
                    logger.log(Level.FINE, "Domain name from HttpSession : " + domain);
                    
                    // With no domain known for the session, the raw handshake below learns it from
                    // the client's Type 3 message.
                    if (domain == null || (domain != null && domain.equals(""))) {
                        String auth = hreq.getHeader("Authorization");
    
                        logger.log(Level.FINE, "Authorization header present : " + (auth != null));
                        
                        // A bare NTLM challenge asks an NTLM-capable browser to retry with a Type
                        // 1 message. A browser that does not retry shows the body, whose script
                        // sends the parent window to the login page.
                        if (auth == null) { 
                            hres.setStatus(401);
                            hres.setHeader("WWW-Authenticate", "NTLM");
                            hres.setContentType("text/html");
                            PrintWriter out = response.getWriter();
                            out.println("<script>window.parent.location='showLogin.cc?logoutFromSSO=true'</script>");
                            hres.flushBuffer();
                            hreq.setAttribute("NTLMCOMM", "true");
                            return;
                        }
    
                        if (auth.startsWith("NTLM ")) {    /* Looks like a NT Message */
                            byte msg[] = org.apache.commons.codec.binary.Base64.decodeBase64(auth.substring(5));
    
                            logger.log(Level.FINE, "material length : " + msg.length);

                            int off = 0;
                            // The Type 1 branch answers with a random challenge, exactly as
                            // authenticateIE does.
                            if(msg[8] == 0x01) 	{    /* Type 1 message */
                                Type1Message type1 = new Type1Message(msg);
                                logger.log(Level.FINE, "Type1Message : " + type1.toString() + " | Domain name from Type1Message : " + domain);

                                byte[] clientChallenge = new byte[8];
                                SecureRandom secureRandom = new SecureRandom();
                                secureRandom.nextBytes(clientChallenge);
                                Type2Message type2 = new Type2Message(type1, clientChallenge,null);
                                type2.setFlags(type2.getFlags()|Type2Message.NTLMSSP_NEGOTIATE_NTLM2);
                            
                                auth = Base64.encode(type2.toByteArray());
                                hres.setHeader("WWW-Authenticate", "NTLM " + auth);
                                hres.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                                hreq.setAttribute("NTLMCOMM", "true");
                                return;
                            } 
                            else if(msg[8] == 0x03) {     /* Type 3 message */
                                // Only the domain field of the Type 3 message is read here;
                                // identity checks happen later in the per-domain service.
                                Type3Message type3 = new Type3Message(msg); 
                                domain = type3.getDomain();
                                logger.log(Level.FINE, "Type3Message received | Domain name from Type3Message : " + domain);

                                if (domain == null || (domain != null && domain.equals(""))) {
                                    hres.setContentType("text/html");
                                    PrintWriter out = response.getWriter();
                                    out.println("<script>window.parent.location='showLogin.cc?logoutFromSSO=true'</script>");
                                    hres.flushBuffer();
                                    return;
                                }

                                // reset drops headers and body set earlier. The redirect then
                                // arrives with DOMAIN_NAME set, so the next pass skips this block
                                // and reaches the service branch.
                                sess.setAttribute("DOMAIN_NAME", domain);
                                hres.reset();
                                hres.setHeader("Connection", "close");
                                hres.sendRedirect("authorization.do");
                                return;
                            }
                        }
                    }
    
                    HttpSecurityService service = null;
                    // The domain here always came from the session, since every Type 3 path above
                    // has already returned.
                    if (domain != null && !domain.equals("")) {
                        service = initService(domain);
                        
                        if (service != null) {
                            logger.log(Level.INFO, "Calling cached service for the domain : " + domain);
                            // From here the service or a 401 decides the outcome, so the fallback
                            // chain call at the end is skipped.
                            skipAuth = false;
                            // On logout the service runs first. Then the SSO session attributes
                            // are removed so that the next request starts the domain handshake
                            // again.
                            if (logout != null) {
                                service.doFilter(request, response, chain);
                                sess.removeAttribute("SSP_SSO_AUTH");
                                sess.removeAttribute("DOMAIN_NAME");
                                chain.doFilter(request, response);
                                return;
                            }
                            String auth = hreq.getHeader("Authorization");
                            logger.log(Level.FINE, "Jespa Authorization header present : " + (auth != null));
                            // A missing header here restarts the handshake with a bare NTLM
                            // challenge and no body.
                            if (auth == null) {
                                hres.setStatus(401);
                                hres.setHeader("WWW-Authenticate", "NTLM");
                                hres.flushBuffer();
                                hreq.setAttribute("NTLMCOMM", "true");
                                return;
                            }
                            service.doFilter(request, response, chain);
                            return;
                        } 
                        else {
                             // No service could be built for this domain, for example when it has
                             // no SSO properties, so the browser is sent to the login page.
                             hres.setContentType("text/html");
                            PrintWriter out = response.getWriter();
                            out.println("<script>window.parent.location='showLogin.cc?logoutFromSSO=true'</script>");
                            hres.flushBuffer();
                            return;
                        }
                    }
                }    
            }
            if (skipAuth) {
                // This is reached for requests that need no negotiation, when SSO is off, or when
                // domainAuthen was requested.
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

    public void destroy() {}
     
    /**
     * Returns the cached service for domainName, or builds one from that domain's stored SSO
     * properties. Returns null when no properties exist or any step fails, which doFilter treats
     * as no SSO for that domain.
     */
    private HttpSecurityService initService(String domainName)
    {
        HttpSecurityService service =null;  
        try
        {
            // Reuse the cached service for the domain if one exists
            service = FilterHandler.getInstance().getNTLMService(domainName);
            
            if(service != null) {
                return service;
            }
            
            logger.log(Level.INFO,"No cached service");

            // Get the domain name that should be queried for the SSO properties
            String domName = DomainHandler.getDomainData("DOMAIN_FLAT_NAME", domainName, "DOMAIN_NAME");
            if(domName == null)
            {
                domName = DomainHandler.getDomainData("DOMAIN_DNS_NAME", domainName, "DOMAIN_NAME");
            }
            
            JSONObject domainSSOProps = NTLMHandler.getSSOProps(domName);
            Properties props = new Properties();
            // When the properties hold no entry for domName, props stays empty and no service is
            // created.
            if(domainSSOProps != null && domainSSOProps.has(domName)) {
                props = (Properties)domainSSOProps.get(domName);
            }
            
            if(!props.isEmpty()) {
                service = new HttpSecurityService();
                service.init(props);
                // The service is cached under domainName as passed in, the same key the lookup at
                // the top of this method uses.
                FilterHandler.getInstance().setNTLMService(domainName, service);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            service =null;
        }
        return service;
    }
}
