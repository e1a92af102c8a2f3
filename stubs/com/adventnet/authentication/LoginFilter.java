/*
 * Stand-in for the maker's framework login of the program's own accounts (the Aaa* tables). The
 * login page posts j_username and j_password (and optionally domainName) to the login URL; a
 * matching account's Credential is kept in the new HTTP session, set on the thread of every later
 * request of that session (AuthUtil.getUserCredential) and given as the request's principal.
 * The logout URL ends the session. Domain users' logins are the program's own: whatever stores a
 * Credential under SESSION_KEY in the session is known to later requests in the same way.
 *
 * Init parameters (defaults): login.url (/j_security_check), logout.url (/logout.do),
 * login.page (/adminLogin.cc: shown again after a failed login, with the request attribute
 * login_status, and after logout), home.page (/authorization.do), service.name (System).
 */
package com.adventnet.authentication;

import com.adventnet.authentication.util.AuthUtil;

import java.io.IOException;
import java.security.Principal;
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
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LoginFilter implements Filter {

    public static final String SESSION_KEY = Credential.class.getName();

    private static final Logger logger = Logger.getLogger(LoginFilter.class.getName());

    private String loginUrl;
    private String logoutUrl;
    private String loginPage;
    private String homePage;
    private String serviceName;

    public void init(FilterConfig config) {
        loginUrl = param(config, "login.url", "/j_security_check");
        logoutUrl = param(config, "logout.url", "/logout.do");
        loginPage = param(config, "login.page", "/adminLogin.cc");
        homePage = param(config, "home.page", "/authorization.do");
        serviceName = param(config, "service.name", "System");
    }

    private static String param(FilterConfig config, String name, String def) {
        String value = config.getInitParameter(name);
        return value == null ? def : value;
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String path = request.getRequestURI().substring(request.getContextPath().length());
        if (path.equals(loginUrl) && "POST".equalsIgnoreCase(request.getMethod())) {
            login(request, response);
            return;
        }
        if (path.equals(logoutUrl)) {
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.invalidate();
            }
            response.sendRedirect(request.getContextPath() + loginPage);
            return;
        }
        HttpSession session = request.getSession(false);
        final Credential credential = session == null ? null : (Credential) session.getAttribute(SESSION_KEY);
        AuthUtil.setUserCredential(credential);
        try {
            chain.doFilter(credential == null ? request : new HttpServletRequestWrapper(request) {
                public Principal getUserPrincipal() {
                    return new Principal() {
                        public String getName() {
                            return credential.getLoginName();
                        }
                    };
                }

                public String getRemoteUser() {
                    return credential.getLoginName();
                }
            }, response);
        } finally {
            AuthUtil.setUserCredential(null);
        }
    }

    private void login(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String loginName = request.getParameter("j_username");
        String domainName = request.getParameter("domainName");
        Credential credential = null;
        try {
            if (loginName != null) {
                credential = AuthUtil.authenticate(loginName, serviceName, request.getParameter("j_password"),
                        domainName == null || domainName.isEmpty() ? null : domainName);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Login of " + loginName + " failed", e);
        }
        if (credential == null) {
            logger.log(Level.INFO, "Login refused for {0}", loginName);
            request.setAttribute("login_status", "Invalid login name or password");
            request.getRequestDispatcher(loginPage).forward(request, response);
            return;
        }
        HttpSession old = request.getSession(false);
        if (old != null) {
            old.invalidate();
        }
        HttpSession session = request.getSession(true);
        session.setAttribute(SESSION_KEY, credential);
        // The program's pages read the signed-in login's id from the session under this name.
        session.setAttribute("ADMP_SESSION_LOGIN_ID", credential.getLoginId());
        logger.log(Level.INFO, "Login of {0}", loginName);
        response.sendRedirect(request.getContextPath() + homePage);
    }

    public void destroy() {
    }
}
