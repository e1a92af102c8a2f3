package com.adventnet.sym.adsm.common.webclient.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADSSPException;
import com.adventnet.sym.adsm.common.server.TestDatabase;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.manageengine.ads.fw.license.LicenseManager;
import com.manageengine.ads.fw.license.LicenseXMLParser;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The licence API of an installation without a licence (none ships and none is made), on
 * PostgreSQL: what the licence gives, the refusal of files that are not licences, and the seats.
 */
class LicenseTest
{
	static final File INSTALLED = new File(System.getProperty("user.dir"), "../lib/AdventNetLicense.xml");
	static ActionMapping mapping = new ActionMapping();
	static File home;

	@BeforeAll
	static void setUp() throws Exception
	{
		home = TestDatabase.usePostgres();
		mapping.addForwardConfig(new ActionForward("result", "/result.jsp", false));
	}

	static Map<String, String> params(String... keysAndValues)
	{
		Map<String, String> params = new HashMap<String, String>();
		for(int i = 0; i < keysAndValues.length; i += 2)
		{
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	static HttpServletRequest request(Map<String, String> params)
	{
		Map<String, Object> attributes = new HashMap<String, Object>();
		return (HttpServletRequest) Proxy.newProxyInstance(LicenseTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
			switch(m.getName())
			{
				case "getParameter": return params.get(a[0]);
				case "setAttribute": return attributes.put((String) a[0], a[1]);
				case "getAttribute": return attributes.get(a[0]);
				case "getLocale": return java.util.Locale.ENGLISH;
				default: return null;
			}
		});
	}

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
			LicenseMgr.class.getMethod(method, ActionMapping.class, org.apache.struts.action.ActionForm.class, HttpServletRequest.class, javax.servlet.http.HttpServletResponse.class).invoke(action, mapping, null, req, null);
		}
		return (String) req.getAttribute("RESPONSE");
	}

	@Test
	void detailsAreThoseOfTheFreeEditionWithNoUserSeats() throws Exception
	{
		JSONObject details = new JSONObject(call("getLicenseDetails", params("locale", "en")));
		assertEquals("F", details.getString("LICENSE_TYPE_CODE"));
		assertEquals("Directory Self-Service Server", details.getString("PRODUCT_NAME"));
		assertEquals("0", details.getJSONObject("COMPONENT_DETAILS").getString("Number of domain users"));
		assertFalse(details.has("EXPIRY_DATE"));
	}

	@Test
	void aFileThatIsNotALicenceIsRefusedAndTheLicenceStaysAsItWas() throws Exception
	{
		String before = LicenseManager.getLicenseDetails().toString();
		assertEquals("adssp.tabcomponents.license.invalid_file", call(null, params("license", "not a licence")));
		assertEquals("adssp.tabcomponents.license.not_verified", call(null, params("license", "<License><User Name=\"x\" NumberOfDays=\"30\"/></License>")));
		// the parent application's licence is refused as well, and its message is the answer
		assertEquals("adssp.tabcomponents.license.invalid_file", call(null, params("license", "x", "parentAppLicense", "not a licence")));
		HttpServletRequest req = request(params("license", "not a licence"));
		new UpgradeLicense().execute(mapping, null, req, null);
		assertEquals("adssp.tabcomponents.license.invalid_file", req.getAttribute("RESPONSE"));
		File suite = new File(home, "suite.xml");
		Files.write(suite.toPath(), "<Suite><ParentAppLicense>not a licence</ParentAppLicense></Suite>".getBytes());
		LicenseMgr.handleParentAppLicense(suite.getPath());
		assertEquals(before, LicenseManager.getLicenseDetails().toString());
		assertFalse(INSTALLED.exists());
		assertFalse(com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager.getInstance().isModuleLicensed("PasswordSelfService"));
	}

	@Test
	void aSuiteLicenceFileGivesItsProductsAndParentLicences() throws Exception
	{
		File suite = new File(home, "suite-parts.xml");
		Files.write(suite.toPath(), ("<Suite><Component Name=\"A\"><License Id=\"1\"/></Component><Product Name=\"P\">text</Product>"
				+ "<ParentAppLicense><License Id=\"2\"/></ParentAppLicense></Suite>").getBytes());
		LicenseXMLParser parser = new LicenseXMLParser(suite.getPath());
		assertTrue(parser.isComponentPresent("A"));
		assertFalse(parser.isComponentPresent("B"));
		assertEquals("<License Id=\"1\"/>", parser.getComponentLicense("A"));
		assertNull(parser.getComponentLicense("B"));
		assertEquals("text", parser.getProductLicense("P"));
		assertThrows(Exception.class, () -> parser.getProductLicense("Q"));
		assertEquals("<License Id=\"2\"/>", parser.getParentAppLicense());
	}

	@Test
	void noSeatIsTakenWithoutALicence() throws Exception
	{
		Persistence pers = CommonUtil.getPersistence();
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
		assertEquals(-(used + 1), seats.getInt("UNUSED_LIC_COUNT"));
		assertTrue(seats.getBoolean("IS_LIMIT_REACHED"));

		ADSSPException refused = assertThrows(ADSSPException.class, () -> ADMPUserHandler.addDomainUser("new", "sample.local"));
		assertEquals("adssp.reset_unlock.accounts.license_exceeded", refused.getMessage());
		assertEquals("{\"IS_PRODUCT_PURCHASED\":false}", call("isUserLicensed", params("USER_NAME", "new", "DOMAIN_NAME", "sample.local")));
		assertEquals(used + 1, ADMPUserHandler.getADMPUsersCount());
	}

	@Test
	void featuresAreShownOrHiddenBySetting() throws Exception
	{
		LicenseUtil.changeFeaturesStatus("false");
		assertEquals("false", com.adventnet.sym.adsm.security.server.ADSMPersUtil.getSyMParameter("SHOW_ALL_FEATURES"));
		assertTrue(LicenseUtil.getPurchasedComponentTileNames().isEmpty());
	}
}
