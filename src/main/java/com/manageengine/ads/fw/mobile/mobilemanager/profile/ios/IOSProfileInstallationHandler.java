/*
 * Builds a user's iOS configuration profile as a property list whose one inner payload carries the
 * program's certificate, signs it as CMS SignedData with the program's key from CertificateUtil,
 * and writes the signed bytes as a .mobileconfig download. The payload helper wraps content in a
 * dict with the shared Payload keys, and xml escapes the text placed in string elements. The top
 * payload's UUID is recorded through DeviceHandler as the user's enrolled device before the
 * response is written.
 */
package com.manageengine.ads.fw.mobile.mobilemanager.profile.ios;

import com.manageengine.ads.fw.mobile.mobilemanager.mdm.DeviceHandler;
import com.manageengine.ads.fw.ssl.CertificateUtil;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * The enrolment profile of a user's iOS device: a configuration profile (property list) carrying the
 * program's certificate, signed (CMS SignedData) with the program's key, as iOS installs it.
 */
public class IOSProfileInstallationHandler
{
	private static Logger logger = Logger.getLogger(IOSProfileInstallationHandler.class.getName());

	private static String xml(String text)
	{
		// The ampersand is replaced first, so the ampersands of the entities added after it are
		// not escaped a second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * The content is inserted unescaped at the head of the dict, so it must already be key and
	 * value elements.
	 */
	private static String payload(String type, String identifier, String displayName, String uuid, String content)
	{
		return "<dict>\n" + content
			+ "<key>PayloadDisplayName</key><string>" + xml(displayName) + "</string>\n"
			+ "<key>PayloadIdentifier</key><string>" + xml(identifier) + "</string>\n"
			+ "<key>PayloadType</key><string>" + type + "</string>\n"
			+ "<key>PayloadUUID</key><string>" + uuid + "</string>\n"
			+ "<key>PayloadVersion</key><integer>1</integer>\n</dict>\n";
	}

	/** Writes the user's signed profile to the response as a download and records the user's device as enrolled. */
	public static HttpServletResponse installProfile(HttpServletResponse response, String loginName, String domainName) throws Exception
	{
		KeyStore.PrivateKeyEntry key = CertificateUtil.getServerKey();
		X509Certificate cert = (X509Certificate) key.getCertificate();
		// For domain "corp" and login "ann" this gives "corp.ann.enrollment", and the certificate
		// payload becomes "corp.ann.enrollment.certificate".
		String identifier = domainName + "." + loginName + ".enrollment";
		// This UUID names the top payload and is also stored as the device's PROFILE_UUID.
		String uuid = UUID.randomUUID().toString().toUpperCase();
		// The certificate goes in as its DER encoding in Base64, and its subject name is used as
		// the display name.
		String certificate = payload("com.apple.security.pkcs1", identifier + ".certificate", cert.getSubjectX500Principal().getName(),
			UUID.randomUUID().toString().toUpperCase(), "<key>PayloadContent</key><data>" + Base64.getEncoder().encodeToString(cert.getEncoded()) + "</data>\n");
		String profile = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n"
			+ payload("Configuration", identifier, loginName + "@" + domainName, uuid, "<key>PayloadContent</key><array>\n" + certificate + "</array>\n")
			+ "</plist>\n";

		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivateKey()), cert));
		generator.addCertificates(new JcaCertStore(Arrays.asList(key.getCertificateChain())));
		// Passing true encapsulates the profile in the signed data, so the download holds the
		// profile itself and not a detached signature.
		byte[] signed = generator.generate(new CMSProcessableByteArray(profile.getBytes(StandardCharsets.UTF_8)), true).getEncoded();

		// The enrolment is stored before the response is written, so it remains even if writing
		// the bytes fails.
		DeviceHandler.addEnrolledDevice(domainName, loginName, uuid);
		response.setContentType("application/x-apple-aspen-config");
		response.setHeader("Content-Disposition", "attachment; filename=\"enroll.mobileconfig\"");
		response.setContentLength(signed.length);
		response.getOutputStream().write(signed);
		logger.log(Level.INFO, "Enrolment profile {0} handed to {1} of {2}", new Object[] {uuid, loginName, domainName});
		return response;
	}
}
