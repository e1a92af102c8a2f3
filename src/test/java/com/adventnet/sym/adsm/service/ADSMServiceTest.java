/*
 * Tests the service's start and stop, and the helpers its start depends on, against the test
 * database and its home directory, where the code reads and writes conf and images files. setUp
 * takes that home and the persistence before each test, and write puts text files under the home.
 * The tests cover SAML key generation on start and the reporting of a failed upgrade to usage
 * tracking. They also cover proxy settings read from the ADSProxySettings table and copied into
 * JVM system properties, and the QR code image of the settings URL.
 */
package com.adventnet.sym.adsm.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.TestDatabase;
import com.adventnet.sym.adsm.common.server.metracker.METrackHandler;
import com.adventnet.sym.adsm.common.server.util.AgentSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.manageengine.ads.fw.iamapps.handler.sso.SSOSAMLHandler;
import com.manageengine.ads.fw.roboupdate.RoboUpdateUtil;
import com.manageengine.ads.fw.util.CommonUtil;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Start and stop of the service, and the rules its start rests on.
 */
public class ADSMServiceTest
{
	private File home;
	private Persistence per;

	@BeforeEach
	void setUp() throws Exception
	{
		// Every path written or read below is resolved against this home, so the service under
		// test must use the same directory.
		home = TestDatabase.usePostgres();
		per = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence();
	}

	@Test
	void startGeneratesTheSamlKeyOnceAndUploadsFailedUpgradeLogsUntilRecorded() throws Exception
	{
		// Marks this product's last upgrade, build 6101, as failed, so the first start has a
		// failed upgrade to report.
		write("conf/roboupdate.json", new JSONObject().put(CommonUtil.getProductName(), new JSONObject().put("STATUS", "failed").put("BUILD_NO", 6101)));
		final List<String> messages = new ArrayList<String>();
		// Collects every message logged through the METrack logger, so the test can count how
		// often the failure log upload was declined.
		Handler handler = new Handler()
		{
			public void publish(LogRecord record)
			{
				messages.add(record.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		Logger tracking = Logger.getLogger(METrack.class.getName());
		tracking.addHandler(handler);
		File key = new File(home, "conf/samlprivate.key");
		ADSMService service = new ADSMService();
		try
		{
			service.start();
			byte[] generated = Files.readAllBytes(key.toPath());
			// Listing build 6101 as uploaded before the second start means only the first start
			// reports the failure, so the message below is expected exactly once. The second start
			// must also find and keep the key, leaving its bytes unchanged.
			write("conf/uploadedlogs.txt", "6100\n6101\n");
			service.start();
			service.stop();
			assertArrayEquals(generated, Files.readAllBytes(key.toPath()));
		}
		finally
		{
			// Removed in finally so the shared logger stops feeding this list once the test ends,
			// even on a failed assertion.
			tracking.removeHandler(handler);
		}
		assertEquals(1, Collections.frequency(messages, "Failure log upload not scheduled (tracking is off)"));

		// the key signs what its certificate verifies
		String pem = new String(Files.readAllBytes(key.toPath()), "US-ASCII").replaceAll("-----[A-Z ]+-----", "");
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new FileInputStream(new File(home, "conf/samlcertificate.crt")));
		// Verifying a certificate with its own public key passes only when it is self-signed.
		cert.verify(cert.getPublicKey());
		Signature signature = Signature.getInstance("SHA256withRSA");
		// Stripping the header and footer lines leaves Base64 with line breaks, which the MIME
		// decoder skips. The decoded bytes must be a PKCS#8 RSA key for this key spec to accept
		// them.
		signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem))));
		signature.update(new byte[]{1, 2, 3});
		byte[] signed = signature.sign();
		signature.initVerify(cert);
		signature.update(new byte[]{1, 2, 3});
		assertTrue(signature.verify(signed));
	}

	@Test
	void failedGenerationLeavesNoKeyAndOnlyAFailedUpgradeCounts() throws Exception
	{
		// a failure is reported, not thrown, and leaves no key behind, so the next start tries again
		new File(home, "conf/samlcertificate.crt").mkdir();
		// The directory created at the certificate's path stands where the certificate file must
		// be written, so generation cannot finish and returns a status other than success.
		assertNotEquals("success", SSOSAMLHandler.generateSAMLCertificates());
		assertFalse(new File(home, "conf/samlprivate.key").exists());

		// a successful upgrade, or another product's failure, is no failure of this one
		String product = CommonUtil.getProductName();
		// Two entries for build 6102: a success for this product and a failure for another
		// product.
		write("conf/roboupdate.json", new JSONObject().put(product, new JSONObject().put("STATUS", "success").put("BUILD_NO", 6102))
				.put("other", new JSONObject().put("STATUS", "failed").put("BUILD_NO", 6102)));
		assertFalse(RoboUpdateUtil.isPreviousUpgradeFailed(product));
		// With no failure for this product, the details come back without a BUILD_NO.
		assertFalse(RoboUpdateUtil.getFailedUpdateDetails(product).has("BUILD_NO"));
	}

	@Test
	void proxyComesFromTheStoredRow() throws Exception
	{
		// A PROXY_ID not-equal-to-null criteria matches every row, so this empties the table. With
		// no row, getProxySettings returns an empty Properties.
		per.delete(new Criteria(Column.getColumn("ADSProxySettings", "PROXY_ID"), null, QueryConstants.NOT_EQUAL));
		assertTrue(METrackHandler.getProxySettings().isEmpty());
		Row row = new Row("ADSProxySettings");
		row.set("SERVER_NAME", "localhost");
		row.set("PORT", 3128);
		row.set("USER_NAME", "proxyuser");
		DataObject dobj = per.constructDataObject();
		dobj.addRow(row);
		per.add(dobj);
		Properties proxy = METrackHandler.getProxySettings();
		// PORT was stored as the number 3128 and reads back as the string "3128". PASSWORD was
		// never set and reads as an empty string rather than null.
		assertEquals("3128", proxy.getProperty("PORT"));
		assertEquals("", proxy.getProperty("PASSWORD"));
		try
		{
			// Copies the stored row into the JVM-wide http and https proxy properties. The
			// assertions sample the host of one scheme and the port and user of the other.
			ServerUtil.setSystemProxySettings();
			assertEquals("localhost", System.getProperty("https.proxyHost"));
			assertEquals("3128", System.getProperty("http.proxyPort"));
			assertEquals("proxyuser", System.getProperty("http.proxyUser"));
		}
		finally
		{
			// Clears the table and all eight proxy system properties, so JVM-wide state does not
			// reach later tests.
			per.delete(new Criteria(Column.getColumn("ADSProxySettings", "PROXY_ID"), null, QueryConstants.NOT_EQUAL));
			for(String scheme : new String[]{"http", "https"})
			{
				for(String name : new String[]{"Host", "Port", "User", "Password"})
				{
					System.clearProperty(scheme + ".proxy" + name);
				}
			}
		}
	}

	@Test
	void settingsQrCodeHoldsTheAccessURLKeepingStoredValues() throws Exception
	{
		// Replaces any custom values of agent -1 with a single PORT_NO of 9443.
		per.delete(new Criteria(Column.getColumn("SSPASCustomValues", "AGENT_ID"), -1L, QueryConstants.EQUAL));
		Row row = new Row("SSPASCustomValues");
		row.set("AGENT_ID", -1L);
		row.set("PARAM_NAME", "PORT_NO");
		row.set("PARAM_VALUE", "9443");
		DataObject dobj = per.constructDataObject();
		dobj.addRow(row);
		per.add(dobj);
		// Loads the stored custom values before the QR code is generated; the test runs the two in
		// this order for port 9443 to reach the image.
		AgentSchedulerUtil.populateASCustomValues();
		com.adventnet.sym.adsm.common.server.util.CommonUtil.generateQrForSettingsConfiguration();
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(ImageIO.read(new File(home, "images/SettingsQR.png")))));
		assertEquals("http://" + InetAddress.getLocalHost().getCanonicalHostName() + ":9443", new QRCodeReader().decode(bitmap).getText());
	}

	private void write(String path, Object content) throws Exception
	{
		// Files.write creates or truncates the file, so a second write of the same path, such as
		// roboupdate.json, replaces the earlier content.
		Files.write(new File(home, path).toPath(), content.toString().getBytes("UTF-8"));
	}
}
