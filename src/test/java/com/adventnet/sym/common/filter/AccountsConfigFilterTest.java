package com.adventnet.sym.common.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.struts.validator.DynaValidatorForm;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The filter in the servlet container: reset/unlock pages, a Token or a session LoginBean pass;
// anything else is forwarded to /AccountSession.do.
class AccountsConfigFilterTest
{
    static Tomcat tomcat;
    static String base;

    static HttpServlet answer(final String text, final boolean setBean)
    {
        return new HttpServlet()
        {
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
            {
                if (setBean)
                {
                    req.getSession().setAttribute("LoginBean", new DynaValidatorForm());
                }
                resp.getWriter().print(text + " " + req.getServletPath());
            }
        };
    }

    @BeforeAll
    static void start() throws Exception
    {
        tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat-filter").getAbsolutePath());
        tomcat.setPort(0);
        Context ctx = tomcat.addContext("", null);
        Tomcat.addServlet(ctx, "session", answer("session page", false));
        Tomcat.addServlet(ctx, "page", answer("page", false));
        Tomcat.addServlet(ctx, "bean", answer("bean set", true));
        ctx.addServletMappingDecoded("/AccountSession.do", "session");
        ctx.addServletMappingDecoded("/setBean", "bean");
        ctx.addServletMappingDecoded("/", "page");
        FilterDef def = new FilterDef();
        def.setFilterName("accounts");
        def.setFilterClass(AccountsConfigFilter.class.getName());
        ctx.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName("accounts");
        map.addURLPatternDecoded("/accounts/*");
        ctx.addFilterMap(map);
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

    static String get(String path, String cookie) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (cookie != null)
        {
            c.setRequestProperty("Cookie", cookie);
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8"))
        {
            String body = s.useDelimiter("\\A").hasNext() ? s.next() : "";
            String setCookie = c.getHeaderField("Set-Cookie");
            return setCookie != null && path.equals("/setBean") ? setCookie.split(";")[0] : body;
        }
    }

    @Test
    void resetUnlockTokenAndSessionBeanPassAndAnythingElseGoesToTheSessionPage() throws IOException
    {
        assertEquals("page /accounts/ResetPwd.do", get("/accounts/ResetPwd.do", null));
        assertEquals("page /accounts/UnLockAccount.do", get("/accounts/UnLockAccount.do", null));
        assertEquals("page /accounts/Verify.do", get("/accounts/Verify.do?Token=abc", null));
        assertEquals("session page /AccountSession.do", get("/accounts/Verify.do", null));
        String session = get("/setBean", null);
        assertEquals("page /accounts/Verify.do", get("/accounts/Verify.do", session));
    }
}
