package com.adventnet.sym.adsm;

import static com.adventnet.sym.adsm.ProgramStartTest.get;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.TestDatabase;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.naming.Context;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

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
	static Persistence per;
	static String session;

	@BeforeAll
	static void start() throws Exception
	{
		File home = TestDatabase.usePostgres();
		dc = DomainController.start(0);
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		per = CommonUtil.getPersistence();
		sql("DELETE FROM ADSMDomainConfiguration", "DELETE FROM StaleAccountUsers", "DELETE FROM ADSMReportGeneration", "DELETE FROM ADSMNotificationAudit",
			"DELETE FROM AaaLogin WHERE DOMAINNAME IS NOT NULL");
		Row domain = new Row("ADSMDomainConfiguration");
		String[][] values = {{"DOMAIN_NAME", DOMAIN}, {"DOMAIN_DNS_NAME", DOMAIN}, {"DOMAIN_DISPLAY_NAME", DOMAIN}, {"DOMAIN_FLAT_NAME", "SAMPLE"},
			{"DEFAULT_NAMING_CONTEXT", DomainController.BASE_DN}, {"HOST_NAME", "127.0.0.1"}, {"USER_NAME", "SAMPLE\\Administrator"}, {"PASSWORD", "Admin@123"}};
		for (String[] v : values)
		{
			domain.set(v[0], v[1]);
		}
		domain.set("LDAP_PORT", dc.getPort());
		add(domain);
		DomainHandler.startDomainDiscovery(false);
		String[][] mail = {{"MAIL_SERVER", "127.0.0.1"}, {"MAIL_PORT", String.valueOf(smtp.getSmtp().getPort())}, {"ADMIN_MAIL_ID", "admin@example.test"}};
		for (String[] setting : mail)
		{
			ADSMPersUtil.updateSyMParameter(setting[0], setting[1]);
		}
		Files.write(new File(home, "conf/launcher.conf").toPath(), Arrays.asList("port=0", "shutdown.port=-1",
			"webapp=" + new File("src/main/webapp").getAbsolutePath(), "db.home=/usr/lib/postgresql/15",
			"services=com.adventnet.sym.adsm.service.ADSMService", "scheduler=com.adventnet.taskengine.internal.SchedulerBean", "scheduler.poll.millis=3600000"));
		starter = new Starter();
		starter.start();
		String signedIn = get(url("/j_security_check"), null, "j_username", "admin", "j_password", "admin");
		session = signedIn.substring(signedIn.lastIndexOf(' ') + 1);
	}

	@AfterAll
	static void stop() throws Exception
	{
		starter.stop();
		smtp.stop();
		dc.stop();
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

	static Row add(Row row) throws Exception
	{
		DataObject dobj = per.constructDataObject();
		dobj.addRow(row);
		per.add(dobj);
		return row;
	}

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
		return (Long) add(row("AaaLogin", "USER_ID", user.get("USER_ID"), "NAME", name, "DOMAINNAME", DOMAIN)).get("LOGIN_ID");
	}

	static List<MimeMessage> mailsTo(String address) throws Exception
	{
		List<MimeMessage> mails = new ArrayList<MimeMessage>();
		for (MimeMessage m : smtp.getReceivedMessages())
		{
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
		assertTrue(second.contains("<span id=\"total\">1</span>") && !second.contains(">asmith<"), second);
		per.delete(row("AaaLogin", "LOGIN_ID", asmith));
	}

	@Test
	void theSoonToExpireTaskMailsTheUsersWhosePasswordExpiresWithinTheDays() throws Exception
	{
		long day = 86400000L, now = System.currentTimeMillis();
		DirContext ctx = directory();
		ctx.modifyAttributes(DomainController.BASE_DN, new ModificationItem[] {new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
			new BasicAttribute("maxPwdAge", String.valueOf(-42 * day * 10000)))});
		// jdoe's password expires a minute within the 7 days, asmith's a minute after them
		setPwdLastSet(ctx, "CN=John Doe,OU=Sales," + DomainController.BASE_DN, now - 35 * day - 60000);
		setPwdLastSet(ctx, "CN=Anna Smith,OU=Dev,OU=Engineering," + DomainController.BASE_DN, now - 35 * day + 60000);
		ctx.close();
		Row schedule = add(row("Schedule", "SCHEDULE_NAME", "Expiry notification"));
		Object scheduleId = schedule.get("SCHEDULE_ID");
		Row task = add(row("Task_Input", "SCHEDULE_ID", scheduleId, "TASK_ID", 2L, "ADMIN_STATUS", 4, "SCHEDULE_TIME", 0L));
		add(row("SoonToExpireNotification", "SCHEDULE_ID", scheduleId, "NOTIFY_TYPE_ID", 1L, "MAX_CONFIG_DAYS", 7, "NOTIFY_PWD_EXPIRED_USERS", false,
			"MAIL_SUBJECT", "Your password expires soon", "MAIL_CONTENT", "%userName%, your password expires in %days% days."));
		add(row("ADSMScheduleDomainMapping", "SCHEDULE_ID", scheduleId, "DOMAIN_NAME", DOMAIN));

		new SchedulerBean().executeNow((Long) task.get("INSTANCE_ID"));

		List<MimeMessage> jdoe = mailsTo("jdoe@sample.local");
		assertEquals(1, jdoe.size());
		assertEquals("Your password expires soon", jdoe.get(0).getSubject());
		assertTrue(GreenMailUtil.getBody(jdoe.get(0)).contains("John Doe, your password expires in 7 days."));
		assertTrue(mailsTo("asmith@sample.local").isEmpty());
		DataObject audit = per.get("ADSMNotificationAudit", (Row) null);
		assertEquals(1, audit.size("ADSMNotificationAudit"));
		assertEquals("jdoe", audit.getFirstValue("ADSMNotificationAudit", "LOGIN_NAME"));
		assertTrue(per.get("Schedule", row("Schedule", "SCHEDULE_ID", scheduleId)).isEmpty(), "the run-once entry is removed");
	}

	static DirContext directory() throws Exception
	{
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + dc.getPort());
		env.put(Context.SECURITY_PRINCIPAL, "Administrator@sample.local");
		env.put(Context.SECURITY_CREDENTIALS, "Admin@123");
		return new InitialDirContext(env);
	}

	static void setPwdLastSet(DirContext ctx, String dn, long millis) throws Exception
	{
		ctx.modifyAttributes(dn, new ModificationItem[] {new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
			new BasicAttribute("pwdLastSet", String.valueOf((millis + 11644473600000L) * 10000)))});
	}
}
