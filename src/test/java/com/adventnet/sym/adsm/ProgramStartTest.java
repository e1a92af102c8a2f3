package com.adventnet.sym.adsm;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.TestDatabase;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.VpnUtil;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Properties;
import java.util.Scanner;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The program as the launcher starts it: database, services, the web application over HTTP. */
public class ProgramStartTest
{
	static Starter starter;
	static Thread running;
	/** The host stand-ins the launcher starts (a test of other hosts adds theirs before start). */
	static String hosts = "host.ad.DomainController";

	@BeforeAll
	static void start() throws Exception
	{
		File home = TestDatabase.usePostgres();
		// Each start begins on a new database, its tables and seed rows made as on the program's first start.
		try (Connection con = RelationalAPI.getInstance().getConnection())
		{
			con.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
		}
		MetaDataUtil.clearCache();
		PersistenceInitializer.initialize();
		int shutdownPort = freePort();
		Files.write(new File(home, "conf/launcher.conf").toPath(), Arrays.asList("port=0", "shutdown.port=" + shutdownPort,
			"webapp=" + new File("src/main/webapp").getAbsolutePath(), "db.home=/usr/lib/postgresql/15", "hosts=" + hosts,
			"services=com.adventnet.sym.adsm.service.ADSMService,com.adventnet.iam.mickey.IAMService", "scheduler=com.adventnet.iam.mickey.ISCSchedulerBean"));
		System.setProperty("iam.server.port", String.valueOf(freePort()));
		System.clearProperty("com.adventnet.iam.internal.server");
		Persistence pers = CommonUtil.getPersistence();
		if (pers.get("ADSMDomainConfiguration", (Row) null).isEmpty())
		{
			DataObject dobj = pers.constructDataObject();
			Row domain = new Row("ADSMDomainConfiguration");
			domain.set("DOMAIN_NAME", "sample.local");
			dobj.addRow(domain);
			pers.add(dobj);
		}
		starter = new Starter();
		starter.start();
		running = new Thread(starter::awaitStop);
		running.start();
	}

	/** The stop command as the README runs it; afterwards the program's ports are free. */
	@AfterAll
	static void stop() throws Exception
	{
		int[] ports = {starter.getPort(), 10389, Integer.getInteger("iam.server.port")};
		Starter.main(new String[] {"stop"});
		running.join(30000);
		for (int port : ports)
		{
			assertThrows(ConnectException.class, () -> new Socket("localhost", port).close(), "port " + port);
		}
	}

	static int freePort() throws Exception
	{
		try (ServerSocket free = new ServerSocket(0))
		{
			return free.getLocalPort();
		}
	}

	static String base()
	{
		return "http://localhost:" + starter.getPort();
	}

	/** The page at the URL (a path on the program, or a full URL), with the session cookie and form fields. */
	public static String get(String url, String cookie, String... form) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("/") ? base() + url : url).openConnection();
		c.setInstanceFollowRedirects(false);
		if (cookie != null)
		{
			c.setRequestProperty("Cookie", cookie);
		}
		if (form.length > 0)
		{
			c.setDoOutput(true);
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2)
			{
				body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(java.net.URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		}
		if (c.getResponseCode() == 302)
		{
			String setCookie = c.getHeaderField("Set-Cookie");
			return "redirect " + c.getHeaderField("Location") + (setCookie == null ? "" : " " + setCookie.split(";")[0]);
		}
		assertEquals(200, c.getResponseCode(), url);
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8"))
		{
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	@Test
	void theAdministratorSignsInUsesThePagesAndSignsOut() throws Exception
	{
		assertTrue(get("/adminLogin.cc", null).contains("name=\"j_password\""));
		String refused = get("/j_security_check", null, "j_username", "admin", "j_password", "wrong");
		assertTrue(refused.contains("name=\"j_password\""), refused);
		String signedIn = get("/j_security_check", null, "j_username", "admin", "j_password", "admin");
		assertTrue(signedIn.startsWith("redirect ") && signedIn.contains("/authorization.do"), signedIn);
		String session = signedIn.substring(signedIn.lastIndexOf(' ') + 1);
		String page = get("/VpnSettingsAction.do?methodToCall=view", session);
		assertTrue(page.contains("name=\"VPN_SERVER_NAME\""), page);
		assertTrue(get("/VpnSettingsAction.do?methodToCall=view", null).contains("name=\"j_password\""));
		String adminTab = get("/authorization.do", session);
		assertTrue(adminTab.contains("id=\"PersonaliseSettings\"") && adminTab.contains("personalisePage.do?"), adminTab);
		String configTab = get("/ConfigController.do?selectedTile=PolicyConfiguration", session);
		assertTrue(configTab.contains("<li id=\"PolicyConfiguration\" class=\"selected\">"), configTab);
		assertTrue(configTab.contains("TechnicianConfiguration.do?"), configTab);
		String license = get("/LicenseUpgradeAction.do?methodToCall=loadDetails", session);
		assertTrue(license.contains("<th>Domains</th><td>1</td>") && license.contains("build 1000"), license);
		String saved = get("/personalisePage.do", session, "methodToCall", "personaliseSettings", "Submit", "Save", "OLD_PASSWORD", "",
			"NEW_PASSWORD", "", "localeId", "1", "TIME_ZONE", "Europe/Berlin", "DATE_FORMAT", "yyyy-MM-dd", "TIME_FORMAT", "HH:mm", "NAMING_FORMAT_ID", "2");
		assertTrue(saved.contains("<p class=\"success\">") && saved.contains("<option value=\"1\" selected>"), saved);
		assertTrue(get("/logout.do", session).startsWith("redirect "));
		assertTrue(get("/VpnSettingsAction.do?methodToCall=view", session).contains("name=\"j_password\""), "signed out");
	}

	@Test
	void theVpnSettingsAreSavedReadBackAndDisabled() throws Exception
	{
		String signedIn = get("/j_security_check", null, "j_username", "admin", "j_password", "admin");
		String session = signedIn.substring(signedIn.lastIndexOf(' ') + 1);
		String saved = get("/VpnSettingsAction.do", session, "methodToCall", "update", "IS_VPN_ENABLED", "true", "PROVIDER_ID", "2",
			"VPN_TYPE", "4", "VPN_SERVER_NAME", "vpn.sample.local", "VPN_PORT_NO", "10443", "VPN_REALM_NAME", "staff");
		assertTrue(saved.contains("vpn_settings.sucess") && saved.contains("VPN_SERVER_NAME=vpn.sample.local") && saved.contains("SSL VPN client"), saved);
		assertTrue(VpnUtil.isVpnEnabled());
		Properties settings = VpnUtil.getVPNProviderSettings();
		assertEquals("sslvpn.exe connect --server vpn.sample.local --port 10443 --realm %realmname%", VpnUtil.replaceValues(settings, 2, "CONNECT_CMD"));
		assertTrue(((Properties) settings.get("VPN_SETTINGS_PARAMS")).getProperty("CONNECT_CMD").endsWith("--realm staff"), settings.toString());
		String disabled = get("/VpnSettingsAction.do", session, "methodToCall", "update");
		assertTrue(disabled.contains("vpn_settings.disabled"), disabled);
		assertFalse(VpnUtil.isVpnEnabled());
	}

	@Test
	void theIamServerOfItsServicesRuns() throws Exception
	{
		String iam = System.getProperty("com.adventnet.iam.internal.server");
		assertNotNull(iam);
		assertTrue(get(iam + "/login", null).contains("form"));
	}
}
