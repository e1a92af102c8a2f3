package com.adventnet.sym.adsm;

import static com.adventnet.sym.adsm.ProgramStartTest.get;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.TestDatabase;
import com.adventnet.sym.adsm.common.server.admin.AuditAPI;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import host.ad.DomainController;

/**
 * The report jobs against the started program over HTTP (the expiry task through the task engine),
 * with the sample domain on the domain-controller stand-in, loaded into its tables, and GreenMail.
 */
class ReportsTest
{
	static final String DOMAIN = "sample.local";
	static Starter starter;
	static DomainController dc;
	static GreenMail smtp;
	/**
	 * Persistence handle shared by the row helpers and the assertions that read tables directly.
	 */
	static Persistence per;
	/**
	 * Cookie from signIn(), sent by page() with every request.
	 */
	static String session;

	@BeforeAll
	static void start() throws Exception
	{
		File home = TestDatabase.usePostgres();
		// The directory has to be up before domain discovery reads it further down.
		dc = DomainController.start(10389);
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		per = CommonUtil.getPersistence();
		// Clears state left by earlier runs so that counts such as total 2 hold. Report 399 is
		// given a listener class that anUnknownListenerClassGeneratesNothing expects to fail.
		sql("DELETE FROM StaleAccountUsers", "DELETE FROM ADSMReportGeneration", "DELETE FROM ADSMNotificationAudit",
			"DELETE FROM AaaLogin WHERE DOMAINNAME IS NOT NULL", "DELETE FROM ADSMAttributes WHERE TABLE_NAME = 'ADSMUserCustomDetails'",
			"ALTER TABLE ADSMUserCustomDetails DROP COLUMN IF EXISTS CUSTOM_EMPLOYEE_ID", "DELETE FROM ADSMReports WHERE REPORT_ID = 399",
			"INSERT INTO ADSMReports (REPORT_ID, REPORT_NAME, CLASS_NAME) VALUES (399, 'x', 'com.adventnet.sym.adsm.common.webclient.reports.NoSuchListener')");
		// the seeded sample domain, on the shared port of the domain controller stand-in
		DataObject seeded = per.get("ADSMDomainConfiguration", row("ADSMDomainConfiguration", "DOMAIN_NAME", DOMAIN));
		// Updates the seeded row if there is one, or else builds a new row that is added below.
		Row domain = seeded.isEmpty() ? new Row("ADSMDomainConfiguration") : seeded.getFirstRow("ADSMDomainConfiguration");
		String[][] values = {{"DOMAIN_NAME", DOMAIN}, {"DOMAIN_DNS_NAME", DOMAIN}, {"DOMAIN_DISPLAY_NAME", DOMAIN}, {"DOMAIN_FLAT_NAME", "SAMPLE"},
			{"DEFAULT_NAMING_CONTEXT", DomainController.BASE_DN}, {"HOST_NAME", "127.0.0.1"}, {"USER_NAME", "SAMPLE\\Administrator"}, {"PASSWORD", "Admin@123"}};
		for (String[] v : values)
		{
			domain.set(v[0], v[1]);
		}
		domain.set("LDAP_PORT", dc.getPort());
		if (seeded.isEmpty())
		{
			add(domain);
		}
		else
		{
			seeded.updateRow(domain);
			per.update(seeded);
		}
		// Loads the directory's users into the domain's user table that guids() and the report
		// pages read.
		DomainHandler.startDomainDiscovery(false);
		String[][] mail = {{"MAIL_SERVER", "127.0.0.1"}, {"MAIL_PORT", String.valueOf(smtp.getSmtp().getPort())}, {"ADMIN_MAIL_ID", "admin@example.test"}};
		for (String[] setting : mail)
		{
			ADSMPersUtil.updateSyMParameter(setting[0], setting[1]);
		}
		// Has no hosts and no shutdown port, since stop() calls starter.stop() directly; polling
		// every 3600000 ms (one hour) leaves task runs to executeNow.
		Files.write(new File(home, "conf/launcher.conf").toPath(), Arrays.asList("port=0", "shutdown.port=-1",
			"webapp=" + new File("src/main/webapp").getAbsolutePath(), "db.home=/usr/lib/postgresql/15",
			"services=com.adventnet.sym.adsm.service.ADSMService", "scheduler=com.adventnet.taskengine.internal.SchedulerBean", "scheduler.poll.millis=3600000"));
		starter = new Starter();
		starter.start();
		session = signIn();
	}

	static String signIn() throws Exception
	{
		// Builds a full URL because ProgramStartTest.base() reads ProgramStartTest's own starter,
		// not this class's.
		String signedIn = get(url("/j_security_check"), null, "j_username", "admin", "j_password", "admin");
		return signedIn.substring(signedIn.lastIndexOf(' ') + 1);
	}

	@AfterAll
	static void stop() throws Exception
	{
		starter.stop();
		smtp.stop();
		dc.stop();
		// Clears the mail server setting, which still points at the GreenMail server that was just
		// stopped.
		ADSMPersUtil.updateSyMParameter("MAIL_SERVER", null);
	}

	static String url(String path)
	{
		return "http://localhost:" + starter.getPort() + path;
	}

	static String page(String path, String... form) throws Exception
	{
		return get(url(path), session, form);
	}

	/**
	 * Runs the statements in order on one connection; the first failure throws and skips the rest.
	 */
	static void sql(String... statements) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement())
		{
			for (String s : statements)
			{
				st.execute(s);
			}
		}
	}

	/**
	 * Callers read generated keys such as USER_ID or SCHEDULE_ID from the returned row after the
	 * add.
	 */
	static Row add(Row row) throws Exception
	{
		DataObject dobj = per.constructDataObject();
		dobj.addRow(row);
		per.add(dobj);
		return row;
	}

	/**
	 * Takes column, value pairs; an odd count fails at columnsAndValues[i + 1].
	 */
	static Row row(String table, Object... columnsAndValues)
	{
		Row row = new Row(table);
		for (int i = 0; i < columnsAndValues.length; i += 2)
		{
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		return row;
	}

	/** A domain user holding a licence seat (behind the licence's seat check). */
	static Long licensed(String name) throws Exception
	{
		Row user = add(row("AaaUser", "FIRST_NAME", name));
		// The DOMAINNAME ties the login to the sample domain; the setup and
		// theLicencesOfUsersGoneFromTheDirectoryAreReclaimed delete such logins by that column.
		return (Long) add(row("AaaLogin", "USER_ID", user.get("USER_ID"), "NAME", name, "DOMAINNAME", DOMAIN)).get("LOGIN_ID");
	}

	static List<MimeMessage> mailsTo(String address) throws Exception
	{
		List<MimeMessage> mails = new ArrayList<MimeMessage>();
		for (MimeMessage m : smtp.getReceivedMessages())
		{
			// Compares only the first recipient. The inbox keeps every mail from earlier tests, so
			// callers use addresses that belong to one test or check subjects.
			if (m.getAllRecipients()[0].toString().equals(address))
			{
				mails.add(m);
			}
		}
		return mails;
	}

	@Test
	void licensedUsersAreListedPreviewedAndRemovedFreeingTheirSeats() throws Exception
	{
		Long jdoe = licensed("jdoe");
		Long asmith = licensed("asmith");
		// The seat count is read before the delete, and one fewer is expected afterwards.
		int seats = ADMPUserHandler.getADMPUsersCount();
		String list = page("/LicensedUsersAction.do?methodToCall=report&isInit=true&domainName=" + DOMAIN);
		assertTrue(list.contains("<span id=\"total\">2</span>") && list.contains(">jdoe<") && list.contains(">asmith<"), list);
		String preview = page("/LicensedUsersAction.do?methodToCall=getPreviewListToDelete&selUsers=" + jdoe);
		assertEquals("[\"jdoe\"]", new JSONObject(preview).getJSONArray("users").toString(), preview);
		String deleted = page("/LicensedUsersAction.do", "methodToCall", "deleteLoggedUsers", "domainName", DOMAIN, "selectedIds", jdoe.toString());
		assertTrue(deleted.contains("Done") && deleted.contains(">asmith<") && !deleted.contains(">jdoe<"), deleted);
		assertEquals(seats - 1, ADMPUserHandler.getADMPUsersCount());
		// paging: the second page of one row holds the second user by name
		String second = page("/LicensedUsersAction.do?methodToCall=report&domainName=" + DOMAIN + "&RANGE=1&FROM_INDEX=1");
		// Only asmith is left after the delete, so the total is 1, and FROM_INDEX=1 with RANGE=1
		// starts past that one row.
		assertTrue(second.contains("<span id=\"total\">1</span>") && !second.contains(">asmith<"), second);
		// jdoe was removed through the page, so only asmith needs cleaning up.
		per.delete(row("AaaLogin", "LOGIN_ID", asmith));
	}

	@Test
	void theSoonToExpireTaskMailsTheUsersWhosePasswordExpiresWithinTheDays() throws Exception
	{
		long day = 86400000L, now = System.currentTimeMillis();
		LDAPConnection ldap = new LDAPConnection("127.0.0.1", dc.getPort(), "Administrator@sample.local", "Admin@123");
		// The value is a negative span in 100-nanosecond units: 42 days × 86400000 ms × 10000.
		ldap.modify(DomainController.BASE_DN, new Modification(ModificationType.REPLACE, "maxPwdAge", String.valueOf(-42 * day * 10000)));
		// jdoe's password expires a minute within the 7 days, asmith's a minute after them
		ldap.modify("CN=John Doe,OU=Sales," + DomainController.BASE_DN, pwdLastSet(now - 35 * day - 60000));
		// With the 42-day maximum, 35 days ago plus or minus one minute puts expiry at 7 days
		// minus or plus one minute from now.
		ldap.modify("CN=Anna Smith,OU=Dev,OU=Engineering," + DomainController.BASE_DN, pwdLastSet(now - 35 * day + 60000));
		ldap.close();
		Row schedule = add(row("Schedule", "SCHEDULE_NAME", "Expiry notification"));
		Object scheduleId = schedule.get("SCHEDULE_ID");
		Row task = add(row("Task_Input", "SCHEDULE_ID", scheduleId, "TASK_ID", 2L, "ADMIN_STATUS", 4, "SCHEDULE_TIME", 0L));
		add(row("SoonToExpireNotification", "SCHEDULE_ID", scheduleId, "NOTIFY_TYPE_ID", 1L, "MAX_CONFIG_DAYS", 7, "NOTIFY_PWD_EXPIRED_USERS", false,
			"MAIL_SUBJECT", "Your password expires soon", "MAIL_CONTENT", "%userName%, your password expires in %days% days."));
		add(row("ADSMScheduleDomainMapping", "SCHEDULE_ID", scheduleId, "DOMAIN_NAME", DOMAIN));

		// The assertions follow directly, so they rely on the task having finished by the time
		// executeNow returns.
		new SchedulerBean().executeNow((Long) task.get("INSTANCE_ID"));

		List<MimeMessage> jdoe = mailsTo("jdoe@sample.local");
		assertEquals(1, jdoe.size());
		assertEquals("Your password expires soon", jdoe.get(0).getSubject());
		// %userName% is replaced by the display name "John Doe" rather than the login, and %days%
		// by 7.
		assertTrue(GreenMailUtil.getBody(jdoe.get(0)).contains("John Doe, your password expires in 7 days."));
		assertTrue(mailsTo("asmith@sample.local").isEmpty());
		DataObject audit = per.get("ADSMNotificationAudit", row("ADSMNotificationAudit", "SCHEDULE_ID", scheduleId));
		assertEquals(1, audit.size("ADSMNotificationAudit"));
		assertEquals("jdoe", audit.getFirstValue("ADSMNotificationAudit", "LOGIN_NAME"));
		assertTrue(per.get("Schedule", row("Schedule", "SCHEDULE_ID", scheduleId)).isEmpty(), "the run-once entry is removed");
	}

	@Test
	void aDomainWhosePasswordsNeverExpireMailsNoOneThatItsPasswordExpired() throws Exception
	{
		LDAPConnection ldap = new LDAPConnection("127.0.0.1", dc.getPort(), "Administrator@sample.local", "Admin@123");
		// Long.MIN_VALUE is the maximum age this test treats as passwords never expiring.
		ldap.modify(DomainController.BASE_DN, new Modification(ModificationType.REPLACE, "maxPwdAge", String.valueOf(Long.MIN_VALUE)));
		try
		{
			Object scheduleId = add(row("Schedule", "SCHEDULE_NAME", "Expired notification")).get("SCHEDULE_ID");
			Row task = add(row("Task_Input", "SCHEDULE_ID", scheduleId, "TASK_ID", 2L, "ADMIN_STATUS", 4, "SCHEDULE_TIME", 0L));
			add(row("SoonToExpireNotification", "SCHEDULE_ID", scheduleId, "NOTIFY_TYPE_ID", 1L, "MAX_CONFIG_DAYS", 7, "NOTIFY_PWD_EXPIRED_USERS", true,
				"MAIL_SUBJECT", "Your password has expired", "MAIL_CONTENT", "%userName%, your password has expired."));
			add(row("ADSMScheduleDomainMapping", "SCHEDULE_ID", scheduleId, "DOMAIN_NAME", DOMAIN));
			new SchedulerBean().executeNow((Long) task.get("INSTANCE_ID"));
			// jdoe may hold mails from other tests, so the check is on subjects rather than a
			// count.
			for (MimeMessage m : mailsTo("jdoe@sample.local"))
			{
				assertNotEquals("Your password has expired", m.getSubject());
			}
		}
		finally
		{
			// Removes the attribute so that tests run later read no maximum age from this one.
			ldap.modify(DomainController.BASE_DN, new Modification(ModificationType.DELETE, "maxPwdAge"));
			ldap.close();
		}
	}

	/** The OBJECT_GUID of each user of the sample domain's table by account name. */
	static Map<String, String> guids() throws Exception
	{
		String table = CommonUtil.getDomainUserTableName(DOMAIN);
		Map<String, String> guids = new HashMap<String, String>();
		// A null criteria row reads every row of the table; the map is keyed by SAM_ACCOUNT_NAME.
		for (Iterator it = per.get(table, (Row) null).getRows(table); it.hasNext();)
		{
			Row user = (Row) it.next();
			guids.put((String) user.get("SAM_ACCOUNT_NAME"), (String) user.get("OBJECT_GUID"));
		}
		return guids;
	}

	@Test
	void domainUsersAreRestrictedAllowedAgainAndExported() throws Exception
	{
		Map<String, String> guid = guids();
		String none = page("/RestrictUsers.do?selectedTab=admin&selectedTile=RestrictUsersSettings&methodToCall=restrictUsersList&init=true&ouInitialise=true&searchString=");
		assertTrue(none.contains("<span id=\"total\">0</span>"), none);
		String started = page("/RestrictUsers.do?methodToCall=generate&reportId=301&action=generate");
		assertTrue(started.contains("id=\"generationId\""), started);
		// paging: two rows a page, by account name
		String first = page("/RestrictUsers.do?methodToCall=generate&action=RestrictShowList&RANGE=2&FROM_INDEX=0");
		// Sorted by account name, the three users run Administrator, asmith, jdoe, so a page of 2
		// from index 0 stops before jdoe.
		assertTrue(first.contains("<span id=\"total\">3</span>") && first.contains(">Administrator<") && first.contains(">asmith<") && !first.contains(">jdoe<"), first);
		String second = page("/RestrictUsers.do?methodToCall=generate&action=RestrictShowList&RANGE=2&FROM_INDEX=2");
		assertTrue(second.contains(">jdoe<") && !second.contains(">asmith<"), second);
		// all of the generation but the user unticked after the select-all
		page("/RestrictUsers.do", "methodToCall", "toRestrict", "SELECT_ALL", "true", "deselectedIds", guid.get("Administrator"));
		String restricted = page("/RestrictUsers.do?methodToCall=restrictUsersList&init=true&searchString=");
		assertTrue(restricted.contains("<span id=\"total\">2</span>") && restricted.contains(">jdoe<") && restricted.contains(">asmith<")
			&& !restricted.contains(">Administrator<"), restricted);
		// Allowing jdoe again leaves asmith as the one restricted user.
		String allowed = page("/RestrictUsers.do", "methodToCall", "restrictUsersList", "action", "allowAccess", "selectedIds", guid.get("jdoe"));
		assertTrue(allowed.contains("adssp.admin.general.restricted_users.status.message") && allowed.contains("<span id=\"total\">1</span>") && !allowed.contains(">jdoe<"), allowed);
		// each export path by its report id: the restricted users, and the generation through its listener
		String csv = page("/RestrictUsers.do?methodToCall=exportReport&reportId=306&fileFormat=csv");
		assertTrue(csv.contains("Restricted users") && csv.contains("asmith,Anna Smith,sample.local/Engineering/Dev") && !csv.contains("jdoe"), csv);
		String generated = page("/RestrictUsers.do?methodToCall=exportReport&reportId=301&fileFormat=csv");
		assertTrue(generated.contains("jdoe,John Doe,sample.local/Sales") && generated.contains("Administrator"), generated);
	}

	@Test
	void anUnknownListenerClassGeneratesNothing() throws Exception
	{
		int generations = per.get("ADSMReportGeneration", (Row) null).size("ADSMReportGeneration");
		// A fresh session is used, and the generation count must not change.
		String page = get(url("/RestrictUsers.do?methodToCall=generate&reportId=399&action=generate"), signIn());
		assertFalse(page.contains("id=\"generationId\""), page);
		assertEquals(generations, per.get("ADSMReportGeneration", (Row) null).size("ADSMReportGeneration"));
	}

	@Test
	void theLicencesOfUsersGoneFromTheDirectoryAreReclaimed() throws Exception
	{
		// jdoe exists in the directory and "gone" does not, so only "gone" shows up as a deleted
		// user.
		licensed("jdoe");
		licensed("gone");
		String list = page("/RestrictUsers.do?methodToCall=generateDeletedUsers&domainName=" + DOMAIN);
		assertTrue(list.contains("<span id=\"total\">1</span>") && list.contains(">gone<") && !list.contains(">jdoe<"), list);
		// selectedIds carries login names here, not IDs.
		String done = page("/RestrictUsers.do", "methodToCall", "generateDeletedUsers", "domainName", DOMAIN, "doRestrict", "true", "selectedIds", "gone");
		assertTrue(done.contains("Done") && done.contains("<span id=\"total\">0</span>"), done);
		assertTrue(per.get("AaaLogin", row("AaaLogin", "NAME", "gone")).isEmpty());
		assertFalse(per.get("AaaLogin", row("AaaLogin", "NAME", "jdoe")).isEmpty());
		sql("DELETE FROM AaaLogin WHERE DOMAINNAME IS NOT NULL");
	}

	/** The attachments of the one mail to the address, by file name. */
	static Map<String, byte[]> attachments(String address) throws Exception
	{
		List<MimeMessage> mails = mailsTo(address);
		assertEquals(1, mails.size());
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		MimeMultipart parts = (MimeMultipart) mails.get(0).getContent();
		// Part 0 is taken as the message text; every later part is stored by its file name.
		for (int i = 1; i < parts.getCount(); i++)
		{
			files.put(parts.getBodyPart(i).getFileName(), IOUtils.toByteArray(parts.getBodyPart(i).getInputStream()));
		}
		return files;
	}

	@Test
	void aReportIsMailedAsAZip() throws Exception
	{
		// The restricted-users list is opened in this session before report 306 is mailed.
		page("/RestrictUsers.do?methodToCall=restrictUsersList&init=true&searchString=");
		String status = page("/MailReportAction.do", "methodToCall", "mailReport", "reportId", "306", "fileFormat", "csv", "isZip", "true",
			"mailIds", "boss@example.test", "adSub", "Restricted users", "adMsg", "Attached.");
		assertTrue(status.contains("<STATUS_TYPE>sucessMsg</STATUS_TYPE>"), status);
		byte[] zip = attachments("boss@example.test").get("adssp-reports.zip");
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
		{
			// The entry is named after the report title, an underscore and the domain, then the
			// format's extension.
			assertEquals("Restricted users_sample.local.csv", in.getNextEntry().getName());
		}
	}

	@Test
	void theNotificationAuditIsExportedWithItsLabels() throws Exception
	{
		// The row stores label keys; the CSV is expected to show the labels, e.g. the title key as
		// "Password soon to expire".
		add(row("ADSMNotificationAudit", "LOGIN_NAME", "jdoe", "DOMAIN_NAME", DOMAIN, "ACTION_NAME", "adssp.reports.soon_to_expire.pwd.title",
			"NOTIFY_TYPE", "adssp.reports.audit_rep.notify_type.mail", "STATUS", "adssp.common.text.success", "SENT_TIME", System.currentTimeMillis()));
		String status = page("/MailReportAction.do", "methodToCall", "mailReport", "reportId", "120", "fileFormat", "csv", "mailIds", "auditor@example.test",
			"adSub", "", "adMsg", "");
		assertTrue(status.contains("sucessMsg"), status);
		String csv = new String(attachments("auditor@example.test").get("Notification audit_sample.local.csv"), "UTF-8");
		assertTrue(csv.contains("Notification audit") && csv.contains("Notify type"), csv);
		assertTrue(csv.contains("jdoe,Password soon to expire,") && csv.contains(",sample.local,") && csv.contains("Mail"), csv);
	}

	/** The status of an Ajax answer of the custom attribute page: its type and its JSON. */
	static JSONObject status(String xml, String type)
	{
		assertTrue(xml.contains("<status type=\"" + type + "\">"), xml);
		// Takes the text between the first "> and </status> and turns &quot; back into quotes,
		// e.g. <status type="success">{&quot;MESSAGE&quot;:…}</status>.
		return new JSONObject(xml.substring(xml.indexOf("\">") + 2, xml.indexOf("</status>")).replace("&quot;", "\""));
	}

	@Test
	void aCustomAttributeIsDefinedEditedAndDeletedOnceNoLayoutShowsIt() throws Exception
	{
		// Saving objectGUID as a custom attribute is refused.
		assertEquals("adssp_config_su_custom_attrib_cant_modify",
			status(page("/CustomAction.do", "methodToCall", "save", "LDAP_NAME", "objectGUID", "DATA_TYPE", "String"), "error").getString("MESSAGE"));
		JSONObject saved = status(page("/CustomAction.do", "methodToCall", "save", "LDAP_NAME", "employeeID", "DISPLAY_NAME", "Employee ID", "DATA_TYPE", "String"), "success");
		assertEquals("adssp_successfully_added", saved.getString("MESSAGE"));
		String fieldId = saved.getString("FIELD_ID"), actionId = saved.getString("ACTION_ID");
		status(page("/CustomAction.do", "methodToCall", "edit", "LDAP_NAME", "employeeID", "FIELD_ID", fieldId, "DISPLAY_NAME", "Staff number"), "success");
		assertEquals("Staff number", per.get("ADSMAttributes", row("ADSMAttributes", "ATTRIB_LDAP_NAME", "employeeID")).getFirstValue("ADSMAttributes", "ATTRIB_DISP_NAME"));
		// A layout field that references the attribute's action blocks the delete until the layout
		// is removed.
		Row layout = add(row("ADSMLayout", "POLICY_ID", 1L));
		add(row("ADSMLayoutFields", "LAYOUT_ID", layout.get("LAYOUT_ID"), "ACTION_ID", Long.valueOf(actionId)));
		assertEquals("adssp_su_custom_field_in_layout",
			status(page("/CustomAction.do", "methodToCall", "delete", "FIELD_ID", fieldId, "ACTION_ID", actionId), "error").getString("MESSAGE"));
		per.delete(layout);
		JSONObject deleted = status(page("/CustomAction.do", "methodToCall", "delete", "FIELD_ID", fieldId, "ACTION_ID", actionId), "success");
		assertEquals(actionId, deleted.get("ACTION_ID").toString());
		assertTrue(per.get("ADSMAttributes", row("ADSMAttributes", "ATTRIB_LDAP_NAME", "employeeID")).isEmpty());
		// The delete also drops the CUSTOM_EMPLOYEE_ID column that the setup removes if it is left
		// over.
		assertNull(MetaDataUtil.getTableDefinitionByName("ADSMUserCustomDetails").getColumnDefinitionByName("CUSTOM_EMPLOYEE_ID"));
	}

	@Test
	void aSelfServiceAttemptIsAuditedWithItsReasonClientAndAccessMode() throws Exception
	{
		Map<String, String> calls = new HashMap<String, String>();
		calls.put("getHeader", "127.0.0.1");
		calls.put("getRemoteAddr", "127.0.0.1");
		calls.put("getServletPath", "/m/ValidateUser.do");
		// Each call returns the map's value for the method name or null, so getHeader gives the
		// same answer for any header name.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpServletRequest.class},
			(proxy, method, args) -> calls.get(method.getName()));
		AuditAPI.getInstance().addUserAttemptsAuditLog(request, "jdoe", DOMAIN, "adssp.common.text.reset_password", "adssp.login.common.error.acc_has_locked");
		Row attempt = per.get("SSPUserAttemptsAudit", row("SSPUserAttemptsAudit", "LOGIN_NAME", "jdoe")).getFirstRow("SSPUserAttemptsAudit");
		// The error key that is passed in is stored under a different report key.
		assertEquals("adssp.reports.audit_report.user_attempts.error.acc_locked", attempt.get("ERROR_MESSAGE"));
		assertEquals(0, ((Number) attempt.get("STATUS")).intValue());
		assertEquals("127.0.0.1", attempt.get("IP"));
		// The "/m/" servlet path is expected to be recorded as the mobile access mode.
		assertEquals("adssp.reports.audit.access_mode.mobile", attempt.get("ACCESS_MODE"));
		// behind a chain of proxies the last hop is the client
		calls.put("getHeader", "203.0.113.9, 198.51.100.7");
		// Passing a null error key records the attempt with no error message.
		AuditAPI.getInstance().addUserAttemptsAuditLog(request, "asmith", DOMAIN, "adssp.common.text.reset_password", null);
		assertEquals("198.51.100.7", per.get("SSPUserAttemptsAudit", row("SSPUserAttemptsAudit", "LOGIN_NAME", "asmith")).getFirstValue("SSPUserAttemptsAudit", "IP"));
	}

	static Modification pwdLastSet(long millis)
	{
		// Moves Unix milliseconds onto the directory's epoch by a fixed offset, then multiplies by
		// 10000 to get 100-nanosecond ticks.
		return new Modification(ModificationType.REPLACE, "pwdLastSet", String.valueOf((millis + 11644473600000L) * 10000));
	}
}
