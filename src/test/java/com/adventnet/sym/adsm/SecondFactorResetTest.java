package com.adventnet.sym.adsm;

import static com.adventnet.sym.adsm.ProgramStartTest.get;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.mfw.Starter;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.admin.EnrollmentHandler;
import com.adventnet.sym.adsm.common.server.tfa.TFAHandler;
import com.adventnet.sym.adsm.common.webclient.accounts.ValidationUtil;
import com.adventnet.sym.adsm.common.webclient.accounts.implementation.PasswordSelfServiceImpl;
import com.adventnet.sym.adsm.common.webclient.accounts.implementation.VerifyUserImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.codec.binary.Hex;
import org.apache.struts.Globals;
import org.apache.struts.action.DynaActionFormClass;
import org.apache.struts.config.ModuleConfig;
import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * jdoe's forgotten password reset, verified by RADIUS, RSA SecurID and a push, against the started
 * program and the stand-ins of those hosts. The reset's pages need the PasswordSelfService module,
 * which the free edition lacks (none ships), so the browser goes through the steps behind that check.
 */
public class SecondFactorResetTest
{
	static String admin;

	@BeforeAll
	static void start() throws Exception
	{
		System.setProperty("radius.port", String.valueOf(ProgramStartTest.freePort()));
		System.setProperty("push.port", String.valueOf(ProgramStartTest.freePort()));
		String hosts = ProgramStartTest.hosts;
		ProgramStartTest.hosts = hosts + ",host.radius.RadiusHost,host.push.PushWebHost";
		try
		{
			DomainUserSignInTest.start();
		}
		finally
		{
			ProgramStartTest.hosts = hosts;
		}
		serve("/resetBehindLicenceCheck", new Steps());
		String signedIn = get("/j_security_check", null, "j_username", "admin", "j_password", "admin");
		admin = signedIn.substring(signedIn.lastIndexOf(' ') + 1);
	}

	@AfterAll
	static void stop() throws Exception
	{
		DomainUserSignInTest.stop();
	}

	/** Adds a servlet of the tests to the started program's web application at the path. */
	static void serve(String path, HttpServlet servlet) throws Exception
	{
		Field tomcat = Starter.class.getDeclaredField("tomcat");
		tomcat.setAccessible(true);
		Context context = (Context) ((Tomcat) tomcat.get(ProgramStartTest.starter)).getHost().findChild("");
		Tomcat.addServlet(context, path, servlet);
		context.addServletMappingDecoded(path, path);
	}

	/** A new form of the Struts form bean declared under the name, as Struts makes it. */
	static Object form(HttpServletRequest request, String name) throws Exception
	{
		ModuleConfig module = (ModuleConfig) request.getServletContext().getAttribute(Globals.MODULE_KEY);
		return DynaActionFormClass.createDynaActionFormClass(module.findFormBeanConfig(name)).newInstance();
	}

	/**
	 * The reset pages' action behind its licence check, answered as JSON: the entry page of the
	 * OPERATION given (the steps start anew), else the next step of the session's LoginBean.
	 */
	static class Steps extends HttpServlet
	{
		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response)
		{
			try
			{
				JSONObject answer;
				String entry = request.getParameter("OPERATION");
				if(request.getSession().getAttribute("LoginBean") == null)
				{
					request.getSession().setAttribute("LoginBean", form(request, "LoginBean"));
				}
				DynaValidatorForm bean = (DynaValidatorForm) request.getSession().getAttribute("LoginBean");
				if(entry != null)
				{
					answer = new VerifyUserImpl().excute(request, entry);
					answer.put("FORWARD", ValidationUtil.getForwardPage((String) bean.get("isGina"), entry).get(0));
				}
				else
				{
					answer = new PasswordSelfServiceImpl().excute(request);
				}
				String forward = answer.optString("FORWARD");
				if(forward.matches("DuoWeb|RSA|RADIUS"))
				{
					TFAHandler.setPropsinRequest(request, (Long) bean.get("POLICY_ID"), forward + "Authenticator", forward.toUpperCase());
					answer.put("TFA_PROPS", request.getAttribute("TFA_PROPS"));
				}
				answer.put("statusMessage", request.getAttribute("statusMessage"));
				response.getWriter().write(answer.toString());
			}
			catch(Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/** A new browser's session at the reset: the cookie. */
	static String newBrowser() throws Exception
	{
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(ProgramStartTest.base() + "/resetBehindLicenceCheck?OPERATION=reset").openConnection();
		assertEquals(200, c.getResponseCode());
		return c.getHeaderField("Set-Cookie").split(";")[0];
	}

	static JSONObject step(String browser, String... form) throws Exception
	{
		return new JSONObject(get("/resetBehindLicenceCheck", browser, form));
	}

	interface Verification
	{
		String[] fields(JSONObject page) throws Exception;
	}

	/**
	 * jdoe identified, refused on the method's page for the wrong value when one is given (field,
	 * value, message), verified by the fields given for the page, then the new password set, which
	 * the DC stand-in takes at bind.
	 */
	static void reset(String method, Verification verification, String... refused) throws Exception
	{
		String browser = newBrowser();
		JSONObject page = step(browser, "userName", "jdoe", "domainName", "sample.local");
		assertEquals(method, page.getString("FORWARD"), page.toString());
		if(refused.length > 0)
		{
			JSONObject wrong = step(browser, refused[0], refused[1]);
			assertEquals(method, wrong.getString("FORWARD"));
			assertEquals(refused[2], wrong.getString("statusMessage"));
		}
		JSONObject verified = step(browser, verification.fields(page));
		assertEquals("ResetPassword", verified.getString("FORWARD"), verified.toString());
		String password = "New@" + method + "1";
		JSONObject result = step(browser, "password", password, "AD", "enable");
		assertEquals("Result", result.getString("FORWARD"), result.toString());
		ADHandler.bind(DomainHandler.getConfiguredValues("sample.local", 1L), "jdoe@sample.local", password);
	}

	/** The identity-verification settings of the seeded policy saved as the configuration screen does. */
	static void configure(String... settings) throws Exception
	{
		String[] form = Arrays.copyOf(new String[] {"methodToCall", "update", "policyId", "1", "policyName", "Sales"}, 6 + settings.length);
		System.arraycopy(settings, 0, form, 6, settings.length);
		assertTrue(get("/IdentityVerify.do", admin, form).contains("updated successfully"));
	}

	@Test
	void aRadiusUserResetsAndAWrongPasswordIsRefused() throws Exception
	{
		configure("RADIUS", "1", "isRadiusValuesChanged", "true", "RADIUS_SERVER", "localhost", "RADIUS_PORT", System.getProperty("radius.port"), "RADIUS_SECRET", "testing123");
		reset("RADIUS", page -> new String[] {"radiusPassword", "Radius@1"}, "radiusPassword", "Radius@2", "adssp.login.tfa.radius_invalid_password");
	}

	@Test
	void anRsaUserResetsAndAWrongPasscodeIsRefused() throws Exception
	{
		configure("RSA", "1");
		File agent = new File(System.getProperty("server.home"), "bin/sdconf.rec");
		agent.getParentFile().mkdirs();
		Files.write(agent.toPath(), Arrays.asList("jdoe:81726354"));
		agent.deleteOnExit();
		reset("RSA", page -> new String[] {"passCode", "81726354"}, "passCode", "11111111", "adssp.login.tfa.rsa_invalid_passcode");
	}

	@Test
	void aPushApprovedOnThePhoneResets() throws Exception
	{
		configure("DUO_WEB", "1", "isDuoValuesChanged", "true", "DUOWEB_HOST", "localhost:" + System.getProperty("push.port"),
			"DUOWEB_I_KEY", "DI4Q2VJ7M0XK8T3NB6RS", "DUOWEB_S_KEY", "e7Lq0ZpV3nX8sW2kY5tA9cF4hJ1mB6dG0rU3iO7w", "DUOWEB_A_KEY", "3c9f0a7e51d24b86a2f4c0d9e8b71a65f03d2c4b");
		// jdoe enrolled with the push provider
		EnrollmentHandler.setEnrolledforDuo(DomainUserSignInTest.jdoe);
		reset("DuoWeb", page -> pushed(page.getJSONObject("TFA_PROPS")));
	}

	/** The page's push through the provider's web host with the page's keys: the keys and the response, the host's signed answer with the application's part. */
	static String[] pushed(JSONObject keys) throws Exception
	{
		String auth = get("http://" + keys.getString("HOST") + "/frame/web/v1/auth?tx=" + URLEncoder.encode(signed("TX", keys.getString("S_KEY"), keys), "UTF-8"), null);
		return new String[] {"I_KEY", keys.getString("I_KEY"), "S_KEY", keys.getString("S_KEY"), "A_KEY", keys.getString("A_KEY"),
			"sig_response", auth + ":" + signed("APP", keys.getString("A_KEY"), keys)};
	}

	static String signed(String prefix, String key, JSONObject keys) throws Exception
	{
		String part = prefix + "|" + Base64.getEncoder().encodeToString(("jdoe|" + keys.getString("I_KEY") + "|" + (System.currentTimeMillis() / 1000 + 300)).getBytes(StandardCharsets.UTF_8));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return part + "|" + Hex.encodeHexString(mac.doFinal(part.getBytes(StandardCharsets.UTF_8)));
	}
}
