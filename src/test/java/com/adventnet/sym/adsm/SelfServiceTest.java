package com.adventnet.sym.adsm;

import static com.adventnet.sym.adsm.ProgramStartTest.get;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.common.webclient.selfservice.AddUserClientUtil;
import com.adventnet.sym.adsm.common.webclient.selfservice.AddUserListener;
import com.adventnet.sym.adsm.common.webclient.selfservice.SelfServiceBean;
import com.adventnet.sym.adsm.common.webclient.selfservice.UserAttributeHandler;
import com.adventnet.sym.adsm.common.webclient.util.PhotoUpload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;

import javax.net.ssl.SSLContext;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.struts.util.RequestUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A signed-in domain user's self-service (jdoe of the sample domain, as DomainUserSignInTest sets it up). */
public class SelfServiceTest
{
	@BeforeAll
	static void start() throws Exception
	{
		DomainUserSignInTest.start();
		SecondFactorResetTest.serve("/selfUpdateBehindLicenceCheck", new SelfUpdate());
	}

	@AfterAll
	static void stop() throws Exception
	{
		sql("DELETE FROM ADSIAMAppConfig WHERE HOST_NAME = 'sso.example.com'");
		ProgramStartTest.stop();
	}

	static void sql(String... statements) throws Exception
	{
		try (Connection con = RelationalAPI.getInstance().getConnection())
		{
			for (String statement : statements)
			{
				con.createStatement().execute(statement);
			}
		}
	}

	static String session(String user, String password) throws Exception
	{
		String signedIn = DomainUserSignInTest.signIn(user, password);
		return signedIn.substring(signedIn.lastIndexOf(' ') + 1);
	}

	static final String JDOE = "CN=John Doe,OU=Sales,DC=sample,DC=local";

	/** Replaces jdoe's attribute on the DC stand-in as its administrator (a password as unicodePwd, so over StartTLS). */
	static void setOnDC(String attr, String value) throws Exception
	{
		try (LDAPConnection dc = new LDAPConnection("127.0.0.1", 10389))
		{
			dc.processExtendedOperation(new StartTLSExtendedRequest(SSLContext.getDefault()));
			dc.bind("CN=Administrator,CN=Users,DC=sample,DC=local", "Admin@123");
			dc.modify(JDOE, attr.equals("unicodePwd") ? new Modification(ModificationType.REPLACE, attr, ("\"" + value + "\"").getBytes("UTF-16LE"))
				: new Modification(ModificationType.REPLACE, attr, value));
		}
	}

	/** With the old password checked and the domain's policy applied, the signed-in user's new password is the one that signs in. */
	@Test
	void aSignedInUserChangesThePassword() throws Exception
	{
		String session = session("jdoe", "Welcome@1");
		try
		{
			String page = get("/SelfChangePassword.do", session);
			assertTrue(page.contains("not licensed"), page);
			String changed = get("/SelfChangePassword.do", session, "OK", "Change", "AD", "enable", "oldPassword", "Welcome@1", "newPassword", "Changed@3");
			assertTrue(changed.contains("class=\"success\""), changed);
			assertTrue(DomainUserSignInTest.signIn("jdoe", "Changed@3").contains("/UserLocale.do"));
			String mobile = get("/mSelfChangePassword.do", session);
			assertTrue(mobile.contains("not licensed"), mobile);
		}
		finally
		{
			setOnDC("unicodePwd", "Welcome@1");
		}
	}

	/** A user whose policy does not allow the change of password is sent to the error page and keeps the password. */
	@Test
	void aUserWhosePolicyDeniesTheChangeKeepsThePassword() throws Exception
	{
		String session = session("jdoe", "Welcome@1");
		sql("UPDATE PolicyConfiguration SET CHANGE_PASSWORD = 'false' WHERE POLICY_ID = 1");
		try
		{
			String refused = get("/SelfChangePassword.do", session, "OK", "Change", "AD", "enable", "oldPassword", "Welcome@1", "newPassword", "Changed@4");
			assertTrue(refused.startsWith("redirect ") && refused.contains("errorPage.do"), refused);
			assertTrue(DomainUserSignInTest.signIn("jdoe", "Welcome@1").contains("/UserLocale.do"), "the password is unchanged");
		}
		finally
		{
			sql("UPDATE PolicyConfiguration SET CHANGE_PASSWORD = 'true' WHERE POLICY_ID = 1");
			setOnDC("unicodePwd", "Welcome@1");
		}
	}

	/** A user whose pwdLastSet is 0 is sent to change the password, the old one checked and the policy applied, then signs in. */
	@Test
	void aUserWhoMustChangeThePasswordChangesItAtLogon() throws Exception
	{
		setOnDC("pwdLastSet", "0");
		try
		{
			String refused = DomainUserSignInTest.signIn("jdoe", "Welcome@1");
			assertTrue(refused.contains("UserMustChangePwd.cc?methodToCall=view&amp;loginName=jdoe&amp;domainName=sample.local"), refused);
			String page = get("/UserMustChangePwd.cc?methodToCall=view&loginName=jdoe&domainName=sample.local", null);
			assertTrue(page.contains("LOGIN_NAME&#034;:&#034;jdoe&#034;") && page.contains("name=\"oldPassword\""), page);
			assertTrue(page.contains("name=\"loginId\" value=\"" + DomainUserSignInTest.jdoe + "\""), page);
			String[] form = {"methodToCall", "changePassword", "loginName", "jdoe", "domainName", "sample.local", "oldPassword", "Wrong@1", "newPassword", "Changed@2",
				"umcp", "true", "AD", "enable", "loginId", String.valueOf(DomainUserSignInTest.jdoe)};
			String wrongOld = get("/UserMustChangePwd.cc", null, form);
			assertTrue(wrongOld.contains("\"isSuccess\":\"false\"") && wrongOld.contains("old_pwd_wrong"), wrongOld);
			form[7] = "Welcome@1";
			form[9] = "Ab@1";
			String tooShort = get("/UserMustChangePwd.cc", null, form);
			assertTrue(tooShort.contains("\"isSuccess\":\"false\"") && tooShort.contains("pwd_policy_not_met"), tooShort);
			form[9] = "Changed@2";
			String changed = get("/UserMustChangePwd.cc", null, form);
			assertTrue(changed.contains("\"isSuccess\":\"true\""), changed);
			assertTrue(DomainUserSignInTest.signIn("jdoe", "Changed@2").contains("/UserLocale.do"));
			String unserved = get("/UserMustChangePwd.cc", null, "methodToCall", "changePassword", "loginName", "asmith", "domainName", "sample.local",
				"oldPassword", "Welcome@2", "newPassword", "Changed@3", "umcp", "true", "AD", "enable");
			assertTrue(unserved.contains("\"isSuccess\":\"false\""), "no policy serves asmith: " + unserved);
		}
		finally
		{
			setOnDC("unicodePwd", "Welcome@1");
		}
	}

	/**
	 * The self-update page's action behind its licence check, for the session's signed-in user (jdoe of the
	 * sample policy), answered as JSON: the posted form's changes to the layout's fields, as the listener
	 * sorts them, written (a new name as the object's rename first; a name emptied, userName "", the
	 * action refuses before it writes anything), the cropped photo written to thumbnailPhoto (upload; the
	 * sample layout asks for no jpegPhoto) or removed (removePhoto); then the layout's fields as the
	 * directory holds them (form), kept in the session as the page shown.
	 */
	static class SelfUpdate extends HttpServlet
	{
		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response)
		{
			try
			{
				HttpSession session = request.getSession();
				Hashtable layout = (Hashtable) session.getAttribute("ADMP_AAA_DETAILS");
				Long[] ids = (Long[]) layout.get("ACTION_TEXT");
				Properties domain = DomainHandler.getUnAuthenticatedDomainDetails("sample.local", "DOMAIN_NAME");
				String dn = (String) session.getAttribute("updateDN");
				String guid = (String) session.getAttribute("objGuid");
				JSONObject answer = new JSONObject();
				if (request.getParameter("Update User") != null)
				{
					SelfServiceBean bean = (SelfServiceBean) SecondFactorResetTest.form(request, "SelfServiceBean");
					RequestUtils.populate(bean, request);
					bean.setCheckPrivilege(true);
					bean.saveUserDetails(request);
					AddUserClientUtil.setAccountProperties(bean, "sample.local");
					ArrayList<Hashtable> values = (ArrayList<Hashtable>) AddUserClientUtil.getUpdatedBean(bean, (SelfServiceBean) session.getAttribute("CLONE_BEAN"), dn, 1L, "sample.local", ids).get(0).get("USER_VALUES");
					ArrayList<Hashtable> propList = new ArrayList<Hashtable>(), modifyList = new ArrayList<Hashtable>(), others = new ArrayList<Hashtable>();
					Properties props = new Properties();
					new AddUserListener(new ArrayList()).getProperties(true, values, propList, modifyList, others, others, new ArrayList<String>(), props, ~0);
					String name = props.getProperty("userName");
					answer.put("userName", name);
					if (!"".equals(name) && (name == null || ADHandler.modifyUserFullName("sample.local", 1L, dn, name, null) == 0))
					{
						answer.put("written", ADHandler.searchAndModifyUser("sample.local", 1L, domain.getProperty("DEFAULT_NAMING_CONTEXT"),
							"(&(objectClass=user)(objectCategory=user)(sAMAccountName=jdoe))", null, propList, modifyList, others, others, new ArrayList<String>()).toString());
					}
				}
				if (request.getParameter("upload") != null)
				{
					answer.put("photo", PhotoUpload.validatePhoto(request, (String) ((Hashtable) layout.get("LAYOUTDETAILS")).get("photoUploadConfig")));
					answer.put("errors", PhotoUpload.uploadPhoto(request, guid, dn, "sample.local", 1L, "thumbnailPhoto").getErrorMessage(guid));
				}
				if (request.getParameter("removePhoto") != null)
				{
					answer.put("errors", ADHandler.removePhoto(dn, guid, "thumbnailPhoto", "sample.local", 1L).getErrorMessage(guid));
				}
				ArrayList<Hashtable> fields = AddUserHandler.getInstance().getAttributeDetailsForActionIds(new ArrayList<Long>(Arrays.asList(ids)));
				ArrayList<String> attrs = new ArrayList<String>(Arrays.asList("distinguishedName", "objectGUID"));
				for (Hashtable field : fields)
				{
					attrs.add((String) field.get("ATTRIB_LDAP_NAME"));
				}
				domain.put("NEED_DN", "true");
				Properties user = UserUtil.getObjValList("jdoe", domain, attrs);
				SelfServiceBean shown = (SelfServiceBean) SecondFactorResetTest.form(request, "SelfServiceBean");
				for (Hashtable field : fields)
				{
					ArrayList value = (ArrayList) user.get(field.get("ATTRIB_LDAP_NAME"));
					if (value != null)
					{
						UserAttributeHandler.modifySingleValuedAttributes(shown, "sample.local", (String) field.get("ATTRIB_COLUMN_NAME"), value.get(0), "no");
					}
				}
				UserAttributeHandler.modifyGeneralValuedAttributes(shown, "sample.local", 1L, domain, new ArrayList());
				session.setAttribute("CLONE_BEAN", shown.getClone(shown));
				session.setAttribute("updateDN", ((ArrayList) user.get("distinguishedName")).get(0));
				session.setAttribute("objGuid", ((ArrayList) user.get("objectGUID")).get(0));
				response.getWriter().write(answer.put("form", shown.getMap()).put("guid", session.getAttribute("objGuid")).toString());
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/** The self-update behind the licence check, its answer. */
	static JSONObject update(String session, String... form) throws Exception
	{
		return new JSONObject(get("/selfUpdateBehindLicenceCheck", session, form));
	}

	/**
	 * The user's photo is uploaded and cropped to the area asked for, as JPEG; behind the licence check
	 * the self-update writes it to the directory, and removes it.
	 */
	@Test
	void aPhotoIsUploadedCroppedAndWrittenToTheDirectory() throws Exception
	{
		String session = session("jdoe", "Welcome@1");
		assertTrue(get("/SelfService.do?methodToCall=selfService&upload=Upload", session).contains("not licensed"));
		String guid = java.net.URLEncoder.encode(update(session).getString("guid"), "UTF-8");
		assertTrue(get("/PhotoUploadAction.do?methodToCall=photoDiv&objGuid=" + guid, session).contains("name=\"photo\""));
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", png);
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(ProgramStartTest.base() + "/PhotoUploadAction.do?methodToCall=uploadImage&seperatediv=true&objGuid=" + guid).openConnection();
		c.setRequestProperty("Cookie", session);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		c.setDoOutput(true);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write("--XyZ\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"me.png\"\r\nContent-Type: image/png\r\n\r\n".getBytes("UTF-8"));
		body.write(png.toByteArray());
		body.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		c.getOutputStream().write(body.toByteArray());
		assertEquals(200, c.getResponseCode());
		get("/PhotoUploadAction.do", session, "methodToCall", "cropImage", "x", "5", "y", "5", "w", "20", "h", "10");
		java.awt.image.BufferedImage cropped = javax.imageio.ImageIO.read(new File(System.getProperty("server.home"), "temp/photos/" + guid.replaceAll("%7B|%7D", "") + ".jpg"));
		assertEquals(20, cropped.getWidth());
		assertEquals(10, cropped.getHeight());
		JSONObject written = update(session, "upload", "Upload");
		assertEquals("adssp.domain_user.my_info.update_photo_attrib.success", written.getString("photo"));
		assertEquals(0, written.getJSONArray("errors").length(), written.toString());
		assertEquals(20, javax.imageio.ImageIO.read(new ByteArrayInputStream(onDC().getAttributeValueBytes("thumbnailPhoto"))).getWidth());
		assertEquals(0, update(session, "removePhoto", "Remove").getJSONArray("errors").length());
		assertFalse(onDC().hasAttribute("thumbnailPhoto"));
	}

	static String field(String page, String name)
	{
		return page.replaceAll("(?s).*name=\"" + name + "\" value=\"([^\"]*)\".*", "$1");
	}

	/** An AuthnRequest, deflated and base64 as the redirect binding sends it, comes back as a signed response for the user. */
	@Test
	void anAuthnRequestComesBackAsASignedResponseForTheUser() throws Exception
	{
		sql("INSERT INTO ADSIAMAppConfig (APP_CONFIG_ID, APP_ID, HOST_NAME, IS_ENABLED) VALUES (900, 1, 'sso.example.com', TRUE)",
			"INSERT INTO ADSIAMAppConfigParams (APP_CONFIG_ID, PARAM_NAME, PARAM_VALUE) VALUES (900, 'MODULES', 'SSO')",
			"INSERT INTO ADSIAMAppConfigParams (APP_CONFIG_ID, PARAM_NAME, PARAM_VALUE) VALUES (900, 'AUTO_LINK_USER', 'true')",
			"INSERT INTO ADSIAMAccountMapping (APP_CONFIG_ID, MAPPING_ORDER, ATTRIBUTE_ID) SELECT 900, 1, ATTRIBUTE_ID FROM ADSIAMAttributes WHERE ATTRIBUTE_NAME = 'sAMAccountName'",
			"INSERT INTO SSPPSConfPolicy (APP_CONFIG_ID, ASSIGN_ALL_POLICIES) VALUES (900, TRUE)");
		String xml = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
			+ " ID=\"req42\" Version=\"2.0\" ProviderName=\"office365\" AssertionConsumerServiceURL=\"https://sp.example.com/acs\">"
			+ "<saml:Issuer>https://sp.example.com</saml:Issuer></samlp:AuthnRequest>";
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true)))
		{
			out.write(xml.getBytes("UTF-8"));
		}
		String request = Base64.getEncoder().encodeToString(deflated.toByteArray());

		String login = get("/SSOSAMLAuthenticator.cc", null, "SAMLRequest", request, "RelayState", "inbox");
		assertTrue(login.contains("name=\"j_password\"") && !login.contains("SAMLResponse"), login);
		assertEquals(request, field(login, "SAMLRequest"));
		String wrong = get("/SSOSAMLAuthenticator.cc", null, "SAMLRequest", request, "RelayState", "inbox", "j_username", "jdoe", "j_password", "nope", "domainName", "sample.local");
		assertTrue(wrong.contains("class=\"error\"") && !wrong.contains("SAMLResponse"), wrong);

		String byCredentials = get("/SSOSAMLAuthenticator.cc", null, "SAMLRequest", request, "RelayState", "inbox", "j_username", "jdoe", "j_password", "Welcome@1", "domainName", "sample.local");
		assertSignedFor(byCredentials);
		String signedIn = get("/SSOSAMLAuthenticator.cc", session("jdoe", "Welcome@1"), "SAMLRequest", request, "RelayState", "inbox");
		assertSignedFor(signedIn);
	}

	static void assertSignedFor(String page) throws Exception
	{
		assertTrue(page.contains("action=\"https://sp.example.com/acs\"") && "inbox".equals(field(page, "RelayState")), page);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document response = factory.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getDecoder().decode(field(page, "SAMLResponse"))));
		Element assertion = (Element) response.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
		assertion.setIdAttribute("ID", true);
		assertEquals("jdoe@sso.example.com", assertion.getElementsByTagNameNS("*", "NameID").item(0).getTextContent());
		assertEquals("req42", response.getDocumentElement().getAttribute("InResponseTo"));
		X509Certificate certificate;
		try (FileInputStream in = new FileInputStream(new File(System.getProperty("server.home"), "conf/samlcertificate.crt")))
		{
			certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), response.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
	}

	/** The directory's values of jdoe's attributes, read as its administrator. */
	static com.unboundid.ldap.sdk.Entry onDC() throws Exception
	{
		try (LDAPConnection dc = new LDAPConnection("127.0.0.1", 10389, "CN=Administrator,CN=Users,DC=sample,DC=local", "Admin@123"))
		{
			return dc.searchForEntry("DC=sample,DC=local", com.unboundid.ldap.sdk.SearchScope.SUB, "(sAMAccountName=jdoe)");
		}
	}

	/**
	 * Self-update is licensed on its own (DirectoryUpdate) and no licence ships, so the page refuses. The
	 * test begins behind that check: jdoe reads and changes the fields of the sample policy's layout (the
	 * full name renames the object), and the directory holds the change; a field outside the layout
	 * changes nothing; an emptied full name (the object's name) is handed on as an empty name, which the
	 * action refuses.
	 */
	@Test
	void aSignedInUserUpdatesTheAttributesTheLayoutAllows() throws Exception
	{
		String session = session("jdoe", "Welcome@1");
		assertTrue(get("/SelfService.do?methodToCall=selfService", session).contains("not licensed"));
		try
		{
			JSONObject form = update(session).getJSONObject("form");
			assertTrue("John Doe".equals(form.getString("FULL_NAME")) && form.getString("E_MAIL").isEmpty(), form.toString());
			JSONObject updated = update(session, "Update User", "Update", "FULL_NAME", "John Q Doe",
				"DISPLAY_NAME", "Johnny Doe", "TELEPHONE_NUMBER", "+1 555 0199", "E_MAIL", "other@sample.local");
			assertEquals("Error Object is  null", updated.getString("written"), updated.toString());
			assertEquals("Johnny Doe", updated.getJSONObject("form").getString("DISPLAY_NAME"));
			assertEquals("CN=John Q Doe,OU=Sales,DC=sample,DC=local", onDC().getDN());
			assertEquals("+1 555 0199", onDC().getAttributeValue("telephoneNumber"));
			assertEquals("Johnny Doe", onDC().getAttributeValue("displayName"));
			assertEquals("jdoe@sample.local", onDC().getAttributeValue("mail"), "outside the layout");
			JSONObject emptied = update(session, "Update User", "Update", "FULL_NAME", " ", "TELEPHONE_NUMBER", "+1 555 0199");
			assertEquals("", emptied.getString("userName"), emptied.toString());
		}
		finally
		{
			try (LDAPConnection dc = new LDAPConnection("127.0.0.1", 10389, "CN=Administrator,CN=Users,DC=sample,DC=local", "Admin@123"))
			{
				if (!onDC().getDN().equals(JDOE))
				{
					dc.modifyDN(onDC().getDN(), "CN=John Doe", true);
				}
				dc.modify(JDOE, new Modification(ModificationType.REPLACE, "telephoneNumber"), new Modification(ModificationType.REPLACE, "displayName", "John Doe"));
			}
		}
	}
}
