package com.adventnet.sym.adsm;

import static com.adventnet.sym.adsm.ProgramStartTest.get;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Reset and unlock behind identity verification on the web steps (/accounts/) and the mobile ones
 * (/m/), against the started program and the DC stand-in. The free edition licenses no module: the
 * tests begin behind that check, the module's term put in the licence by the test alone.
 */
public class PasswordResetTest
{
	static Long jdoe;
	static Hashtable terms;

	@BeforeAll
	static void start() throws Exception
	{
		DomainUserSignInTest.start();
		jdoe = DomainUserSignInTest.jdoe;
		String refused = step("OPERATION", "reset");
		assertTrue(refused.contains("<p class=\"response\"></p>"), refused);
		java.lang.reflect.Field field = LicenseManager.class.getDeclaredField("terms");
		field.setAccessible(true);
		terms = (Hashtable) field.get(LicenseManager.getInstance());
		terms.put("PasswordSelfService", new Properties());
		Persistence pers = CommonUtil.getPersistence();
		DataObject dobj = pers.constructDataObject();
		for (String[] qa : new String[][] {{"What was the name of your first school?", "Hillside"}, {"In which city were you born?", "Leeds"}})
		{
			Row row = new Row("SSPUserAnswers");
			row.set("LOGIN_ID", jdoe);
			row.set("QUESTION", qa[0]);
			row.set("ANSWER", qa[1]);
			dobj.addRow(row);
		}
		pers.add(dobj);
	}

	@AfterAll
	static void stop() throws Exception
	{
		if (terms != null) terms.remove("PasswordSelfService");
		DomainUserSignInTest.stop();
	}

	/** Each test in a session of its own (the cookie kept by the JVM's cookie handler while the test runs). */
	@BeforeEach
	void newSession()
	{
		CookieHandler.setDefault(new CookieManager());
	}

	@org.junit.jupiter.api.AfterEach
	void noCookies()
	{
		CookieHandler.setDefault(null);
	}

	/** The web step's page, its response shown unescaped. */
	static String step(String... form) throws Exception
	{
		return get("/PasswordSelfService.do", null, form).replace("&#034;", "\"");
	}

	/** The answers to the questions the page asks, as the form posts them. */
	static String[] answers(String page)
	{
		java.util.List<String> form = new java.util.ArrayList<String>();
		Matcher q = Pattern.compile("<label>([^<]*) <input name=\"answer\"/>").matcher(page);
		while (q.find())
		{
			form.add("answer");
			form.add(q.group(1).contains("school") ? "hillside " : "Leeds");
		}
		return form.toArray(new String[0]);
	}

	static void bind(String password) throws Exception
	{
		ADHandler.bind(DomainHandler.getConfiguredValues("sample.local", 1L), "jdoe@sample.local", password);
	}

	@Test
	void aForgottenPasswordIsResetBySecurityAnswers() throws Exception
	{
		assertTrue(step("OPERATION", "reset").contains("\"FORWARD\":\"EnterUserRP\""));
		String page = step("userName", "jdoe", "domainName", "sample.local");
		assertTrue(page.contains("\"FORWARD\":\"ChooseVerifyMode\""), page);
		page = step("VerifyVia", "securityQA");
		assertTrue(page.contains("\"FORWARD\":\"SecurityQA\""), page);
		page = step(answers(page));
		assertTrue(page.contains("\"FORWARD\":\"ResetPassword\""), page);
		page = step("password", "Reset@123", "AD", "enable");
		assertTrue(page.contains("\"FORWARD\":\"Result\""), page);
		bind("Reset@123");
		assertFalse(CommonUtil.getPersistence().get("SSPAuditLog", new Criteria(Column.getColumn("SSPAuditLog", "ACTION"), "audit.action.reset_pwd", QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("SSPAuditLog", "STATUS"), 1, QueryConstants.EQUAL))).isEmpty());
	}
}
