package com.manageengine.ads.fw.iamapps.handler.sso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class SSOSAMLHandler
{
	private static Logger logger = Logger.getLogger(SSOSAMLHandler.class.getName());

	/**
	 * Writes a new RSA key (PKCS#8) and its self-signed certificate, valid ten years, as PEM to
	 * conf/samlprivate.key and conf/samlcertificate.crt under server.home. Gives "success" or the failure.
	 */
	public static String generateSAMLCertificates()
	{
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair keyPair = generator.generateKeyPair();
			X500Name subject = new X500Name("CN=" + InetAddress.getLocalHost().getCanonicalHostName());
			long now = System.currentTimeMillis();
			byte[] certificate = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now), new Date(now),
					new Date(now + 3650L * 24 * 60 * 60 * 1000), subject, keyPair.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())).getEncoded();
			File conf = new File(System.getProperty("server.home"), "conf");
			conf.mkdirs();
			writePEM(new File(conf, "samlcertificate.crt"), "CERTIFICATE", certificate);
			// The key is written last: its presence tells the next start that both files are there.
			writePEM(new File(conf, "samlprivate.key"), "PRIVATE KEY", keyPair.getPrivate().getEncoded());
			return "success";
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "SAML certificates not generated", e);
			return e.toString();
		}
	}

	private static void writePEM(File file, String type, byte[] der) throws Exception
	{
		OutputStream out = new FileOutputStream(file);
		try
		{
			out.write(("-----BEGIN " + type + "-----\n").getBytes("US-ASCII"));
			out.write(Base64.getMimeEncoder(64, new byte[]{'\n'}).encode(der));
			out.write(("\n-----END " + type + "-----\n").getBytes("US-ASCII"));
		}
		finally
		{
			out.close();
		}
	}
}
