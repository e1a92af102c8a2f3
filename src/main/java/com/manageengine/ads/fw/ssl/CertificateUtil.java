package com.manageengine.ads.fw.ssl;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * The certificate the program holds: the key entry "tomcat" of the web server's keystore
 * (launcher.conf ssl.keystore under server.home, conf/SelfService.keystore by default) with the
 * password of ssl.keystorePass, or the stored keystore password when that names a ${placeholder}.
 */
public class CertificateUtil
{
	private static Logger logger = Logger.getLogger(CertificateUtil.class.getName());

	/** The program's private key and certificate chain. */
	public static KeyStore.PrivateKeyEntry getServerKey() throws Exception
	{
		Properties conf = PersistenceInitializer.loadConf("launcher.conf");
		String password = conf.getProperty("ssl.keystorePass", "");
		if(password.startsWith("${"))
		{
			password = ADSMPersUtil.getEncryptedKeyStorePassword();
		}
		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		try(InputStream in = new FileInputStream(new File(System.getProperty("server.home"), conf.getProperty("ssl.keystore", "conf/SelfService.keystore"))))
		{
			keystore.load(in, password.toCharArray());
		}
		return (KeyStore.PrivateKeyEntry) keystore.getEntry("tomcat", new KeyStore.PasswordProtection(password.toCharArray()));
	}

	/** Whether the program's certificate is issued to the host name (its CN or a DNS name of it, "*." covering one label). */
	public static boolean verifyKeystoreID(String hostName)
	{
		try
		{
			X509Certificate cert = (X509Certificate) getServerKey().getCertificate();
			List<String> names = new ArrayList<String>();
			for(Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns())
			{
				if(rdn.getType().equalsIgnoreCase("CN"))
				{
					names.add(rdn.getValue().toString());
				}
			}
			Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
			for(List<?> altName : altNames == null ? new ArrayList<List<?>>() : altNames)
			{
				if(Integer.valueOf(2).equals(altName.get(0)))
				{
					names.add((String) altName.get(1));
				}
			}
			for(String name : names)
			{
				if(name.equalsIgnoreCase(hostName) || (name.startsWith("*.") && hostName.indexOf('.') > 0
					&& name.substring(1).equalsIgnoreCase(hostName.substring(hostName.indexOf('.')))))
				{
					return true;
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "The keystore cannot be read: " + e);
		}
		return false;
	}
}
