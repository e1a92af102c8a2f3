package com.adventnet.sym.adsm;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.mfw.Starter;
import com.adventnet.sym.adsm.common.server.TestDatabase;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The program as the launcher starts it: database, services, the web application over HTTP. */
public class ProgramStartTest
{
	static Starter starter;

	@BeforeAll
	static void start() throws Exception
	{
		File home = TestDatabase.usePostgres();
		Files.write(new File(home, "conf/launcher.conf").toPath(), Arrays.asList("port=0", "shutdown.port=-1",
			"webapp=" + new File("src/main/webapp").getAbsolutePath(), "db.home=/usr/lib/postgresql/15",
			"services=com.adventnet.iam.mickey.IAMService"));
		System.setProperty("iam.server.port", "0");
		starter = new Starter();
		starter.start();
	}

	@AfterAll
	static void stop()
	{
		starter.stop();
	}

	public static String get(String url) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode(), url);
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8"))
		{
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	@Test
	void servesTheConfigurationScreensAndRunsTheIamServerOfItsServices() throws Exception
	{
		String page = get("http://localhost:" + starter.getPort() + "/VpnSettingsAction.do?methodToCall=view");
		assertTrue(page.contains("name=\"VPN_SERVER_NAME\""), page);
		String iam = System.getProperty("com.adventnet.iam.internal.server");
		assertNotNull(iam);
		assertTrue(get(iam + "/login").contains("form"));
	}
}
