/*
 * Stand-in for the maker's framework login of the program's own accounts (the Aaa* tables). The
 * login page posts j_username and j_password (and optionally domainName) to the login URL; a
 * matching account's Credential is kept in the new HTTP session, set on the thread of every later
 * request of that session (AuthUtil.getUserCredential) and given as the request's principal.
 * The logout URL ends the session. Domain users' logins are the program's own: a sign-in that names
 * a domain (domainName) is handed to the program's JAAS login module (domain.login.module: the name,
 * password and domain through the callbacks, the request in the shared state under the
 * HttpServletRequest class name); whatever stores a Credential under SESSION_KEY in the session is
 * known to later requests in the same way. A session whose user the Windows sign-on verified (NTLM_USER,
 * NTLM_DOMAIN) is signed in by the login module without a password (its authenticateWithoutPassword).
 *
 * Init parameters (defaults): login.url (/j_security_check), logout.url (/logout.do),
 * login.page (/adminLogin.cc: shown again after a failed login, with the request attribute
 * login_status, a resource key, and after logout), home.page (/authorization.do), service.name
 * (System), domain.login.module (none: domain users are looked up among the accounts),
 * domain.home.page (home.page).
 */
package com.adventnet.authentication;

import com.adventnet.authentication.util.AuthUtil;

import java.io.IOException;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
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
    private String domainLoginModule;
    private String domainHomePage;

    public void init(FilterConfig config) {
        loginUrl = param(config, "login.url", "/j_security_check");
        logoutUrl = param(config, "logout.url", "/logout.do");
        loginPage = param(config, "login.page", "/adminLogin.cc");
        homePage = param(config, "home.page", "/authorization.do");
        serviceName = param(config, "service.name", "System");
        domainLoginModule = config.getInitParameter("domain.login.module");
        domainHomePage = param(config, "domain.home.page", homePage);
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
        if (session != null && session.getAttribute(SESSION_KEY) == null && session.getAttribute("NTLM_USER") != null && domainLoginModule != null) {
            loginWindowsUser(request, session);
        }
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
        if (domainLoginModule != null && domainName != null && !domainName.isEmpty()) {
            loginDomainUser(request, response, loginName, domainName);
            return;
        }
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
            request.setAttribute("login_status", "adssp.login.common.error.invalid_login");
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

    /** The program's login module signs the domain user in (it fills the new session), or the login page shows why not. */
    private void loginDomainUser(HttpServletRequest request, HttpServletResponse response, final String loginName, final String domainName)
            throws IOException, ServletException {
        final String password = request.getParameter("j_password");
        HttpSession old = request.getSession(false);
        if (old != null) {
            old.invalidate();
        }
        try {
            LoginModule module = newModule(request, loginName, password, domainName);
            if (module.login() && module.commit()) {
                logger.log(Level.INFO, "Login of {0} of {1}", new Object[] {loginName, domainName});
                response.sendRedirect(request.getContextPath() + domainHomePage);
                return;
            }
            request.setAttribute("login_status", "adssp.login.common.error.invalid_login");
        } catch (LoginException e) {
            request.setAttribute("login_status", e.getMessage());
        } catch (ReflectiveOperationException e) {
            throw new ServletException("No login module " + domainLoginModule, e);
        }
        request.getSession().invalidate();
        request.getRequestDispatcher(loginPage).forward(request, response);
    }

    /** A user whom the Windows sign-on verified (NTLM_USER, NTLM_DOMAIN): the login module signs him in without a password. */
    private void loginWindowsUser(HttpServletRequest request, HttpSession session) {
        String user = (String) session.getAttribute("NTLM_USER");
        String domain = (String) session.getAttribute("NTLM_DOMAIN");
        session.removeAttribute("NTLM_USER");
        try {
            LoginModule module = newModule(request, user, null, domain);
            if ((Boolean) module.getClass().getMethod("authenticateWithoutPassword").invoke(module) && module.commit()) {
                logger.log(Level.INFO, "Windows sign-on of {0} of {1}", new Object[] {user, domain});
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Windows sign-on of " + user + " refused", e);
        }
    }

    /** The program's login module, given the name, password and domain through the callbacks and the request in the shared state. */
    private LoginModule newModule(HttpServletRequest request, final String loginName, final String password, final String domainName)
            throws ReflectiveOperationException {
        Map<String, Object> shared = new HashMap<String, Object>();
        shared.put(HttpServletRequest.class.getName(), request);
        LoginModule module = (LoginModule) Class.forName(domainLoginModule).getDeclaredConstructor().newInstance();
        module.initialize(new Subject(), new CallbackHandler() {
            public void handle(Callback[] callbacks) {
                for (Callback callback : callbacks) {
                    if (callback instanceof NameCallback) {
                        ((NameCallback) callback).setName(loginName);
                    } else if (callback instanceof PasswordCallback) {
                        ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
                    } else if (callback instanceof TextInputCallback) {
                        ((TextInputCallback) callback).setText(domainName);
                    }
                }
            }
        }, shared, Collections.<String, Object>emptyMap());
        return module;
    }

    public void destroy() {
    }
}
