/*
 * Acts as a SAML 2.0 identity provider. It makes a signing key and self-signed certificate once,
 * decodes and parses a service provider's AuthnRequest, and builds a signed Response for the
 * signed-in user. It also decides from the stored configurations and policies whether single
 * sign-on is offered. The key and certificate files under server.home/conf must exist before
 * getSAMLResponse runs, since it reads both on every call. The ID, AssertionConsumerServiceURL and
 * Issuer that parseAuthnRequest returns are read again by getSAMLResponse, together with
 * SAML_RESPONSE_ISSUER and EMAIL_ID, which the caller adds.
 */
package com.manageengine.ads.fw.iamapps.handler.sso;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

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
			// Issuer and subject are the same name, so the certificate is self-signed, and the
			// current milliseconds serve as its serial number. The L suffix keeps the validity sum
			// in long: 3650·24·60·60·1000 is 315,360,000,000 ms, far past the int range.
			byte[] certificate = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now), new Date(now),
					new Date(now + 3650L * 24 * 60 * 60 * 1000), subject, keyPair.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())).getEncoded();
			// If server.home is unset, the parent is null and the directory resolves to a relative
			// "conf".
			File conf = new File(System.getProperty("server.home"), "conf");
			// The result is ignored, so an existing directory is fine and a failure surfaces only
			// when the files are written.
			conf.mkdirs();
			writePEM(new File(conf, "samlcertificate.crt"), "CERTIFICATE", certificate);
			// The key is written last: its presence tells the next start that both files are there.
			writePEM(new File(conf, "samlprivate.key"), "PRIVATE KEY", keyPair.getPrivate().getEncoded());
			return "success";
		}
		catch(Exception e)
		{
			// The failure is handed back as text rather than thrown, so callers must compare the
			// result with "success".
			logger.log(Level.SEVERE, "SAML certificates not generated", e);
			return e.toString();
		}
	}

	/**
	 * The MIME encoder breaks the base64 into 64-character lines with no trailing separator, which
	 * is why the footer starts with a newline. For example, 1218 DER bytes become 1624 characters
	 * on 26 lines.
	 */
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
			// Closing in finally releases the file even when a write fails, though the file may
			// then be partial.
			out.close();
		}
	}

	/** The SAMLRequest parameter as XML: base64, inflated when it came deflated (the redirect binding). */
	public static String decode(String samlRequest) throws Exception
	{
		// A '+' that went through form decoding arrives as a space, so spaces are turned back
		// first. The MIME decoder also skips line breaks in the value.
		byte[] bytes = Base64.getMimeDecoder().decode(samlRequest.replace(' ', '+'));
		// With nowrap set to true the inflater expects raw DEFLATE data with no zlib header.
		Inflater inflater = new Inflater(true);
		try
		{
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes), inflater);
			byte[] buffer = new byte[4096];
			// The loop ends when read returns 0 or -1.
			for(int n; (n = in.read(buffer)) > 0;)
			{
				xml.write(buffer, 0, n);
			}
			return xml.toString("UTF-8");
		}
		catch(java.util.zip.ZipException notDeflated)
		{
			// Data that is not valid DEFLATE is taken as plain base64 XML.
			return new String(bytes, "UTF-8");
		}
		finally
		{
			// Ending the inflater frees its native memory on every path, including the fallback.
			inflater.end();
		}
	}

	public static Document getStringAsDocument(String xml) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getElementsByTagNameNS lookup in
		// parseAuthnRequest.
		factory.setNamespaceAware(true);
		// Any document carrying a DOCTYPE declaration fails to parse. A parser that lacks this
		// feature throws here instead.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/**
	 * The program's identity-provider details a service provider is configured with: its sign-in URL,
	 * the issuer of its responses and, once generated, its signing certificate (PEM).
	 */
	public static void fillSAMLDetails(HttpServletRequest request, String accessURL)
	{
		request.setAttribute("SAML_LOGIN_URL", accessURL + "/SSOSAMLAuthenticator.cc");
		request.setAttribute("SAML_ISSUER", accessURL + "/iamapps/ssologin");
		File certificate = new File(new File(System.getProperty("server.home"), "conf"), "samlcertificate.crt");
		try
		{
			// The attribute is "" before any certificate exists, and is left unset if reading
			// fails.
			request.setAttribute("SAML_CERTIFICATE", certificate.exists() ? new String(Files.readAllBytes(certificate.toPath()), "US-ASCII") : "");
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "SAML certificate not read", e);
		}
	}

	/** Whether an enabled configuration of the application offers single sign-on (its MODULES; none means every module). */
	public static boolean isSSOModuleEnabled(String providerName) throws Exception
	{
		return getSSOConfigIds(providerName).hasNext();
	}

	/** Whether such a configuration is assigned to the policy, or to all policies. */
	public static boolean isSSOModuleEnabledForPolicy(Long policyId, String providerName) throws Exception
	{
		// For each qualifying configuration, an assign-all flag is checked first and then an
		// explicit row for the policy. The first match returns.
		for(Iterator<Long> ids = getSSOConfigIds(providerName); ids.hasNext();)
		{
			Long id = ids.next();
			DataObject all = CommonUtil.getPersistence().get("SSPPSConfPolicy", new Criteria(Column.getColumn("SSPPSConfPolicy", "APP_CONFIG_ID"), id, 0));
			if(!all.isEmpty() && Boolean.TRUE.equals(all.getFirstValue("SSPPSConfPolicy", "ASSIGN_ALL_POLICIES")))
			{
				return true;
			}
			Criteria assigned = new Criteria(Column.getColumn("SSPPSPolicies", "APP_CONFIG_ID"), id, 0).and(new Criteria(Column.getColumn("SSPPSPolicies", "POLICY_ID"), policyId, 0));
			if(!CommonUtil.getPersistence().get("SSPPSPolicies", assigned).isEmpty())
			{
				return true;
			}
		}
		return false;
	}

	private static Iterator<Long> getSSOConfigIds(String providerName) throws Exception
	{
		java.util.ArrayList<Long> ids = new java.util.ArrayList<Long>();
		// An unknown provider name yields an empty iterator, so both checks above answer false.
		DataObject app = CommonUtil.getPersistence().get("ADSIAMApplications", new Criteria(Column.getColumn("ADSIAMApplications", "APP_NAME"), providerName, 0));
		if(app.isEmpty())
		{
			return ids.iterator();
		}
		Criteria enabled = new Criteria(Column.getColumn("ADSIAMAppConfig", "APP_ID"), app.getFirstValue("ADSIAMApplications", "APP_ID"), 0)
				.and(new Criteria(Column.getColumn("ADSIAMAppConfig", "IS_ENABLED"), true, 0));
		for(Iterator rows = CommonUtil.getPersistence().get("ADSIAMAppConfig", enabled).getRows("ADSIAMAppConfig"); rows.hasNext();)
		{
			Long id = (Long) ((Row) rows.next()).get("APP_CONFIG_ID");
			Criteria modules = new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), id, 0)
					.and(new Criteria(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), "MODULES", 0));
			DataObject param = CommonUtil.getPersistence().get("ADSIAMAppConfigParams", modules);
			// A configuration with no MODULES parameter counts for every module. Otherwise the
			// value only has to contain "SSO", so "PASSWORD_SYNC,SSO" qualifies.
			if(param.isEmpty() || String.valueOf(param.getFirstValue("ADSIAMAppConfigParams", "PARAM_VALUE")).contains("SSO"))
			{
				ids.add(id);
			}
		}
		return ids.iterator();
	}

	/** The AuthnRequest's ID, AssertionConsumerServiceURL and Issuer (the service provider). */
	public static JSONObject parseAuthnRequest(String xml, HttpServletRequest request) throws Exception
	{
		// getAttribute gives "" rather than null for a missing ID or AssertionConsumerServiceURL.
		Element authnRequest = getStringAsDocument(xml).getDocumentElement();
		JSONObject props = new JSONObject();
		props.put("ID", authnRequest.getAttribute("ID"));
		props.put("AssertionConsumerServiceURL", authnRequest.getAttribute("AssertionConsumerServiceURL"));
		// The first assertion-namespace Issuer anywhere under the root is taken, trimmed; "" if
		// there is none.
		org.w3c.dom.NodeList issuer = authnRequest.getElementsByTagNameNS(ASSERTION, "Issuer");
		props.put("Issuer", issuer.getLength() > 0 ? issuer.item(0).getTextContent().trim() : "");
		return props;
	}

	private static final String PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
	private static final String ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
	/**
	 * Namespace-declaration attributes such as xmlns:saml must be set in this namespace.
	 */
	private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

	/**
	 * A SAML 2.0 Response to the AuthnRequest for the user EMAIL_ID, its assertion signed (enveloped,
	 * RSA-SHA256) with the key and certificate generateSAMLCertificates wrote: SAML_RESPONSE (base64)
	 * to post to SERVICE_URL, the request's AssertionConsumerServiceURL.
	 */
	public static JSONObject getSAMLResponse(String xml, JSONObject props) throws Exception
	{
		String issuer = props.getString("SAML_RESPONSE_ISSUER");
		String serviceURL = props.getString("AssertionConsumerServiceURL");
		// The literal Z is only correct because the formatter's zone is set to UTC below.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		String issueInstant = utc.format(new Date(now));
		// The assertion is valid for 5·60·1000 = 300,000 ms. Issued at 10:00:00Z, it runs until
		// 10:05:00Z.
		String notOnOrAfter = utc.format(new Date(now + 5 * 60 * 1000));

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().newDocument();
		Element response = doc.createElementNS(PROTOCOL, "samlp:Response");
		doc.appendChild(response);
		response.setAttributeNS(XMLNS, "xmlns:samlp", PROTOCOL);
		response.setAttributeNS(XMLNS, "xmlns:saml", ASSERTION);
		// Each XML ID gets a "_" prefix because an ID may not start with a digit, and a UUID can.
		response.setAttribute("ID", "_" + UUID.randomUUID());
		response.setAttribute("Version", "2.0");
		response.setAttribute("IssueInstant", issueInstant);
		response.setAttribute("Destination", serviceURL);
		// getString throws if the parsed request had no ID key.
		response.setAttribute("InResponseTo", props.getString("ID"));
		child(response, ASSERTION, "saml:Issuer", issuer);
		Element status = child(response, PROTOCOL, "samlp:Status", null);
		child(status, PROTOCOL, "samlp:StatusCode", null).setAttribute("Value", "urn:oasis:names:tc:SAML:2.0:status:Success");

		Element assertion = child(response, ASSERTION, "saml:Assertion", null);
		String assertionId = "_" + UUID.randomUUID();
		assertion.setAttribute("ID", assertionId);
		// Marking ID as an ID attribute lets the signer resolve the "#assertionId" reference.
		// Without it, signing cannot find the assertion.
		assertion.setIdAttribute("ID", true);
		assertion.setAttributeNS(XMLNS, "xmlns:saml", ASSERTION);
		assertion.setAttribute("Version", "2.0");
		assertion.setAttribute("IssueInstant", issueInstant);
		// The assertion's Issuer is kept so the signature can be inserted right after it, before
		// Subject.
		Element assertionIssuer = child(assertion, ASSERTION, "saml:Issuer", issuer);
		Element subject = child(assertion, ASSERTION, "saml:Subject", null);
		child(subject, ASSERTION, "saml:NameID", props.getString("EMAIL_ID")).setAttribute("Format", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
		Element confirmation = child(subject, ASSERTION, "saml:SubjectConfirmation", null);
		confirmation.setAttribute("Method", "urn:oasis:names:tc:SAML:2.0:cm:bearer");
		Element data = child(confirmation, ASSERTION, "saml:SubjectConfirmationData", null);
		data.setAttribute("InResponseTo", props.getString("ID"));
		data.setAttribute("NotOnOrAfter", notOnOrAfter);
		data.setAttribute("Recipient", serviceURL);
		Element conditions = child(assertion, ASSERTION, "saml:Conditions", null);
		conditions.setAttribute("NotBefore", issueInstant);
		conditions.setAttribute("NotOnOrAfter", notOnOrAfter);
		// The audience is the service provider's Issuer from its request, or "" when that key is
		// absent.
		child(child(conditions, ASSERTION, "saml:AudienceRestriction", null), ASSERTION, "saml:Audience", props.optString("Issuer"));
		Element authn = child(assertion, ASSERTION, "saml:AuthnStatement", null);
		authn.setAttribute("AuthnInstant", issueInstant);
		child(child(authn, ASSERTION, "saml:AuthnContext", null), ASSERTION, "saml:AuthnContextClassRef", "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");

		File conf = new File(System.getProperty("server.home"), "conf");
		XMLSignatureFactory sig = XMLSignatureFactory.getInstance("DOM");
		KeyInfoFactory keyInfo = sig.getKeyInfoFactory();
		// The private key is read from disk on each call. A missing or unreadable file makes the
		// whole call throw.
		DOMSignContext context = new DOMSignContext(readKey(new File(conf, "samlprivate.key")), assertion, assertionIssuer.getNextSibling());
		// The enveloped transform leaves the Signature element out of its own digest. Exclusive
		// canonicalization is used both on the reference and on SignedInfo, and KeyInfo carries
		// the certificate that generateSAMLCertificates wrote.
		sig.newXMLSignature(
				sig.newSignedInfo(sig.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
						sig.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
						Collections.singletonList(sig.newReference("#" + assertionId, sig.newDigestMethod(DigestMethod.SHA256, null),
								java.util.Arrays.asList(sig.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
										sig.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null))),
				keyInfo.newKeyInfo(Collections.singletonList(keyInfo.newX509Data(Collections.singletonList(readCertificate(new File(conf, "samlcertificate.crt")))))))
				.sign(context);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole response is serialized, then base64-encoded with the basic encoder, giving one
		// unbroken line suited to a form post.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		JSONObject result = new JSONObject();
		result.put("SAML_RESPONSE", Base64.getEncoder().encodeToString(out.toByteArray()));
		result.put("SERVICE_URL", serviceURL);
		return result;
	}

	/**
	 * Creates the element in the parent's document and appends it last. A null text adds no text
	 * node.
	 */
	private static Element child(Element parent, String namespace, String name, String text)
	{
		Element element = parent.getOwnerDocument().createElementNS(namespace, name);
		if(text != null)
		{
			element.setTextContent(text);
		}
		parent.appendChild(element);
		return element;
	}

	private static byte[] readPEM(File file) throws Exception
	{
		String pem = new String(Files.readAllBytes(file.toPath()), "US-ASCII");
		// The regex strips the BEGIN and END lines, and the MIME decoder skips the remaining line
		// breaks.
		return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
	}

	private static PrivateKey readKey(File file) throws Exception
	{
		// PKCS#8 matches the encoding that getEncoded gave when the key was written.
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(readPEM(file)));
	}

	static X509Certificate readCertificate(File file) throws Exception
	{
		FileInputStream in = new FileInputStream(file);
		try
		{
			// CertificateFactory reads the PEM text directly, so no readPEM step is needed here.
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		finally
		{
			in.close();
		}
	}
}
