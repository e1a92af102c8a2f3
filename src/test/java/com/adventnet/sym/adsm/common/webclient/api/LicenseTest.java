/*
 * Exercises the licence API actions, the licence page action, the suite licence parser, seat
 * counting and the expiry mail alarm against a PostgreSQL database with no licence installed.
 * request() fakes an HttpServletRequest with dynamic proxies. Its parameters come from a map, its
 * attributes live in a per-request map, its session reads and writes the caller's map, and an
 * optional byte body is served as a multipart stream. call() runs one LicenseMgr method by name
 * and returns the RESPONSE attribute the action leaves. All tests share one mapping with the
 * result and licencePage forwards.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADSSPException;
import com.adventnet.sym.adsm.common.server.TestDatabase;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.adventnet.sym.adsm.common.webclient.tabcomponent.LicenseUpgradeAction;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.manageengine.ads.fw.alarm.LicenseExpiryAlarm;
import com.manageengine.ads.fw.license.LicenseManager;
import com.manageengine.ads.fw.license.LicenseXMLParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.config.impl.ModuleConfigImpl;
import org.apache.struts.upload.MultipartRequestWrapper;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The licence API and page of an installation without a licence (none ships and none is made), on
 * PostgreSQL: what the licence gives, the refusal of files that are not licences, the seats, the
 * feature switch and the expiry mail.
 */
class LicenseTest
{
	/**
	 * Where an installed licence file would sit, resolved from the working directory. Tests assert
	 * it never appears.
	 */
	static final File INSTALLED = new File(System.getProperty("user.dir"), "../lib/AdventNetLicense.xml");
	/**
	 * Shared by every test and given its forwards once in setUp.
	 */
	static ActionMapping mapping = new ActionMapping();
	static File home;

	@BeforeAll
	static void setUp() throws Exception
	{
		// The home directory that usePostgres returns. Tests write suite files there, and uploads
		// are saved under it.
		home = TestDatabase.usePostgres();
		mapping.setModuleConfig(new ModuleConfigImpl(""));
		mapping.addForwardConfig(new ActionForward("result", "/result.jsp", false));
		mapping.addForwardConfig(new ActionForward("licensePage", "/license.jsp", false));
	}

	static Map<String, String> params(String... keysAndValues)
	{
		// Pairs each key with the value after it. A repeated key keeps its last value, and an odd
		// count throws ArrayIndexOutOfBoundsException.
		Map<String, String> params = new HashMap<String, String>();
		for(int i = 0; i < keysAndValues.length; i += 2)
		{
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	static HttpServletRequest request(Map<String, String> params)
	{
		// A fresh empty session and no body.
		return request(params, new HashMap<String, Object>(), null);
	}

	/** A request with the parameters, the session's attributes and, when body is given, a multipart body. */
	static HttpServletRequest request(Map<String, String> params, Map<String, Object> session, byte[] body)
	{
		Map<String, Object> attributes = new HashMap<String, Object>();
		// Only getAttribute and setAttribute reach the session map. Every other session method
		// returns null.
		HttpSession httpSession = (HttpSession) Proxy.newProxyInstance(LicenseTest.class.getClassLoader(), new Class<?>[] {HttpSession.class}, (p, m, a) ->
				m.getName().equals("getAttribute") ? session.get(a[0]) : m.getName().equals("setAttribute") ? session.put((String) a[0], a[1]) : null);
		// A null body is served as an empty stream.
		ByteArrayInputStream in = new ByteArrayInputStream(body == null ? new byte[0] : body);
		return (HttpServletRequest) Proxy.newProxyInstance(LicenseTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
			switch(m.getName())
			{
				case "getParameter": return params.get(a[0]);
				case "setAttribute": return attributes.put((String) a[0], a[1]);
				case "getAttribute": return attributes.get(a[0]);
				case "getSession": return httpSession;
				case "getLocale": return Locale.ENGLISH;
				case "getMethod": return "POST";
				// Every request claims multipart content with boundary b, which matches the body
				// built in the upload test.
				case "getContentType": return "multipart/form-data; boundary=b";
				case "getContentLength": return body.length;
				// Serves the bytes one at a time. read returns -1 at the end, and isFinished turns
				// true once nothing is left.
				case "getInputStream": return new ServletInputStream()
				{
					public int read() { return in.read(); }
					public boolean isFinished() { return in.available() == 0; }
					public boolean isReady() { return true; }
					public void setReadListener(ReadListener listener) { }
				};
				default: return null;
			}
		});
	}

	/**
	 * A null method runs unspecified. Otherwise the public method of that name with the Struts
	 * action signature is invoked through reflection. Either way the answer is read from the
	 * RESPONSE request attribute, and it is null if the action set none.
	 */
	static String call(String method, Map<String, String> params) throws Exception
	{
		HttpServletRequest req = request(params);
		LicenseMgr action = new LicenseMgr();
		if(method == null)
		{
			action.unspecified(mapping, null, req, null);
		}
		else
		{
			// An exception thrown by the action reaches the caller wrapped in
			// InvocationTargetException.
			LicenseMgr.class.getMethod(method, ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class).invoke(action, mapping, null, req, null);
		}
		return (String) req.getAttribute("RESPONSE");
	}

	@Test
	void detailsAreThoseOfTheFreeEditionWithNoUserSeats() throws Exception
	{
		// Without a licence the details show type code F, zero domain-user seats and no expiry
		// date.
		JSONObject details = new JSONObject(call("getLicenseDetails", params("locale", "en")));
		assertEquals("F", details.getString("LICENSE_TYPE_CODE"));
		assertEquals("Directory Self-Service Server", details.getString("PRODUCT_NAME"));
		assertEquals("0", details.getJSONObject("COMPONENT_DETAILS").getString("Number of domain users"));
		assertFalse(details.has("EXPIRY_DATE"));
	}

	@Test
	void aFileThatIsNotALicenceIsRefusedAndTheLicenceStaysAsItWas() throws Exception
	{
		// Snapshot of the details, compared at the end to show that none of the refusals changed
		// them.
		String before = LicenseManager.getLicenseDetails().toString();
		// Plain text is answered with the invalid_file key, and well-formed XML of another shape
		// with not_verified.
		assertEquals("adssp.tabcomponents.license.invalid_file", call(null, params("license", "not a licence")));
		assertEquals("adssp.tabcomponents.license.not_verified", call(null, params("license", "<Other/>")));
		// the parent application's licence is refused as well, and its message is the answer
		assertEquals("adssp.tabcomponents.license.invalid_file", call(null, params("license", "x", "parentAppLicense", "not a licence")));
		// The upgrade action answers the same key for the same text.
		HttpServletRequest req = request(params("license", "not a licence"));
		new UpgradeLicense().execute(mapping, null, req, null);
		assertEquals("adssp.tabcomponents.license.invalid_file", req.getAttribute("RESPONSE"));
		File suite = new File(home, "suite.xml");
		Files.write(suite.toPath(), "<Suite><ParentAppLicense>not a licence</ParentAppLicense></Suite>".getBytes());
		// A suite file whose parent licence is not a licence is handled without changing the
		// details.
		LicenseMgr.handleParentAppLicense(suite.getPath());
		assertEquals(before, LicenseManager.getLicenseDetails().toString());
		assertFalse(INSTALLED.exists());
		// Fully qualified because it is a different class from the imported LicenseManager. No
		// module is licensed afterwards.
		assertFalse(com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager.getInstance().isModuleLicensed("PasswordSelfService"));
	}

	@Test
	void aSuiteLicenceFileGivesItsProductsAndParentLicences() throws Exception
	{
		File suite = new File(home, "suite-parts.xml");
		// One component, one product and one parent licence, so that each parser getter has
		// something to return.
		Files.write(suite.toPath(), ("<Suite><Component Name=\"A\"><Part Id=\"1\"/></Component><Product Name=\"P\">text</Product>"
				+ "<ParentAppLicense><Part Id=\"2\"/></ParentAppLicense></Suite>").getBytes());
		LicenseXMLParser parser = new LicenseXMLParser(suite.getPath());
		assertTrue(parser.isComponentPresent("A"));
		assertFalse(parser.isComponentPresent("B"));
		// The component's inner XML comes back as text. An absent component gives null, while an
		// absent product throws.
		assertEquals("<Part Id=\"1\"/>", parser.getComponentLicense("A"));
		assertNull(parser.getComponentLicense("B"));
		assertEquals("text", parser.getProductLicense("P"));
		assertThrows(Exception.class, () -> parser.getProductLicense("Q"));
		assertEquals("<Part Id=\"2\"/>", parser.getParentAppLicense());
	}

	@Test
	void noSeatIsTakenWithoutALicence() throws Exception
	{
		Persistence pers = CommonUtil.getPersistence();
		// Count taken before the extra user is added. The checks are relative to it, so other rows
		// in the database do not matter.
		int used = ADMPUserHandler.getADMPUsersCount();
		// a domain user already holding a seat counts; the framework's own admin (no domain) does not
		DataObject dobj = pers.constructDataObject();
		Row user = new Row("AaaUser");
		user.set("FIRST_NAME", "held");
		Row login = new Row("AaaLogin");
		login.set("USER_ID", user.get("USER_ID"));
		login.set("NAME", "held");
		login.set("DOMAINNAME", "sample.local");
		dobj.addRow(user);
		dobj.addRow(login);
		pers.add(dobj);
		assertEquals(used + 1, ADMPUserHandler.getADMPUsersCount());
		JSONObject seats = LicenseUtil.isLicenseLimitReached();
		assertEquals(0, seats.getInt("PURCHASED_LIC_COUNT"));
		// With no seats bought, the unused count goes negative. If used was 3, the count is now 4
		// and unused is 0 - 4 = -4, so the limit counts as reached.
		assertEquals(-(used + 1), seats.getInt("UNUSED_LIC_COUNT"));
		assertTrue(seats.getBoolean("IS_LIMIT_REACHED"));

		// Adding another domain user is refused with the licence-exceeded key. The API reports the
		// product as not purchased, and the seat count stays unchanged.
		ADSSPException refused = assertThrows(ADSSPException.class, () -> ADMPUserHandler.addDomainUser("new", "sample.local"));
		assertEquals("adssp.reset_unlock.accounts.license_exceeded", refused.getMessage());
		assertEquals("{\"IS_PRODUCT_PURCHASED\":false}", call("isUserLicensed", params("USER_NAME", "new", "DOMAIN_NAME", "sample.local")));
		assertEquals(used + 1, ADMPUserHandler.getADMPUsersCount());
		// Removes the user row added above, matched by its id.
		pers.delete(new Criteria(Column.getColumn("AaaUser", "USER_ID"), user.get("USER_ID"), QueryConstants.EQUAL));
	}

	@Test
	void theExpiredLicenceIsMailedOnce() throws Exception
	{
		// A GreenMail SMTP server on a free port, so the alarm's mails can be counted.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		try
		{
			ADSMPersUtil.updateSyMParameter("MAIL_SERVER", "127.0.0.1");
			ADSMPersUtil.updateSyMParameter("MAIL_PORT", String.valueOf(smtp.getSmtp().getPort()));
			ADSMPersUtil.updateSyMParameter("ADMIN_MAIL_ID", "admin@example.test");
			// With this flag cleared, two calls with false send one mail between them, and a call
			// with true sends a second.
			ADSMPersUtil.updateSyMParameter("IS_EXPIRED_MAIL_SENT", null);
			LicenseExpiryAlarm.triggerMail(false);
			LicenseExpiryAlarm.triggerMail(false);
			assertEquals(1, smtp.getReceivedMessages().length);
			assertEquals("Directory Self-Service Server: the licence has expired", smtp.getReceivedMessages()[0].getSubject());
			LicenseExpiryAlarm.triggerMail(true);
			assertEquals(2, smtp.getReceivedMessagesForDomain("example.test").length);
		}
		finally
		{
			// Unsets the mail server before the fake server stops.
			ADSMPersUtil.updateSyMParameter("MAIL_SERVER", null);
			smtp.stop();
		}
	}

	@Test
	void theLicencePageShowsTheFreeEdition() throws Exception
	{
		// The administrator's session and no body.
		HttpServletRequest req = request(params(), session(), null);
		new LicenseUpgradeAction().loadDetails(mapping, null, req, null);
		assertEquals(true, req.getAttribute("adminUser"));
		assertEquals("Free edition", req.getAttribute("licenseType"));
		assertEquals("Upgrade msg2", req.getAttribute("upgradeMsg"));
		assertEquals(1, req.getAttribute("numberOfDomains"));
		assertEquals("Directory Self-Service Server", req.getAttribute("productName"));
		assertEquals("1.0", req.getAttribute("productVersion"));
		assertEquals("1000", req.getAttribute("buildNumber"));
		// These stay unset for the free edition. Each name is used as its assertion message.
		for(String none : new String[] {"noOfDaysToGo", "productExpiryDate", "numberOfUsers", "licensedTo", "SMSGateway"})
		{
			assertNull(req.getAttribute(none), none);
		}
	}

	@Test
	void anUploadedFileThatIsNotALicenceIsRefusedOnThePage() throws Exception
	{
		// One file field named browse, separated by the boundary b that the request's content type
		// declares, with CRLF line ends as multipart requires.
		String body = "--b\r\nContent-Disposition: form-data; name=\"browse\"; filename=\"licence.txt\"\r\n\r\nnot a licence\r\n--b--\r\n";
		HttpServletRequest req = request(params(), session(), body.getBytes("UTF-8"));
		new LicenseUpgradeAction().upgrade(mapping, null, new MultipartRequestWrapper(req), null);
		// The uploaded file is kept under the home's license folder even though it is refused.
		assertTrue(new File(home, "license/licence.txt").exists());
		assertEquals("adssp.tabcomponents.license.invalid_file", req.getAttribute("upgradestatus"));
		assertEquals("Free edition", req.getAttribute("licenseType"));
		assertFalse(INSTALLED.exists());
	}

	@Test
	void unlicensedFeaturesAreShownOrHiddenAndTheTabsRecomputed() throws Exception
	{
		Map<String, Object> session = session();
		// A stale tab list in the session's details, to show that the action rebuilds it.
		Hashtable aaa = new Hashtable();
		aaa.put("AVAILABLE_TABS", new ArrayList(Arrays.asList("stale")));
		session.put("ADMP_AAA_DETAILS", aaa);
		String[] redirect = new String[1];
		// Any call on this response stores its first argument, so the action's sendRedirect leaves
		// its target here.
		HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(LicenseTest.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> redirect[0] = (String) a[0]);
		new LicenseUpgradeAction().changeFeaturesStatus(mapping, null, request(params("show", "false"), session, null), resp);
		assertEquals("false", ADSMPersUtil.getSyMParameter("SHOW_ALL_FEATURES"));
		assertEquals("authorization.do", redirect[0]);
		// With features hidden, the session's tab list is rebuilt to admin, configuration and
		// reports.
		assertEquals(Arrays.asList("admin", "configuration", "reports"), aaa.get("AVAILABLE_TABS"));
		// "TRUE" in upper case is stored as "true".
		new LicenseUpgradeAction().changeFeaturesStatus(mapping, null, request(params("show", "TRUE"), session, null), resp);
		assertEquals("true", ADSMPersUtil.getSyMParameter("SHOW_ALL_FEATURES"));
		// Without a licence no component tile is purchased.
		assertTrue(LicenseUtil.getPurchasedComponentTileNames().isEmpty());
	}

	/** The session of the seeded administrator (login 1). */
	static Map<String, Object> session()
	{
		Map<String, Object> session = new HashMap<String, Object>();
		session.put("ADMP_SESSION_LOGIN_ID", 1L);
		return session;
	}
}
