package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.LoginFilter;
import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.TestDatabase;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The administrator's sign-in through the framework login on embedded Tomcat, against the seeded
 * default account on PostgreSQL, and the password change that ChangePasswordAction calls.
 */
public class AdminSignInTest
{
	private static Tomcat tomcat;
	private static String base;
	private String cookie;

	@BeforeAll
	static void start() throws Exception
	{
		TestDatabase.usePostgres();
		tomcat = new Tomcat();
		File dir = Files.createTempDirectory("tomcat").toFile();
		tomcat.setBaseDir(dir.getPath());
		tomcat.setPort(0);
		Context ctx = tomcat.addContext("", dir.getPath());
		FilterDef def = new FilterDef();
		def.setFilterName("login");
		def.setFilterClass(LoginFilter.class.getName());
		ctx.addFilterDef(def);
		FilterMap map = new FilterMap();
		map.setFilterName("login");
		map.addURLPattern("/*");
		ctx.addFilterMap(map);
		// every page shows its path, the login message and who the program sees as signed in
		Tomcat.addServlet(ctx, "page", new HttpServlet()
		{
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
			{
				Credential cred = AuthUtil.getUserCredential();
				resp.getWriter().print(req.getServletPath() + "|" + req.getAttribute("login_status") + "|"
					+ (cred == null ? null : cred.getLoginName() + "/" + cred.getLoginId() + "/" + req.getUserPrincipal().getName()));
			}
		});
		ctx.addServletMappingDecoded("/", "page");
		tomcat.getConnector();
		tomcat.start();
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception
	{
		tomcat.stop();
		tomcat.destroy();
	}

	/** Status and body (or Location) of one request in this test's session. */
	private String request(String path, String form) throws IOException
	{
		HttpURLConnection con = (HttpURLConnection)new URL(base + path).openConnection();
		con.setInstanceFollowRedirects(false);
		if(cookie != null)
		{
			con.setRequestProperty("Cookie", cookie);
		}
		if(form != null)
		{
			con.setDoOutput(true);
			try(OutputStream out = con.getOutputStream())
			{
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		String setCookie = con.getHeaderField("Set-Cookie");
		if(setCookie != null)
		{
			cookie = setCookie.split(";")[0];
		}
		if(con.getResponseCode() == 302)
		{
			return "302 " + con.getHeaderField("Location").replace(base, "");
		}
		try(Scanner s = new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A"))
		{
			return con.getResponseCode() + " " + (s.hasNext() ? s.next() : "");
		}
	}

	private String signIn(String password) throws IOException
	{
		cookie = null;
		return request("/j_security_check", "j_username=admin&j_password=" + password);
	}

	@Test
	void adminSignsInAndOut() throws Exception
	{
		assertEquals("200 /adminLogin.cc|Invalid login name or password|null", signIn("wrong"));
		assertEquals("200 /home.do|null|null", request("/home.do", null));

		assertEquals("302 /authorization.do", signIn("admin"));
		assertEquals("200 /home.do|null|admin/1/admin", request("/home.do", null));
		assertEquals("302 /adminLogin.cc", request("/logout.do", null));
		assertEquals("200 /home.do|null|null", request("/home.do", null));
	}

	@Test
	void passwordChangeAsTheAdminActionCallsIt() throws Exception
	{
		// the action passes the program's own login domain, which the seeded account (no domain) accepts
		PasswordException e = assertThrows(PasswordException.class,
			() -> AuthUtil.changePassword("admin", "System", "wrong", "N3w-secret", "Local Authentication"));
		assertEquals("Old password specified does not match", e.getMessage());
		AuthUtil.changePassword("admin", "System", "admin", "N3w-secret", "Local Authentication");
		try
		{
			assertTrue(signIn("admin").startsWith("200 /adminLogin.cc|Invalid"));
			assertEquals("302 /authorization.do", signIn("N3w-secret"));
		}
		finally
		{
			AuthUtil.changePassword("admin", "System", "N3w-secret", "admin", null);
		}
	}
}
