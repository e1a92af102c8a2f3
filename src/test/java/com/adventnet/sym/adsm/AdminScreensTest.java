/*
 * Drives the admin screens over HTTP with one signed-in admin session shared by all tests. The
 * screens cover support-log upload and clean-up, NTLM negotiation, backup scheduling, connection
 * and SSL settings, linked products, registration prompts, logon and mobile customisation, and
 * Windows sign-on setup. Each test posts form fields through ProgramStartTest.get. It then checks
 * the page, the saved parameters, launcher.conf or files under server.home. The program is started
 * once and not restarted, so a setting one test saves stays saved for the tests after it.
 */
package com.adventnet.sym.adsm;

import static com.adventnet.sym.adsm.ProgramStartTest.get;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.util.BackupSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.CaptchaUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.sun.net.httpserver.HttpServer;
import host.products.LinkedProduct;
import host.upload.UploadReceiver;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin tab's screens through HTTP against the started program and its stand-ins. */
public class AdminScreensTest
{
	/**
	 * The cookie taken from the sign-in reply and sent with every request.
	 */
	static String session;
	/**
	 * The program's server.home folder, where log, conf and webapps files are checked.
	 */
	static File home;

	@BeforeAll
	static void start() throws Exception
	{
		// an IAM server left by an earlier test class is not this program's
		System.clearProperty("com.adventnet.iam.internal.server");
		ProgramStartTest.start();
		home = new File(System.getProperty("server.home"));
		String signedIn = get("/j_security_check", null, "j_username", "admin", "j_password", "admin");
		// get's reply ends with the session cookie after its last space, and only the text after
		// that space is kept.
		session = signedIn.substring(signedIn.lastIndexOf(' ') + 1);
	}

	@AfterAll
	static void stop() throws Exception
	{
		// The property is cleared again after stopping, so later test classes start without it.
		ProgramStartTest.stop();
		System.clearProperty("com.adventnet.iam.internal.server");
	}

	@Test
	void theLogsAreZippedAndSentThroughTheProxyAndCancelRemovesTheFolder(@TempDir File received) throws Exception
	{
		// A log file is written first, so the support zip has an entry named server.txt.
		Files.write(new File(home, "logs/server.txt").toPath(), "started".getBytes());
		String page = get("/SendSupportAction.do?methodToCall=sendSupportInfo", session);
		// The zip's file name is cut from the value attribute of the supportfile hidden field.
		String zip = page.split("name=\"supportfile\" value=\"")[1].split("\"")[0];
		File support = new File(home, "logs/support");
		// The zip is read as ISO-8859-1, so every byte maps to one char and the stored entry name
		// server.txt can be searched as text.
		assertTrue(new String(Files.readAllBytes(new File(support, zip).toPath()), "ISO-8859-1").contains("server.txt"), zip);
		// A receiver on port 80 with the proxy host set, so uploadSupportFile sends the file to
		// it.
		HttpServer receiver = UploadReceiver.start(80, received);
		System.setProperty("upload.proxy.host", "localhost");
		try
		{
			page = get("/SendSupportAction.do", session, "methodToCall", "uploadSupportFile", "supportfile", zip,
				"fromAddress", "admin@example.com", "userMessage", "the logs");
			// The reply must report uploaded=true; when it does not, the page is the failure
			// message.
			assertTrue(page.contains("uploaded=true"), page);
		}
		finally
		{
			System.clearProperty("upload.proxy.host");
			receiver.stop(0);
		}
		assertTrue(new File(received, zip).exists());
		// The userMessage form field must reach the receiver along with the file.
		assertTrue(new String(Files.readAllBytes(new File(received, "fields.properties").toPath())).contains("userMessage=the logs"));
		get("/SendSupportAction.do?methodToCall=cancelAction", session);
		// cancelAction deletes the whole logs/support folder, not just the zip.
		assertFalse(support.exists());
	}

	@Test
	void aWindowsBrowsersNegotiationIsAnsweredWithAChallenge() throws Exception
	{
		// Connects straight to the port rather than through get, so the Authorization header can
		// be set by hand.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:" + ProgramStartTest.starter.getPort() + "/LanguageList.cc").openConnection();
		// An NTLM Type 1 negotiate message built by jcifs and Base64-encoded.
		c.setRequestProperty("Authorization", "NTLM " + jcifs.util.Base64.encode(new jcifs.ntlmssp.Type1Message().toByteArray()));
		assertEquals(401, c.getResponseCode());
		String challenge = c.getHeaderField("WWW-Authenticate");
		// substring(5) drops "NTLM ". Byte 8 of the decoded message is the low byte of the NTLM
		// message type, which must be 2, a challenge.
		assertEquals(2, jcifs.util.Base64.decode(challenge.substring(5))[8], challenge);
	}

	@Test
	void theBackupScheduleIsSavedAndABackupIsTakenNow(@TempDir File dir) throws Exception
	{
		// init=true shows the empty form first.
		assertTrue(get("/BackupScheduler.do?methodToCall=view&init=true", session).contains("name=\"SCHEDULE_TYPE\""));
		String saved = get("/BackupScheduler.do", session, "methodToCall", "saveValues", "SCHEDULE_TYPE", "Weekly", "DAY_OF_WEEK", "2",
			"TIME_OF_DAY", "3", "MINS_OF_HOUR", "15", "BACKUP_LOCATION", dir.getPath());
		// A saved weekly schedule must show the success message and keep Weekly selected.
		assertTrue(saved.contains("class=\"success\"") && saved.contains("<option value=\"Weekly\" selected>"), saved);
		assertTrue(get("/BackupScheduler.do?methodToCall=view", session).contains("value=\"" + dir.getPath() + "\""));
		// doDBBackup takes a backup at once into the given folder, which must then hold exactly
		// one .zip.
		String status = get("/BackupScheduler.do?methodToCall=doDBBackup&bkLocation=" + dir.getPath(), session);
		assertTrue(status.contains("success"), status);
		assertTrue(dir.list((d, name) -> name.endsWith(".zip")).length == 1);

		String dbHome = System.getProperty("db.home");
		// With db.home pointing at the backup folder, saving is refused with the message that only
		// the inbuilt database is supported. The old value is restored in finally.
		System.setProperty("db.home", dir.getPath());
		try
		{
			assertTrue(get("/BackupScheduler.do", session, "methodToCall", "saveValues", "SCHEDULE_TYPE", "Daily").contains("Supports only inbuilt database"));
		}
		finally
		{
			System.setProperty("db.home", dbHome);
		}

		// monthly on the 31st: after a run on a 31st the next is on the 31st, or the month's last day
		assertTrue(get("/BackupScheduler.do", session, "methodToCall", "saveValues", "SCHEDULE_TYPE", "Monthly", "DATE_OF_MONTH", "31",
			"TIME_OF_DAY", "3", "MINS_OF_HOUR", "15", "BACKUP_LOCATION", new File("target/monthly-backup").getAbsolutePath()).contains("class=\"success\""));
		// The backup task's row is found by its class name in TaskEngine_Task, and its TASK_ID
		// selects its Task_Input row.
		Persistence per = CommonUtil.getPersistence();
		Criteria input = new Criteria(Column.getColumn("Task_Input", "TASK_ID"), per.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task",
			"CLASS_NAME"), BackupSchedulerUtil.class.getName(), QueryConstants.EQUAL)).getFirstValue("TaskEngine_Task", "TASK_ID"), QueryConstants.EQUAL);
		// A last run on 31 January of the previous year at 03:15, matching the saved TIME_OF_DAY 3
		// and MINS_OF_HOUR 15.
		long ran = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR) - 1, Calendar.JANUARY, 31, 3, 15).getTimeInMillis();
		UpdateQuery past = new UpdateQueryImpl("Task_Input");
		past.setCriteria(input);
		past.setUpdateColumn("SCHEDULE_TIME", ran);
		// Puts SCHEDULE_TIME in the past; the loop below waits for the scheduler to replace it.
		per.update(past);
		long after = ran;
		// Polls up to 100 times at 100 ms, about 10 seconds, until the time changes.
		for (int i = 0; i < 100 && after == ran; i++)
		{
			Thread.sleep(100);
			after = (Long) per.get("Task_Input", input).getFirstValue("Task_Input", "SCHEDULE_TIME");
		}
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(after);
		// The next run must lie in the future. Its day must be 31, or the month's last day in a
		// shorter month, such as 30 in April or 28 or 29 in February.
		assertTrue(after > System.currentTimeMillis(), next.getTime().toString());
		assertEquals(Math.min(31, next.getActualMaximum(Calendar.DAY_OF_MONTH)), next.get(Calendar.DAY_OF_MONTH), next.getTime().toString());
	}

	/**
	 * Reads the web server's launcher.conf as it is now on disk.
	 */
	private static Properties webServerSettings() throws Exception
	{
		return PersistenceInitializer.loadConf("launcher.conf");
	}

	/**
	 * Binds port 0 to get a free port from the system, then closes the socket so the program can
	 * bind that port.
	 */
	private static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	@Test
	void theConnectionSettingsGoToTheWebServersSettings() throws Exception
	{
		int port = freePort();
		int sslPort = freePort();
		// PORT_NUMBER 70000 is beyond 65535, the top TCP port, so the page reports
		// port_out_of_range. The session expiry 45 stays selected.
		String page = get("/Connection.do", session, "methodToCall", "connection", "saveProtocol", "Save", "PORT_NUMBER", "70000",
			"SESSION_EXPIRY_TIME", "45", "enableSSL", "true", "SSLPortNo", String.valueOf(sslPort), "enableLDAPSSL", "true",
			"keystorePass", "secret12", "ENABLE_ENCRYPTION", "true");
		assertTrue(page.contains("port_out_of_range") && page.contains("<option value=\"45\" selected>"), page);
		// After the rejected save, ssl.keystorePass still holds the unresolved
		// ${adssp.keystorePass} reference, while LDAP SSL was saved.
		assertEquals("${adssp.keystorePass}", webServerSettings().getProperty("ssl.keystorePass"));
		assertEquals("true", ADSMPersUtil.getSyMParameter("LdapSSL"));
		// The program's own port as PORT_NUMBER gets port_already_use. After this save,
		// launcher.conf holds the session timeout, the SSL port and the keystore password given in
		// the first save.
		assertTrue(get("/Connection.do", session, "methodToCall", "connection", "saveProtocol", "Save", "SESSION_EXPIRY_TIME", "45",
			"PORT_NUMBER", String.valueOf(ProgramStartTest.starter.getPort()), "enableSSL", "true", "SSLPortNo", String.valueOf(sslPort)).contains("port_already_use"));
		Properties conf = webServerSettings();
		assertEquals("45", conf.getProperty("session.timeout"));
		assertEquals(String.valueOf(sslPort), conf.getProperty("ssl.port"));
		assertEquals("secret12", conf.getProperty("ssl.keystorePass"));
		// The keystore password read back through ADSMPersUtil comes out as plain text.
		assertEquals("secret12", ADSMPersUtil.getEncryptedKeyStorePassword());

		get("/Connection.do", session, "methodToCall", "connection", "saveProtocol", "Save", "PORT_NUMBER", String.valueOf(port), "SESSION_EXPIRY_TIME", "30");
		// A save without enableSSL writes the new port and drops ssl.port.
		conf = webServerSettings();
		assertEquals(String.valueOf(port), conf.getProperty("port"));
		assertNull(conf.getProperty("ssl.port"));
	}

	@Test
	void theSslToolMakesAKeystoreAndASigningRequest() throws Exception
	{
		// KEY_LENGTH 100 is the array's last element, so the first request uses that length and
		// fails. The element is then set to 2048 for a request that succeeds.
		String[] form = {"methodToCall", "openSSLTool", "action", "generateCSR", "NAME", "portal.sample.local", "OU", "IT", "ORGANIZATION", "Sample",
			"LOCALITY", "Chennai", "STATE", "TN", "COUNTRY_CODE", "IN", "PASSWORD", "secret12", "KEY_LENGTH", "100"};
		assertFalse(get("/Connection.do", session, form).contains("<p class=\"status\">success"));
		form[form.length - 1] = "2048";
		String page = get("/Connection.do", session, form);
		assertTrue(page.contains("<p class=\"status\">success"), page);
		// A successful run writes the keystore under conf and a PEM signing request under
		// webapps/adssp/Certificates.
		assertTrue(new File(home, "conf/SelfService.keystore").exists());
		String csr = new String(Files.readAllBytes(new File(home, "webapps/adssp/Certificates/SelfService.csr").toPath()));
		assertTrue(csr.startsWith("-----BEGIN NEW CERTIFICATE REQUEST-----"), csr);
	}

	@Test
	void otherProductsAreLinkedAndRemoved() throws Exception
	{
		String page = get("/Connection.do?methodToCall=connection", session);
		String[] names = new String[2];
		for (int i = 0; i < 2; i++)
		{
			// Takes the first two option texts of the productName select, each cut at the next
			// tag.
			String option = page.split("<select name=\"productName\">")[1].split("<option>")[i + 1];
			names[i] = option.substring(0, option.indexOf('<'));
		}
		// A local product on a free port that records each request it receives.
		LinkedProduct product = LinkedProduct.start(0);
		try
		{
			String port = String.valueOf(product.getPort());
			page = get("/Connection.do", session, "methodToCall", "connection", "operation", "add", "productName", names[0],
				"PRO_PROTOCOL", "http", "PRO_HOST", "localhost", "PRO_PORT", port);
			// Adding the product lists it on the page and sends it an UpdateProductDetails request
			// with UPDATE_TYPE=add.
			assertTrue(page.contains("success_con_updated") && page.contains("<li class=\"product\">" + names[0]), page);
			assertTrue(String.join("|", product.getReceived()).contains("/servlet/UpdateProductDetails") && String.join("|", product.getReceived()).contains("UPDATE_TYPE=add"), product.getReceived().toString());
			// Nothing listens on a port from freePort, so adding the second product reports
			// config_other_prod_timed_out.
			assertTrue(get("/Connection.do", session, "methodToCall", "connection", "operation", "add", "productName", names[1],
				"PRO_PROTOCOL", "http", "PRO_HOST", "localhost", "PRO_PORT", String.valueOf(freePort())).contains("config_other_prod_timed_out"));
			// Deleting by product name removes the product from the list, and the last request the
			// product received carries UPDATE_TYPE=remove.
			page = get("/Connection.do", session, "methodToCall", "connection", "operation", "delete", "ACCESS_URL", "", "pdtName", names[0]);
			assertFalse(page.contains("<li class=\"product\">"), page);
			assertTrue(product.getReceived().get(product.getReceived().size() - 1).contains("UPDATE_TYPE=remove"), product.getReceived().toString());
		}
		finally
		{
			// Stopped in finally, so its port is freed even when an assert fails.
			product.stop();
		}
	}

	@Test
	void theRegistrationAndServicePromptsAreAnswered() throws Exception
	{
		get("/LicenseUpgradeAction.do?methodToCall=registerAdmin&choice=register&email=admin@sample.local", session);
		// registerAdmin with choice=register stores the email in FREE_TOOL_REG_MAIL and sets
		// NOTIFY_REG_STATUS to deny.
		assertEquals("admin@sample.local", ADSMPersUtil.getSyMParameter("FREE_TOOL_REG_MAIL"));
		assertEquals("deny", ADSMPersUtil.getSyMParameter("NOTIFY_REG_STATUS"));
		get("/LicenseUpgradeAction.do?methodToCall=installAsService&choice=later", session);
		// choice=later is stored as NOTIFY_SERVICE_STATUS.
		assertEquals("later", ADSMPersUtil.getSyMParameter("NOTIFY_SERVICE_STATUS"));
	}

	@Test
	void theLogonPageItsCaptchaAndLoginAttributesAreCustomised() throws Exception
	{
		// Turns on every logon option at once, with a limit of 3 invalid logins and a reset time
		// of 10.
		String page = get("/LogonCustomization.do", session, "Save", "Save", "enableSSO", "true", "showDomainBox", "true",
			"SHOW_CAPTCHA_LOGIN_PAGE", "true", "CUSTOM_CAPTCHA", "true", "MAX_INVALID_LOGIN", "3", "RESET_TIME", "10", "ACCESS_CONTROL", "allow");
		assertTrue(page.contains("class=\"success\"") && page.contains("name=\"MAX_INVALID_LOGIN\" value=\"3\""), page);
		// The domain's checkbox is named by the domain with the _CHK suffix.
		assertTrue(page.contains("name=\"enableSSO\" value=\"true\" checked") && page.contains("name=\"sample.local_CHK\" value=\"true\"/>"), page);
		assertEquals("true", ADSMPersUtil.getSyMParameter("SingleSignOn"));
		// the limits change only while a captcha is shown; without the custom limit it shows always
		get("/LogonCustomization.do", session, "Save", "Save", "MAX_INVALID_LOGIN", "5", "RESET_TIME", "5");
		// The limit stays 3 because this save sends no SHOW_CAPTCHA_LOGIN_PAGE.
		assertEquals(3, CaptchaUtil.getLogonCaptchaSettings().getInt("MAX_INVALID_LOGIN"));
		get("/LogonCustomization.do", session, "Save", "Save", "SHOW_CAPTCHA_RUL_PAGE", "true", "showDomainBox", "true", "sample.local_CHK", "true");
		// A save without SHOW_CAPTCHA_LOGIN_PAGE turns the logon captcha off.
		assertFalse(CaptchaUtil.getLogonCaptchaSettings().getBoolean("IS_ENABLED"));

		// Adding a custom login attribute answers with JSON that includes it, and deleting it
		// answers without it.
		assertTrue(get("/LogonCustomization.do", session, "methodToCall", "addCustomLoginAttribute", "LDAP_NAME", "employeeID", "ENABLE_STATUS", "true").contains("\"LDAP_NAME\":\"employeeID\""));
		assertFalse(get("/LogonCustomization.do", session, "methodToCall", "deleteCustomLoginAttribute", "LDAP_NAME", "employeeID").contains("employeeID"));
	}

	@Test
	void windowsSignOnIsSetUpWithAComputerAccountOfTheDomain() throws Exception
	{
		// Indexes used below: 5 holds the computer account, 7 the password and 9
		// createComputerAccount.
		String[] form = {"methodToCall", "saveSSOParams", "domainName", "sample.local", "computerAccount", "", "password", "Portal@123", "createComputerAccount", "true"};
		// An empty computer account name is refused with a message.
		assertEquals("Enter the name of the computer account.", get("/LogonCustomization.do", session, form));
		form[5] = "SSOPORTAL";
		assertEquals("success", get("/LogonCustomization.do", session, form));
		// A second create of the same account answers Config already exists.
		assertEquals("Config already exists", get("/LogonCustomization.do", session, form));
		// With createComputerAccount false, the same settings save successfully.
		form[9] = "false";
		assertEquals("success", get("/LogonCustomization.do", session, form));
		form[7] = "wrong";
		// A wrong password is not accepted.
		assertNotEquals("success", get("/LogonCustomization.do", session, form));
		// The sign-on settings page lists the domain with its computer account.
		assertTrue(get("/LogonCustomization.do", session).contains("sample.local: SSOPORTAL"));
	}

	/** A multipart POST of the fields and one PNG image (width x height) in the field "image"; the reply. */
	private static String postImage(String path, int width, int height, String... fields) throws Exception
	{
		// Opened directly so a multipart body can be written, with the session sent in the Cookie
		// header.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:" + ProgramStartTest.starter.getPort() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", session);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2)
		{
			// Each name and value pair becomes one form-data part after a boundary line.
			body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
		}
		body.write("--b0undary\r\nContent-Disposition: form-data; name=\"image\"; filename=\"logo.png\"\r\nContent-Type: image/png\r\n\r\n".getBytes("UTF-8"));
		// Writes an all-black PNG of the given size straight into the body.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", body);
		body.write("\r\n--b0undary--\r\n".getBytes("UTF-8"));
		c.getOutputStream().write(body.toByteArray());
		// Any status other than 200 fails here, before the body is read.
		assertEquals(200, c.getResponseCode());
		try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8"))
		{
			// The \A delimiter makes next() return the whole reply, and an empty reply gives the
			// empty string.
			return in.useDelimiter("\\A").hasNext() ? in.next() : "";
		}
	}

	@Test
	void theMobileSettingsAndTheirLogoAreSaved() throws Exception
	{
		// A 300 by 100 logo is previewed and written as tempMobPreview.jpeg.
		assertTrue(postImage("/LogonCustomization.do?methodToCall=previewMobLogo", 300, 100).contains("tempMobPreview.jpeg"));
		assertTrue(new File(home, "webapps/adssp/temp/tempMobPreview.jpeg").exists());
		// A logo 1200 pixels wide gets an empty reply.
		assertEquals("", postImage("/LogonCustomization.do?methodToCall=previewMobLogo", 1200, 100));
		// Saving the mobile form with a logo stores it as logos/mobile/logo.png.
		String page = postImage("/LogonCustomization.do?form=mob", 300, 100, "Save", "Save", "RESET_PASSWORD", "true",
			"RESTRICT_MOBILE_ACCESS", "1", "MOBILE_SHOW_DOMAIN_LIST", "true", "HOME_VIEW_PROPERTIES", "grid");
		assertTrue(page.contains("class=\"success\"") && page.contains("name=\"RESTRICT_MOBILE_ACCESS\" value=\"1\""), page);
		assertTrue(page.contains("name=\"RESET_PASSWORD\" value=\"true\" checked") && page.contains("name=\"LOGIN\" value=\"true\"/>"), page);
		assertTrue(new File(home, "webapps/adssp/images/logos/mobile/logo.png").exists());
		get("/LogonCustomization.do?form=mob", session);
		assertTrue(get("/LogonCustomization.do?form=mob", session).contains("name=\"sample.local_MCHK\" value=\"true\"/>"), "opening the mobile form keeps the domain the save hid");
		// resetMobSettings=true puts RESTRICT_MOBILE_ACCESS back to 0.
		assertTrue(get("/LogonCustomization.do?form=mob&resetMobSettings=true", session).contains("name=\"RESTRICT_MOBILE_ACCESS\" value=\"0\""));
	}
}
