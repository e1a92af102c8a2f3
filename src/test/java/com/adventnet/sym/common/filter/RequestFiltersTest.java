/*
 * Runs five request filters in an embedded Tomcat on a free port, one web application per filter.
 * In each application a sign-in filter comes first and sets the thread's credential from the
 * X-Login header, and a single servlet echoes the path it finally served. Tests send real HTTP
 * requests through call and compare "<status> <body>" strings. A forward therefore shows as 200
 * with the forwarded path, and a redirect as 3xx with its Location. Session cookies come from
 * cookie, which requests a path once; the login path stores a login id and a LoginBean in that
 * session. Tests change database rows through set, and most undo their rows and parameters in
 * finally blocks.
 */
package com.adventnet.sym.common.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.struts.validator.DynaValidatorForm;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The program's request filters in the servlet container, each in its own web application:
// /e request guard, /d domain gate, /a authorization, /m mobile site, /r reset/unlock session.
class RequestFiltersTest
{
    static Tomcat tomcat;
    static String base;

    // Answers "<servletPath> <methodToCall> <bundle text of the key parameter>"; /login stores the
    // login id of its "id" parameter and a LoginBean in the session.
    static final HttpServlet PAGE = new HttpServlet()
    {
        // For GET /e/x?key=adssp.common.text.success_update the body reads "/x null Updated
        // successfully". methodToCall prints null unless the request or a forward supplies it. The
        // localization context is the one stored in the request's configuration, and it is read
        // only when a key is given.
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            if (req.getServletPath().equals("/login"))
            {
                req.getSession().setAttribute("ADMP_SESSION_LOGIN_ID", Long.valueOf(req.getParameter("id")));
                req.getSession().setAttribute("LoginBean", new DynaValidatorForm());
            }
            LocalizationContext lc = (LocalizationContext) Config.get(req, Config.FMT_LOCALIZATION_CONTEXT);
            String key = req.getParameter("key");
            resp.getWriter().print(req.getServletPath() + " " + req.getParameter("methodToCall")
                    + (key == null ? "" : " " + lc.getResourceBundle().getString(key)));
        }
    };

    // Test stand-in for the sign-in: the "X-Login" header names the signed-in login id.
    static final Filter SIGN_IN = (req, resp, chain) ->
    {
        // X-Login=7 signs in login id 7 with the name "tech" and service "System", and no header
        // signs in nobody. The credential is cleared in finally, so a later request on the same
        // container thread does not inherit it.
        String login = ((HttpServletRequest) req).getHeader("X-Login");
        AuthUtil.setUserCredential(login == null ? null
                : new Credential(null, Long.valueOf(login), null, null, null, "tech", "System", null, null, null, null));
        try
        {
            chain.doFilter(req, resp);
        }
        finally
        {
            AuthUtil.setUserCredential(null);
        }
    };

    /**
     * The forward target, when given, becomes the filter's "forward" init parameter. Filters run
     * in the order their maps are added, which is why app adds signIn before the filter under
     * test.
     */
    static void addFilter(Context ctx, String name, Filter filter, String forward, String pattern)
    {
        FilterDef def = new FilterDef();
        def.setFilterName(name);
        def.setFilter(filter);
        if (forward != null)
        {
            def.addInitParameter("forward", forward);
        }
        ctx.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName(name);
        map.addURLPatternDecoded(pattern);
        ctx.addFilterMap(map);
    }

    static Context app(String path, Filter filter, String forward)
    {
        // No document base is needed: PAGE, mapped at "/", is the default servlet, so every path
        // that passes the filters reaches it.
        Context ctx = tomcat.addContext(path, null);
        Tomcat.addServlet(ctx, "page", PAGE);
        ctx.addServletMappingDecoded("/", "page");
        addFilter(ctx, "signIn", SIGN_IN, null, "/*");
        addFilter(ctx, "filter", filter, forward, "/*");
        return ctx;
    }

    @BeforeAll
    static void start() throws Exception
    {
        tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat-filters").getAbsolutePath());
        // Port 0 lets the operating system choose a free port. getConnector creates the connector
        // before start, and the real port can only be read after start.
        tomcat.setPort(0);
        app("/e", new EncodingFilter(), null);
        app("/d", new DomainConfigFilter(), "/inputDC.do");
        app("/a", new AuthorizationFilter(), "/showLogin.cc");
        app("/m", new MobileFilter(), null);
        app("/r", new AccountsConfigFilter(), null);
        tomcat.getConnector();
        tomcat.start();
        base = "http://localhost:" + tomcat.getConnector().getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception
    {
        tomcat.stop();
        tomcat.destroy();
    }

    /** "<status> <body or Location>"; headers: name=value pairs given as request headers. */
    static String call(String method, String path, String... headers) throws IOException
    {
        // Redirects are not followed, so a redirect is reported as itself; for example, "302
        // /m/m/home".
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setInstanceFollowRedirects(false);
        for (String h : headers)
        {
            // Splits each header at its first '=' only, so "Cookie=JSESSIONID=abc" sends the
            // header Cookie with the value "JSESSIONID=abc".
            c.setRequestProperty(h.substring(0, h.indexOf('=')), h.substring(h.indexOf('=') + 1));
        }
        int status = c.getResponseCode();
        if (status / 100 == 3)
        {
            return status + " " + c.getHeaderField("Location").replace(base, "");
        }
        // Status 400 and above has its body on the error stream. The "\A" delimiter reads the
        // whole stream as one token, and an empty body gives "", as in "405 ".
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        String body = "";
        if (in != null)
        {
            try (Scanner s = new Scanner(in, "UTF-8"))
            {
                body = s.useDelimiter("\\A").hasNext() ? s.next() : "";
            }
        }
        // Set only for responses that are not redirects; after a redirect it still holds the
        // previous connection.
        lastConnection = c;
        return status + " " + body;
    }

    /**
     * Lets a test inspect response headers of the last non-redirect call.
     */
    static HttpURLConnection lastConnection;

    static String get(String path, String... headers) throws IOException
    {
        return call("GET", path, headers);
    }

    static String cookie(String path) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.getResponseCode();
        // Returns the first part of Set-Cookie, the session cookie's name and value, in the
        // "name=value" form call takes as a header. The path must create a session, or there is no
        // Set-Cookie to read.
        return "Cookie=" + c.getHeaderField("Set-Cookie").split(";")[0];
    }

    @Test
    void requestGuardRefusesMethodsSendsHeadersAndLocalises() throws Exception
    {
        // PUT is refused with 405 and an empty body. The GET request is answered in English text
        // while Content-Language echoes fr-FR.
        assertEquals("405 ", call("PUT", "/e/x"));
        assertEquals("200 /x null Updated successfully", get("/e/x?key=adssp.common.text.success_update", "Accept-Language=fr-FR"));
        assertEquals("SAMEORIGIN", lastConnection.getHeaderField("X-Frame-Options"));
        assertEquals("nosniff", lastConnection.getHeaderField("X-Content-Type-Options"));
        assertEquals("fr-FR", lastConnection.getHeaderField("Content-Language"));
        // A key the bundle does not hold reads as itself.
        assertEquals("200 /x null no.such.key", get("/e/x?key=no.such.key"));
        // The locale a signed-in user chose wins over the browser's.
        set("ADSMUserLocale", key("ADSMUserLocale", "LOGIN_ID", 9L), "LOCALE_ID", "1");
        get("/e/x", cookie("/e/login?id=9"), "Accept-Language=fr-FR");
        // The session from /e/login?id=9 carries login 9, whose stored LOCALE_ID 1 gives en-US
        // although the browser asked for fr-FR.
        assertEquals("en-US", lastConnection.getHeaderField("Content-Language"));
    }

    @Test
    void domainGateSendsEveryPageToTheDomainSetUpUntilADomainIsConfigured() throws Exception
    {
        Persistence pers = CommonUtil.getPersistence();
        pers.delete(new Row("ADSMDomainConfiguration"));
        try
        {
            // With no domain row, both anonymous and signed-in requests are forwarded to
            // /inputDC.do, the forward parameter given in start, with methodToCall set to save.
            assertEquals("200 /inputDC.do save", get("/d/home.cc"));
            assertEquals("200 /inputDC.do save", get("/d/Config.do", "X-Login=7"));
            // Allowed before set-up: the fixed lists for everyone and for signed-in users.
            assertEquals("200 /login.do null", get("/d/login.do"));
            // /home.do passes for login 7, while /Config.do for the same login was sent to set-up
            // above.
            assertEquals("200 /home.do null", get("/d/home.do", "X-Login=7"));
            Row domain = new Row("ADSMDomainConfiguration");
            domain.set("DOMAIN_NAME", "example.test");
            DataObject dobj = pers.constructDataObject();
            dobj.addRow(domain);
            pers.add(dobj);
            // Once a domain row exists, the same pages reach the servlet unchanged.
            assertEquals("200 /home.cc null", get("/d/home.cc"));
            assertEquals("200 /Config.do null", get("/d/Config.do", "X-Login=7"));
        }
        finally
        {
            pers.delete(new Row("ADSMDomainConfiguration"));
        }
    }

    @Test
    void mobileGateRoutesTheMobileSite() throws IOException
    {
        // A new session without a Token starts at the mobile home page.
        assertEquals("302 /m/m/home", get("/m/m/mReset.do"));
        // A Token parameter lets the request through. The servlet sees /mReset.do: the mobile
        // segment is gone from the served path.
        assertEquals("200 /m/mReset.do null", get("/m/m/mReset.do?Token=t"));
        String session = cookie("/m/m/home");
        // A session made by /m/m/home is let through without a Token. The bare mobile root
        // redirects home, and script paths pass.
        assertEquals("200 /m/mReset.do null", get("/m/m/mReset.do", session));
        assertEquals("302 /m/m/home", get("/m/m/", session));
        assertEquals("200 /m/js/app.js null", get("/m/m/js/app.js", session));
        String signedIn = cookie("/m/login?id=7&Token=t");
        // A signed-in session, login 7, is redirected from the mobile home to mAuthorization.do
        // with isMobile=true.
        assertEquals("302 /m/m/mAuthorization.do?isMobile=true", get("/m/m/home", signedIn));
        // The parameter persists in the database, so it is set back to 0 in finally.
        ADSMPersUtil.updateSyMParameter("MOBILE_APP_SETTINGS", "{\"RESTRICT_MOBILE_ACCESS\":1}");
        try
        {
            // Only the status is compared, since the body of a 404 is the container's error page.
            assertEquals("404", get("/m/m/mReset.do", session).substring(0, 3));
            assertEquals("404", get("/m/m/js/app.js", session).substring(0, 3), "the restriction holds for script paths too");
        }
        finally
        {
            ADSMPersUtil.updateSyMParameter("MOBILE_APP_SETTINGS", "{\"RESTRICT_MOBILE_ACCESS\":0}");
        }
    }

    /** Replaces the row of the key with one holding the key and the given column values. */
    static void set(String table, Row key, String... columnValues) throws Exception
    {
        Persistence pers = CommonUtil.getPersistence();
        // Deletes the row matching the key, then sets the name and value pairs on that same key
        // row and adds it. An odd number of columnValues runs past the array's end.
        pers.delete(key);
        for (int i = 0; i < columnValues.length; i += 2)
        {
            key.set(columnValues[i], columnValues[i + 1]);
        }
        DataObject dobj = pers.constructDataObject();
        dobj.addRow(key);
        pers.add(dobj);
    }

    static Row key(String table, String column, Object value)
    {
        Row row = new Row(table);
        row.set(column, value);
        return row;
    }

    static void searchProfile(String enabled, String onLoginPage, String ouChart) throws Exception
    {
        set("ADSMSearchProfile", key("ADSMSearchProfile", "SEARCH_PROFILE_ID", 1L),
                "IS_ENABLED", enabled, "SHOW_ON_LOGIN_PAGE", onLoginPage, "ENABLE_OU_CHART", ouChart);
    }

    @Test
    void authorizationLetsARoleReachItsPagesAndTheAnonymousOnlyTheLoginPageSearch() throws Exception
    {
        set("ADSMLoginRole", key("ADSMLoginRole", "LOGIN_ID", 7L), "ROLE_ID", "2");
        assertEquals("200 /login.cc null", get("/a/login.cc"));
        // Signed in: a .cc page is checked as its .do; role 2 holds configuration, not administration.
        assertEquals("200 /VpnSettingsAction.cc null", get("/a/VpnSettingsAction.cc", "X-Login=7"));
        // Login 7 has role 2. A .cc page is checked as its .do: AdminController is refused and
        // forwarded to /errorPage.do, while a page with no guard passes.
        assertEquals("200 /errorPage.do null", get("/a/AdminController.cc", "X-Login=7"));
        assertEquals("200 /Unguarded.do null", get("/a/Unguarded.do", "X-Login=7"));
        // Login 1 reaches AdminController.cc directly.
        assertEquals("200 /AdminController.cc null", get("/a/AdminController.cc", "X-Login=1"));
        // Anonymous: to the login page, also after a signed-in denial.
        assertEquals("200 /showLogin.cc null", get("/a/VpnSettingsAction.do"));
        assertEquals("200 /LanguageList.cc null", get("/a/LanguageList.cc"));
        try
        {
            assertEquals("200 /showLogin.cc null", get("/a/OrganizationChart.cc"));
            searchProfile("1", "1", "1");
            // Enabled and shown on the login page: both the chart and the search are open
            // anonymously. With enabled 0, only the chart stays open (OU chart 1). With the
            // login-page flag 0, neither is open.
            assertEquals("200 /OrganizationChart.cc null", get("/a/OrganizationChart.cc"));
            assertEquals("200 /EmployeeSearch.cc null", get("/a/EmployeeSearch.cc"));
            searchProfile("0", "1", "1");
            assertEquals("200 /OrganizationChart.cc null", get("/a/OrganizationChart.cc"));
            assertEquals("200 /showLogin.cc null", get("/a/EmployeeSearch.cc"));
            searchProfile("1", "0", "1");
            assertEquals("200 /showLogin.cc null", get("/a/OrganizationChart.cc"));
            assertEquals("200 /showLogin.cc null", get("/a/EmployeeSearch.cc"));
        }
        finally
        {
            // All three flags go back to 0, so later tests see the profile off.
            searchProfile("0", "0", "0");
        }
    }

    @Test
    void resetUnlockTokenAndSessionBeanPassAndAnythingElseGoesToTheSessionPage() throws IOException
    {
        // ResetPwd and UnLockAccount pass without a Token. Other pages need a Token parameter or a
        // session holding a LoginBean, and otherwise go to /AccountSession.do.
        assertEquals("200 /ResetPwd.do null", get("/r/ResetPwd.do"));
        assertEquals("200 /UnLockAccount.do null", get("/r/UnLockAccount.do"));
        assertEquals("200 /Verify.do null", get("/r/Verify.do?Token=abc"));
        assertEquals("200 /AccountSession.do null", get("/r/Verify.do"));
        // The session from /r/login?id=1&Token=t holds a LoginBean, so Verify.do passes without a
        // Token.
        assertEquals("200 /Verify.do null", get("/r/Verify.do", cookie("/r/login?id=1&Token=t")));
    }
}
