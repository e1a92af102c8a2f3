package com.adventnet.sym.adsm;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.configuration.APCModuleHandler;
import com.adventnet.sym.adsm.common.server.configuration.IdentityVerifyHandler;
import com.adventnet.sym.adsm.common.server.configuration.PPEHandler;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.adventnet.sym.adsm.common.server.util.APCUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import host.sms.SMSGateway;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Scanner;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The administrator's policy pages through HTTP against the started program: identity verification,
 * security questions, the custom password policy and its dictionaries; what they store is read back
 * through the handlers that enrolment and reset use. Then the rules beneath them and the notifications
 * by mail (GreenMail) and SMS (the gateway stand-in).
 */
public class PolicyConfigurationTest
{
	static Long policyId;
	static String session;

	@BeforeAll
	static void start() throws Exception
	{
		ProgramStartTest.start();
		Persistence pers = CommonUtil.getPersistence();
		DataObject dobj = pers.constructDataObject();
		Row policy = new Row("PolicyConfiguration");
		policy.set("POLICY_NAME", "Test policy");
		policy.set("DOMAIN_NAME", "sample.local");
		for(String column : new String[]{"RESET_PASSWORD", "UNLOCK_ACCOUNT", "SELF_UPDATE", "CHANGE_PASSWORD"})
		{
			policy.set(column, "true");
		}
		dobj.addRow(policy);
		pers.add(dobj);
		policyId = (Long) policy.get("POLICY_ID");
		String signedIn = ProgramStartTest.get("/j_security_check", null, "j_username", "admin", "j_password", "admin");
		session = signedIn.substring(signedIn.lastIndexOf(' ') + 1);
	}

	@AfterAll
	static void stop() throws Exception
	{
		ProgramStartTest.stop();
	}

	static String get(String url, String... form) throws Exception
	{
		return ProgramStartTest.get(url, session, form);
	}

	@Test
	void theAdministratorSetsThePolicysIdentityVerification() throws Exception
	{
		String page = get("/IdentityVerify.do?methodToCall=show&policyId=" + policyId);
		assertTrue(page.contains("name=\"SECURITY_QA_AUTH\"") && page.contains("Test policy"), page);
		page = get("/IdentityVerify.do", "methodToCall", "update", "policyId", policyId.toString(), "policyName", "Test policy",
			"SECURITY_QA_AUTH", "1", "VERIFICATION_CODE", "1", "FORCE_SEC_MAIL", "1", "MAIL_VER", "1", "MAIL_SUB", "Your code",
			"MAIL_CONTENT", "Code %confirmCode%", "SMS_CONTENT", "unsent", "PRE_DEFINED_QUESTIONS", "3", "USER_DEFINED_QUESTIONS", "1",
			"QUES_MIN_LENGTH", "5", "QUES_MAX_LENGTH", "100", "ANS_MIN_LENGTH", "3", "ANS_MAX_LENGTH", "50");
		assertTrue(page.contains("Identity verification settings of policy Test policy updated successfully."), page);
		JSONObject flags = APCModuleHandler.getModuleFlagValues(policyId, "ID_VERIFICATIONS");
		assertEquals("1", flags.get("SECURITY_QA_AUTH"));
		assertEquals("1", flags.get("VERIFICATION_CODE"));
		assertEquals("0", flags.get("ENABLE_MOBILE_AUTH"));
		assertEquals("1", APCModuleHandler.getModuleFlagValues(policyId, "VERIFICATION_CODE").get("FORCE_SEC_MAIL"));
		Hashtable notifications = APCUtil.getPolNotVals(policyId, new String[]{"4", "5"});
		Hashtable mail = (Hashtable) notifications.get(4L);
		assertEquals(1L, mail.get("ENABLED"));
		assertEquals("Code %confirmCode%", mail.get("MAIL_CONTENT"));
		assertEquals(0L, ((Hashtable) notifications.get(5L)).get("ENABLED"));
		assertEquals(3, ((Number) PolicyHandler.getQASettings(policyId).get("PRE_DEFINED_QUESTIONS")).intValue());

		get("/IdentityVerify.do", "methodToCall", "setAdvancedIDV", "policyId", policyId.toString(), "MOBILE_FORMAT_ENABLE", "1",
			"MOBILE_FORMAT", "+1 ### ####", "PERMIT_QA_CONFIG", "1", "MAIL_SECURE_LINK", "1",
			"VERIFICATION_DETAILS", "{\"1\":{\"VERIFICATION_ID\":2,\"IS_MANDATORY\":true},\"2\":{\"VERIFICATION_ID\":1,\"IS_MANDATORY\":false}}");
		JSONObject advanced = new JSONObject(get("/IdentityVerify.do?methodToCall=getAdvancedIDV&policyId=" + policyId)).getJSONObject("ADVANCE_PROP");
		assertEquals("+1 ### ####", advanced.get("MOBILE_FORMAT"));
		assertEquals("sample.local", advanced.get("DOMAIN"));
		assertEquals("1", advanced.getJSONObject("ENROLLMENT").get("PERMIT_QA_CONFIG"));
		assertEquals("0", advanced.getJSONObject("VERIFICATION_CODE").get("FORCE_SEC_MAIL"), "the advanced save replaces the module's flags");
		assertEquals(2, advanced.getJSONObject("VERIFICATION_DETAILS").getJSONObject("1").getInt("VERIFICATION_ID"));
		assertEquals(Arrays.asList(IdentityVerifyHandler.CODE_VERIFICATION_ID), IdentityVerifyHandler.getMandatoryVerifyList(policyId, null));
		assertEquals("VerifyCode", IdentityVerifyHandler.getIdentityName(IdentityVerifyHandler.getMandatoryVerifyList(policyId, null).get(0)));
	}

	@Test
	void theAdministratorSetsThePolicysSecurityQuestions() throws Exception
	{
		get("/IdentityVerify.do?methodToCall=show&policyId=" + policyId);
		String id = get("/SecretQConfig.do", "policyId", policyId.toString(), "operation", "addQue", "addQuest", "Your first pet?").trim();
		assertTrue(get("/SecretQConfig.do", "policyId", policyId.toString(), "operation", "mandatory", "queIds", id).contains("Success"));
		get("/SecretQConfig.do", "policyId", policyId.toString(), "operation", "edit", "queIds", id, "ques", "The name of your first pet?");
		Properties question = (Properties) PolicyHandler.getQuestionDetails(policyId).get(0);
		assertEquals(Long.valueOf(id), question.get("QUESTION_ID"));
		assertEquals("The name of your first pet?", question.get("QUESTION_TEXT"));
		assertEquals("Yes", question.get("MANDATORY"));
		assertTrue(get("/SecretQConfig.do?policyId=" + policyId).contains("The name of your first pet?"));
		get("/SecretQConfig.do", "policyId", policyId.toString(), "operation", "delete", "queIds", id);
		assertTrue(PolicyHandler.getQuestionDetails(policyId).isEmpty());
	}

	@Test
	void theAdministratorSetsTheCustomPasswordPolicyAndItsDictionary() throws Exception
	{
		String dict = "words___" + policyId + ".txt";
		ArrayList<String> form = new ArrayList<String>(Arrays.asList("methodToCall", "saveValues", "policyId", policyId.toString(), "min", "8", "dict", dict));
		for(String name : new String[]{"max", "spl", "alpha", "mixed", "num", "pal", "rep_char", "char_from_name", "excluded", "ginaEnforce", "webEnforce",
			"mobileEnforce", "pLevel", "showOrHide", "minNoOfCond", "passPhMin", "unicodeChars", "incremental", "dictCheckType"})
		{
			form.addAll(Arrays.asList(name, "0"));
		}
		get("/PasswordPolicyEnforcer.do", form.toArray(new String[0]));
		assertTrue(get("/PasswordPolicyEnforcer.do?methodToCall=getAdvancedOptions&policyId=" + policyId).contains("<field>min=8</field>"));
		assertTrue(PPEHandler.getPwdPolicyForAgent(policyId).contains("min=8||"));

		form = new ArrayList<String>(Arrays.asList("methodToCall", "saveCustomMsg", "priority", "{&quot;POLICY_ID&quot;:" + policyId + ",&quot;min&quot;:1}"));
		for(String rule : new String[]{"min", "max", "spl", "alpha", "mixed", "num", "pal", "rep_char", "char_from_name", "excluded", "inc", "unic", "dict", "passPh"})
		{
			for(String client : new String[]{"Web", "Mob", "Gina"})
			{
				form.addAll(Arrays.asList(rule + client, rule.equals("min") && client.equals("Web") ? "At least 8 &amp; more" : ""));
			}
		}
		get("/PasswordPolicyEnforcer.do", form.toArray(new String[0]));
		JSONObject texts = new JSONObject(get("/PasswordPolicyEnforcer.do?methodToCall=getCustomMsg&pID=" + policyId));
		assertEquals("At least 8 & more", texts.get("minWeb"));
		assertEquals(1, texts.length());
		assertEquals("At least 8 & more", PPEHandler.getPwdPolCustomText(policyId, "WEB").get("min"));

		String page = upload("/PasswordPolicyEnforcer.do", "words.txt", "secret\npassword\n", "methodToCall", "saveFile", "pID", policyId.toString());
		assertTrue(page.contains("<li>" + dict + "</li>"), page);
		assertEquals(new JSONArray("[\"secret\",\"password\"]").toString(), get("/PasswordPolicyEnforcer.do?methodToCall=getDictWords&dictName=" + dict).trim());
		assertEquals(2, PPEHandler.getDictWords(new JSONObject().put("dict", dict)).length());
		get("/PasswordPolicyEnforcer.do", "methodToCall", "deleteDict", "dictToDelete", dict);
		assertFalse(get("/PasswordPolicyEnforcer.do?methodToCall=view").contains(dict));
	}

	/** A multipart POST of the fields and one file in the field dictFile; the answer's body. */
	static String upload(String url, String fileName, String content, String... fields) throws Exception
	{
		String boundary = "----cfg" + System.nanoTime();
		StringBuilder body = new StringBuilder();
		for(int i = 0; i < fields.length; i += 2)
		{
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"dictFile\"; filename=\"").append(fileName)
			.append("\"\r\nContent-Type: text/plain\r\n\r\n").append(content).append("\r\n--").append(boundary).append("--\r\n");
		HttpURLConnection c = (HttpURLConnection) new URL(ProgramStartTest.base() + url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", session);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try(OutputStream out = c.getOutputStream())
		{
			out.write(body.toString().getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
		try(InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8"))
		{
			return s.useDelimiter("\\A").next();
		}
	}

	@Test
	void settingsAreStoredPerPolicyWithDefaultsAndFlagsAsBits() throws Exception
	{
		ArrayList<String> columns = new ArrayList<String>(Arrays.asList("SESSION_EXPIRY_TIME", "HIDE_ANSWER", "MOBILE_FORMAT"));
		Hashtable values = APCUtil.getRequiredPCValues(policyId, columns, "SSPSecurity");
		assertEquals("-1", values.get("SESSION_EXPIRY_TIME"));
		HashMap changed = new HashMap();
		changed.put("HIDE_ANSWER", "1");
		changed.put("MOBILE_FORMAT", null);
		APCUtil.setRequestedPCValues(policyId, "SSPSecurity", changed);
		values = APCUtil.getRequiredPCValues(policyId, columns, "SSPSecurity");
		assertEquals("1", values.get("HIDE_ANSWER"));
		assertFalse(values.containsKey("MOBILE_FORMAT"));
		IdentityVerifyHandler.setMandatory(policyId, IdentityVerifyHandler.RADIUS_VERIFICATION_ID, true);
		assertFalse(IdentityVerifyHandler.getMandatoryVerifyList(policyId, null).contains(IdentityVerifyHandler.RADIUS_VERIFICATION_ID), "a disabled method is never mandatory");
		long bits = APCModuleHandler.getModuleBitValue(APCModuleHandler.getModuleId("ID_VERIFICATIONS"), policyId);
		JSONObject flags = APCModuleHandler.getModuleFlagValues(policyId, "ID_VERIFICATIONS");
		for(String flag : new String[]{"SECURITY_QA_AUTH", "VERIFICATION_CODE", "ENABLE_MOBILE_AUTH", "DUO_WEB", "RSA", "RADIUS"})
		{
			assertEquals("1".equals(flags.get(flag)), (bits & flagBit(flag)) != 0, flag);
		}
	}

	private static long flagBit(String flag)
	{
		return 1L << Arrays.asList("SECURITY_QA_AUTH", "VERIFICATION_CODE", "ENABLE_MOBILE_AUTH", "DUO_WEB", "RSA", "RADIUS").indexOf(flag);
	}

	@Test
	void aUserIsBlockedAfterTheFailuresThePolicyAllows() throws Exception
	{
		Long loginId = 7001L;
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("SSPBlockedUsers", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		for(int i = 1; i < 5; i++)
		{
			assertEquals(true, APCUtil.enrollBlocking(loginId, policyId, false, "audit.action.verification_code", null).get("STATUS"));
		}
		assertEquals(true, APCUtil.enrollBlocking(loginId, policyId, true, "audit.action.verification_code", null).get("STATUS"), "a success clears the failures");
		Properties prop = null;
		for(int i = 0; i < 5; i++)
		{
			prop = APCUtil.enrollBlocking(loginId, policyId, false, "audit.action.verification_code", null);
		}
		assertEquals(false, prop.get("STATUS"));
		assertEquals("adssp.security.que.rp.ua.page.account.blocked", prop.get("statusMsg"));
		assertEquals(true, APCUtil.isUserBlocked(policyId, loginId).get(0));
		assertEquals(false, APCUtil.enrollBlocking(loginId, policyId, true, "audit.action.verification_code", null).get("STATUS"), "a blocked user stays blocked");
	}

	@Test
	void theCodeGoesByMailAndSMSToTheUsersDirectoryAddresses() throws Exception
	{
		int port;
		try(ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		GreenMail mailServer = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		mailServer.start();
		SMSGateway gateway = SMSGateway.start(0);
		try
		{
			ADSMPersUtil.updateSyMParameter("MAIL_SERVER", "127.0.0.1");
			ADSMPersUtil.updateSyMParameter("MAIL_PORT", String.valueOf(port));
			ADSMPersUtil.updateSyMParameter("ADMIN_MAIL_ID", "admin@sample.local");
			ADSMPersUtil.updateSyMParameter("SMS_SETTINGS", new JSONObject().put("SELECTED_PROVIDER", "TEST").put("URL", "http://127.0.0.1:" + gateway.getPort() + "/send").toString());
			Hashtable details = new Hashtable();
			details.put("NOTIFICATION_IDS", new String[]{"4", "5"});
			Hashtable mail = new Hashtable();
			mail.put("ENABLED", 1L);
			mail.put("SUBJECT", "Code for %userName%");
			mail.put("MAIL_CONTENT", "Your code is %confirmCode%");
			details.put(4L, mail);
			Hashtable sms = new Hashtable(mail);
			sms.remove("SUBJECT");
			details.put(5L, sms);
			APCUtil.setPolNotVals(policyId, details);
			long sent = ServerUtil.getSMSSentCount("TEST");
			Hashtable values = new Hashtable();
			values.put("confirmCode", "482913");
			assertEquals("adssp.common.text.mail_sent_success", PolicyNotifications.sendNotification("sample.local", "jdoe", policyId, new ArrayList<Long>(Arrays.asList(4L)), values));
			assertEquals("adssp.common.text.smssent", PolicyNotifications.sendNotification("sample.local", "jdoe", policyId, new ArrayList<Long>(Arrays.asList(5L)), values));
			MimeMessage message = mailServer.getReceivedMessages()[0];
			assertEquals("Code for jdoe", message.getSubject());
			assertEquals("jdoe@sample.local", message.getAllRecipients()[0].toString());
			assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getBody(message).contains("Your code is 482913"));
			JSONObject text = gateway.getMessages().getJSONObject(0);
			assertEquals("+1 555 0100", text.get("to"));
			assertEquals("Your code is 482913", text.get("text"));
			assertEquals(sent + 1, ServerUtil.getSMSSentCount("TEST"));

			values.put("mobileNumber", "+1 555 0199");
			int closed;
			try(ServerSocket free = new ServerSocket(0))
			{
				closed = free.getLocalPort();
			}
			ADSMPersUtil.updateSyMParameter("SMS_SETTINGS", new JSONObject().put("SELECTED_PROVIDER", "TEST").put("URL", "http://127.0.0.1:" + closed + "/send").toString());
			assertEquals("adssp.common.text.sms_not_sent", PolicyNotifications.sendNotification("sample.local", "jdoe", policyId, new ArrayList<Long>(Arrays.asList(5L)), values));
		}
		finally
		{
			mailServer.stop();
			gateway.stop();
		}
	}
}
