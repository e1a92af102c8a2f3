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
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.server.util.BlockUserUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import host.products.LinkedProduct;
import host.sms.SMSGateway;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Reset and unlock behind identity verification, against the started program, the DC stand-in, GreenMail
 * and the SMS-gateway stand-in. The free edition licenses no module, and the web steps
 * (/PasswordSelfService.do) and the mobile ones (/mPasswordSelfService.do) refuse: the tests begin
 * behind that check, in the steps' servlet of SecondFactorResetTest, with a session of their own.
 */
public class PasswordResetTest
{
	static Long jdoe;
	static GreenMail mail;
	static SMSGateway sms;

	@BeforeAll
	static void start() throws Exception
	{
		DomainUserSignInTest.start();
		jdoe = DomainUserSignInTest.jdoe;
		SecondFactorResetTest.serve("/resetBehindLicenceCheck", new SecondFactorResetTest.Steps());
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
		addKey();
		// the policy verifies by answers, a code and an authenticator app (ID_VERIFICATIONS 1 | 2 | 4)
		flags(2L, 7L);
		mail = new GreenMail(new ServerSetup(ProgramStartTest.freePort(), "127.0.0.1", "smtp"));
		mail.start();
		sms = SMSGateway.start(0);
		ADSMPersUtil.updateSyMParameter("MAIL_SERVER", "127.0.0.1");
		ADSMPersUtil.updateSyMParameter("MAIL_PORT", String.valueOf(mail.getSmtp().getPort()));
		ADSMPersUtil.updateSyMParameter("ADMIN_MAIL_ID", "admin@sample.local");
		// the verification mail carries the code, or the secure link when the policy sends links
		Hashtable notification = new Hashtable();
		notification.put("NOTIFICATION_IDS", new String[] {"4"});
		Hashtable text = new Hashtable();
		text.put("MAIL_CONTENT", "Your verification code is %confirmCode% or open %secureLink%");
		notification.put(4L, text);
		APCUtil.setPolNotVals(1L, notification);
		ADSMPersUtil.updateSyMParameter("SMS_SETTINGS", new JSONObject().put("SELECTED_PROVIDER", "TEST").put("URL", "http://127.0.0.1:" + sms.getPort() + "/send").toString());
	}

	@AfterAll
	static void stop() throws Exception
	{
		mail.stop();
		sms.stop();
		DomainUserSignInTest.stop();
	}

	/** jdoe's authenticator app. */
	static void addKey() throws Exception
	{
		DataObject dobj = CommonUtil.getPersistence().constructDataObject();
		Row key = new Row("SSPMobileAuthenticator");
		key.set("LOGIN_ID", jdoe);
		key.set("SECRET_KEY", "JBSWY3DPEHPK3PXP");
		dobj.addRow(key);
		CommonUtil.getPersistence().add(dobj);
	}

	/** The flags of the sample policy's module (2 ID_VERIFICATIONS, 3 VERIFICATION_CODE). */
	static void flags(Long module, Long value) throws Exception
	{
		Persistence pers = CommonUtil.getPersistence();
		DataObject dobj = pers.get("APCPolicyModule", new Criteria(Column.getColumn("APCPolicyModule", "POLICY_ID"), 1L, QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("APCPolicyModule", "MODULE_ID"), module, QueryConstants.EQUAL)));
		Row row = dobj.getFirstRow("APCPolicyModule");
		row.set("FLAG_VALUE", value);
		dobj.updateRow(row);
		pers.update(dobj);
	}

	/** Each test in a session of its own (the cookie kept by the JVM's cookie handler while the test runs). */
	@BeforeEach
	void newSession()
	{
		CookieHandler.setDefault(new CookieManager());
	}

	@AfterEach
	void noCookies()
	{
		CookieHandler.setDefault(null);
	}

	/** The step behind the licence check, its answer. */
	static String step(String... form) throws Exception
	{
		return get("/resetBehindLicenceCheck", null, form);
	}

	/** The page of the steps refused for want of the module's licence: the licence message. */
	static void assertRefused(String page)
	{
		assertTrue(page.contains("not licensed"), page);
	}

	/** The answers to the questions the page asks, as the form posts them. */
	static String[] answers(String page)
	{
		List<String> form = new ArrayList<String>();
		for (Object q : new JSONObject(page).getJSONArray("SEC_QUE_ANSWERED"))
		{
			form.add("answer");
			form.add(q.toString().contains("school") ? "hillside " : "Leeds");
		}
		return form.toArray(new String[0]);
	}

	static void bind(String password) throws Exception
	{
		ADHandler.bind(DomainHandler.getConfiguredValues("sample.local", 1L), "jdoe@sample.local", password);
	}

	/** The user named on the entry page of the operation: the page to choose how to verify. */
	static void identify(String operation) throws Exception
	{
		assertTrue(step("OPERATION", operation).contains("\"DEFAULT_DOMAIN\":\"sample.local\""));
		String page = step("userName", "jdoe", "domainName", "sample.local");
		assertTrue(page.contains("\"FORWARD\":\"ChooseVerifyMode\""), page);
	}

	static void assertStep(String forward, String page)
	{
		assertTrue(page.contains("\"FORWARD\":\"" + forward + "\""), page);
	}

	@Test
	void aForgottenPasswordIsResetBySecurityAnswers() throws Exception
	{
		assertRefused(get("/PasswordSelfService.do", null, "OPERATION", "reset"));
		identify("reset");
		String page = step("VerifyVia", "securityQA");
		assertStep("SecurityQA", page);
		assertStep("ResetPassword", step(answers(page)));
		assertStep("Result", step("password", "Reset@123", "AD", "enable"));
		bind("Reset@123");
		assertFalse(CommonUtil.getPersistence().get("SSPAuditLog", new Criteria(Column.getColumn("SSPAuditLog", "ACTION"), "audit.action.reset_pwd", QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("SSPAuditLog", "STATUS"), 1, QueryConstants.EQUAL))).isEmpty());
	}

	@Test
	void aForgottenPasswordIsResetByACodeSentByMail() throws Exception
	{
		identify("reset");
		assertStep("VerifyCode", step("VerifyVia", "verCode", "SendVia", "MAIL", "otherMail", "0"));
		String text = GreenMailUtil.getBody(mail.getReceivedMessages()[mail.getReceivedMessages().length - 1]);
		assertStep("ResetPassword", step("CONFIRMATION_CODE", text.replaceAll("(?s).*code is (\\d+).*", "$1")));
		assertStep("Result", step("password", "Mail@1234", "AD", "enable"));
		bind("Mail@1234");
	}

	@Test
	void aLockedAccountIsUnlockedByACodeSentBySMS() throws Exception
	{
		lock();
		identify("unlock");
		assertStep("VerifyCode", step("VerifyVia", "verCode", "SendVia", "SMS", "otherMobile", "1"));
		JSONObject text = sms.getMessages().getJSONObject(sms.getMessages().length() - 1);
		assertEquals("+1 555 0101", text.get("to"));
		assertStep("UnlockAccount", step("CONFIRMATION_CODE", text.getString("text").replaceAll(".*code is (\\d+).*", "$1")));
		assertStep("Result", step("save", "Unlock", "AD", "enable"));
		assertEquals("0", lockoutTime());
	}

	@Test
	void aForgottenPasswordIsResetByTheAuthenticatorAppsCode() throws Exception
	{
		identify("reset");
		assertStep("MobileAuthCode", step("VerifyVia", "authenticator"));
		long now = System.currentTimeMillis();
		assertStep("ResetPassword", step("CONFIRMATION_CODE", String.valueOf(PasswordSelfServiceTest.totp("JBSWY3DPEHPK3PXP", now)), "time", String.valueOf(now)));
		assertStep("Result", step("password", "Totp@1234", "AD", "enable"));
		bind("Totp@1234");
	}

	/** The link in the last mail. */
	static String link()
	{
		return GreenMailUtil.getBody(mail.getReceivedMessages()[mail.getReceivedMessages().length - 1]).replaceAll("(?s).*(http\\S+).*", "$1");
	}

	static void lock() throws Exception
	{
		Hashtable locked = new Hashtable();
		locked.put("lockoutTime", "133500000000000000");
		ADHandler.modifyObject(DomainHandler.getConfiguredValues("sample.local", 1L), UserUtil.getUserDNFrmAD("sample.local", "jdoe"), locked);
	}

	static String lockoutTime() throws Exception
	{
		return UserUtil.getUserObjectDetails("jdoe", "sample.local", new String[] {"lockoutTime"}).getProperty("lockoutTime");
	}

	@Test
	void aResetIsCompletedFromTheSecureLinkSentByMailAndTheLinkThenEnds() throws Exception
	{
		flags(3L, 8L);
		try
		{
			identify("reset");
			assertStep("Result", step("VerifyVia", "verCode", "SendVia", "MAIL", "otherMail", "0"));
			String link = link();
			newSession();
			// the link's token is checked and its steps taken up before the licence check refuses
			assertRefused(get(link, null));
			assertStep("ResetPassword", step());
			assertStep("Result", step("password", "Link@1234", "AD", "enable"));
			bind("Link@1234");
			newSession();
			assertTrue(get(link, null).contains("The link has expired"), "the link ends with the reset");
		}
		finally
		{
			flags(3L, 0L);
		}
	}

	/** A help desk's approval (the app API's selfServiceApproval) mails a link, at the server's access URL, that leads straight to the unlock. */
	@Test
	void anApprovedUnlockIsDoneFromTheMailedLink() throws Exception
	{
		for (String[] param : new String[][] {{"PROTOCOL", "http"}, {"SERVER_NAME", "localhost"}, {"PORT_NO", ProgramStartTest.base().replaceAll(".*:", "")}})
		{
			HashMap key = new HashMap();
			key.put("AGENT_ID", -1L);
			key.put("PARAM_NAME", param[0]);
			APCUtil.storeRow("SSPASCustomValues", key, Collections.singletonMap("PARAM_VALUE", param[1]));
		}
		lock();
		String sid = UserUtil.getUserObjectDetails("jdoe", "sample.local", new String[] {"objectSID"}).getProperty("objectSID");
		get("/api/PasswordSelfServiceAPI", null, "operation", "selfServiceApproval", "ACTION_TO_PERFORM", "unlock", "DOMAIN_NAME", "sample.local", "USERNAME", "jdoe", "OBJECT_SID", sid);
		assertRefused(get(link(), null));
		assertStep("UnlockAccount", step());
		assertStep("Result", step("save", "Unlock", "AD", "enable"));
		assertEquals("0", lockoutTime());
	}

	/** The mobile pages' steps need the module too; behind that check they are the web steps' classes, which the tests here take. */
	@Test
	void theMobileStepsAreRefusedWithoutTheLicence() throws Exception
	{
		assertRefused(get("/mPasswordSelfService.do", null, "OPERATION", "reset"));
	}

	/** Wrong answers count: the policy's second wrong try blocks the user, who cannot start again until unblocked. */
	@Test
	void wrongAnswersBlockTheUser() throws Exception
	{
		HashMap attempts = new HashMap();
		attempts.put("BLOCK_ATTEMPTS", 2);
		APCUtil.setRequestedPCValues(1L, "SSPSecurity", attempts);
		try
		{
			identify("reset");
			step("VerifyVia", "securityQA");
			assertTrue(step("answer", "no", "answer", "no").contains("enter_valid_answers"));
			assertTrue(step("answer", "no", "answer", "no").contains("account.blocked"));
			step("OPERATION", "reset");
			assertTrue(step("userName", "jdoe", "domainName", "sample.local").contains("account.blocked"));
		}
		finally
		{
			attempts.put("BLOCK_ATTEMPTS", 5);
			APCUtil.setRequestedPCValues(1L, "SSPSecurity", attempts);
			BlockUserUtil.resetBlockCount(1L, jdoe);
		}
	}

	/** A policy that verifies only by the authenticator app, which jdoe has not enrolled, refuses jdoe. */
	@Test
	void aUserWhoHasNotEnrolledIsRefused() throws Exception
	{
		flags(2L, 4L);
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("SSPMobileAuthenticator", "LOGIN_ID"), jdoe, QueryConstants.EQUAL));
		try
		{
			step("OPERATION", "reset");
			String page = step("userName", "jdoe", "domainName", "sample.local");
			assertTrue(page.contains("adssp.reset_unlock.accounts.not_reg_auth_app") && page.contains("\"FORWARD\":\"EnterUserRP\""), page);
		}
		finally
		{
			flags(2L, 7L);
			addKey();
		}
	}

	/** The domain's policy (minPwdLength 7) refuses a weak password: an error, and the old password stays. */
	@Test
	void aWeakPasswordIsRefused() throws Exception
	{
		identify("reset");
		step("VerifyVia", "authenticator");
		long now = System.currentTimeMillis();
		step("CONFIRMATION_CODE", String.valueOf(PasswordSelfServiceTest.totp("JBSWY3DPEHPK3PXP", now)), "time", String.valueOf(now));
		String page = step("password", "abc", "AD", "enable");
		assertTrue(page.contains("\"FORWARD\":\"Result\"") && page.contains("\"TYPE\":\"ERROR\""), page);
		assertThrows(Exception.class, () -> bind("abc"));
	}

	/** With the entry page's captcha asked for, a user named without the captcha's text is not looked up. */
	@Test
	void theEntryPagesCaptchaIsChecked() throws Exception
	{
		ADSMPersUtil.updateSyMParameter("SHOW_CAPTCHA_RUL_PAGE", "true");
		try
		{
			assertTrue(step("OPERATION", "reset").contains("\"HIDE_CAPTCHA_EUL\":\"0\""));
			String page = step("userName", "jdoe", "domainName", "sample.local", "DIGEST", "guess");
			assertTrue(page.contains("captcha.enter_img_text") && page.contains("\"FORWARD\":\"EnterUserRP\"") && !page.contains("\"USERNAME\":\"jdoe\""), page);
		}
		finally
		{
			ADSMPersUtil.updateSyMParameter("SHOW_CAPTCHA_RUL_PAGE", "false");
		}
	}

	/** With a help-desk workflow for the policy's reset, the verified user's reset goes to the linked help desk as a new request. */
	@Test
	void aResetWithAWorkflowBecomesAHelpDeskRequest() throws Exception
	{
		LinkedProduct desk = LinkedProduct.start(0);
		Persistence pers = CommonUtil.getPersistence();
		String[][] rows = {{"ADSWFProvider", "PROVIDER_ID", "9", "PROVIDER_NAME", "HelpDesk", "PROVIDER_CLASS", "none"},
			{"ADSWFConfiguration", "PROVIDER_ID", "9", "POLICY_ID", "1", "ACTION_KEY", "adssp.config.admin_tools.helpdesk.action_reset_pwd_unlock_account"},
			{"ADSProductSettings", "PRODUCT_NAME", "HelpDesk", "PROTOCOL", "http", "HOST", "localhost", "PORT", String.valueOf(desk.getPort())}};
		DataObject dobj = pers.constructDataObject();
		for (String[] values : rows)
		{
			Row row = new Row(values[0]);
			for (int i = 1; i < values.length; i += 2)
			{
				row.set(values[i], values[i + 1].matches("\\d+") ? (Object) Long.valueOf(values[i + 1]) : values[i + 1]);
			}
			dobj.addRow(row);
		}
		pers.add(dobj);
		try
		{
			identify("reset");
			String page = step("VerifyVia", "securityQA");
			assertStep("WFResetUnlock", step(answers(page)));
			page = step("save", "Send");
			assertTrue(page.contains("\"FORWARD\":\"Result\"") && page.contains("workflow.request_created"), page);
			assertTrue(desk.getReceived().toString().contains("OPERATION_NAME=ADD_REQUEST"), desk.getReceived().toString());
		}
		finally
		{
			desk.stop();
			pers.delete(new Criteria(Column.getColumn("ADSWFConfiguration", "PROVIDER_ID"), 9L, QueryConstants.EQUAL));
		}
	}
}
