package com.adventnet.sym.adsm;

import static com.adventnet.sym.adsm.ProgramStartTest.get;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import host.upload.UploadReceiver;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin tab's screens through HTTP against the started program and its stand-ins. */
public class AdminScreensTest
{
	static String session;
	static File home;

	@BeforeAll
	static void start() throws Exception
	{
		ProgramStartTest.start();
		home = new File(System.getProperty("server.home"));
		String signedIn = get("/j_security_check", null, "j_username", "admin", "j_password", "admin");
		session = signedIn.substring(signedIn.lastIndexOf(' ') + 1);
	}

	@AfterAll
	static void stop() throws Exception
	{
		ProgramStartTest.stop();
	}

	@Test
	void theSupportFileIsSentThroughTheProxyAndCancelRemovesTheFolder(@TempDir File received) throws Exception
	{
		File support = new File(home, "logs/support");
		support.mkdirs();
		Files.write(new File(support, "logs.zip").toPath(), "zipped".getBytes());
		assertTrue(get("/SendSupportAction.do?methodToCall=sendSupportInfo&file=logs.zip", session).contains("value=\"logs.zip\""));
		HttpServer receiver = UploadReceiver.start(80, received);
		System.setProperty("upload.proxy.host", "localhost");
		try
		{
			String page = get("/SendSupportAction.do", session, "methodToCall", "uploadSupportFile", "supportfile", "logs.zip",
				"fromAddress", "admin@example.com", "userMessage", "the logs");
			assertTrue(page.contains("uploaded=true"), page);
		}
		finally
		{
			System.clearProperty("upload.proxy.host");
			receiver.stop(0);
		}
		assertEquals("zipped", new String(Files.readAllBytes(new File(received, "logs.zip").toPath())));
		assertTrue(new String(Files.readAllBytes(new File(received, "fields.properties").toPath())).contains("userMessage=the logs"));
		get("/SendSupportAction.do?methodToCall=cancelAction", session);
		assertFalse(support.exists());
	}
}
