package com.adventnet.sym.adsm;

import static com.adventnet.sym.adsm.ProgramStartTest.get;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.TestDatabase;
import com.adventnet.sym.adsm.common.server.admin.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.admin.SearchListener;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The configuration tab's screens over HTTP against the started program and its stand-ins. */
public class ConfigurationScreensTest
{
	static String session;

	@BeforeAll
	static void start() throws Exception
	{
		// the sample domain as seeded (other tests change it), served by the domain-controller stand-in
		TestDatabase.usePostgres();
		Persistence per = CommonUtil.getPersistence();
		per.delete(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), null, QueryConstants.NOT_EQUAL));
		DataObject dobj = per.constructDataObject();
		Row domain = new Row("ADSMDomainConfiguration");
		String[] values = {"DOMAIN_NAME", "sample.local", "DOMAIN_DNS_NAME", "sample.local", "DOMAIN_FLAT_NAME", "SAMPLE", "DOMAIN_DISPLAY_NAME", "sample.local",
			"DEFAULT_NAMING_CONTEXT", "DC=sample,DC=local", "HOST_NAME", "127.0.0.1", "USER_NAME", "SAMPLE\\Administrator", "PASSWORD", "Admin@123"};
		for (int i = 0; i < values.length; i += 2)
		{
			domain.set(values[i], values[i + 1]);
		}
		domain.set("LDAP_PORT", 10389);
		dobj.addRow(domain);
		per.add(dobj);
		ProgramStartTest.start();
		String signedIn = get("/j_security_check", null, "j_username", "admin", "j_password", "admin");
		session = signedIn.substring(signedIn.lastIndexOf(' ') + 1);
	}

	@AfterAll
	static void stop() throws Exception
	{
		ProgramStartTest.stop();
	}

	/** A request holding the parameters and keeping the attributes set on it. */
	static HttpServletRequest request(Map<String, Object> attributes, String... params)
	{
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < params.length; i += 2)
		{
			values.put(params[i], params[i + 1]);
		}
		return (HttpServletRequest) Proxy.newProxyInstance(ConfigurationScreensTest.class.getClassLoader(), new Class[] {HttpServletRequest.class}, (p, m, a) -> {
			switch (m.getName())
			{
				case "getParameter": return values.get(a[0]);
				case "getParameterValues": return values.containsKey(a[0]) ? new String[] {values.get(a[0])} : null;
				case "setAttribute": attributes.put((String) a[0], a[1]); return null;
				case "getAttribute": return attributes.get(a[0]);
				default: return null;
			}
		});
	}

	@Test
	void theSearchProfileIsSavedAndTheSearchFindsTheProfilesUsers() throws Exception
	{
		String page = get("/ConfigureSearchAction.do?methodToCall=configureSearch", session);
		assertTrue(page.contains("value=\"DC=sample,DC=local\"/> sample.local"), page);
		String saved = get("/ConfigureSearchAction.do", session, "methodToCall", "save", "IS_ENABLED", "1", "SHOW_ON_LOGIN_PAGE", "1",
			"SEARCH_BASE", "OU=Engineering,DC=sample,DC=local");
		assertTrue(saved.contains("update_success") && saved.contains("name=\"IS_ENABLED\" value=\"1\" checked"), saved);
		assertTrue(saved.contains("value=\"OU=Engineering,DC=sample,DC=local\" checked"), saved);
		// the search is licensed separately: the admin and, with the profile on the login page, anyone reach the licence error
		for (String cookie : new String[] {session, null})
		{
			String search = get("/EmployeeSearch.cc?actionId=Search&searchString=a", cookie);
			assertTrue(search.contains("not licensed"), search);
		}

		// behind the licence check: the search over the profile's container (not Sales), then by another attribute
		SearchListener listener = new SearchListener();
		Map<String, Object> attributes = new HashMap<String, Object>();
		listener.init(request(attributes, "searchString", "a"));
		listener.start(request(attributes));
		listener.waitForCompletion();
		listener.setReportRows(request(attributes));
		assertEquals(1, attributes.get("totalCount"), attributes.toString());
		assertTrue(attributes.get("reportRows").toString().contains("sAMAccountName=asmith"), attributes.toString());
		listener.init(request(attributes, "searchBy", "mail", "searchType", "contains", "searchString", "@sample"));
		listener.start(request(attributes));
		listener.waitForCompletion();
		listener.setReportRows(request(attributes, "START_INDEX", "1"));
		assertEquals(1, attributes.get("totalCount"));
		assertEquals("[]", attributes.get("reportRows").toString());
	}

	/** Signs in; the session cookie, or null when the sign-in is refused. */
	static String signIn(String name, String password) throws Exception
	{
		String signedIn = get("/j_security_check", null, "j_username", name, "j_password", password);
		return signedIn.startsWith("redirect ") ? signedIn.substring(signedIn.lastIndexOf(' ') + 1) : null;
	}

	@Test
	void techniciansAreAddedChangedAndRemovedAndSignInWithTheirRolesPermissions() throws Exception
	{
		Persistence per = CommonUtil.getPersistence();
		Object old = per.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "tech1", QueryConstants.EQUAL)).getFirstValue("AaaLogin", "LOGIN_ID");
		if (old != null)
		{
			ADMPUserHandler.deleteADMPUser((Long) old);
		}
		// the free licence has no user seat: a new technician is refused without an answer
		assertEquals("", get("/TechnicianConfiguration.do", session, "action", "create", "domainDN", "DC=sample,DC=local",
			"userDN", "CN=John Doe,OU=Sales,DC=sample,DC=local", "loginName", "jdoe", "roleId", "2"));
		// behind the licence check: an account of the program's own in the Operator role
		Long tech = TechnicianHandler.createUser(null, "tech1", "Tech@123", 2L);
		String duplicate = get("/TechnicianConfiguration.do", session, "action", "create", "domainDN", "local", "loginName", "tech1", "roleId", "2");
		assertTrue(duplicate.contains("type=\"error\"") && duplicate.contains("User account exist"), duplicate);

		String techSession = signIn("tech1", "Tech@123");
		assertTrue(get("/ConfigController.do", techSession).contains("TechnicianConfiguration.do?"));
		assertFalse(get("/AdminController.do", techSession).contains("PersonaliseSettings"));
		String granted = get("/TechnicianConfiguration.do", session, "action", "changePermission", "roleId", "2", "actionID", "1", "enable", "true");
		assertTrue(granted.contains("type=\"success\"") && granted.contains("result=\"true\""), granted);
		assertTrue(get("/AdminController.do", techSession).contains("PersonaliseSettings"));
		get("/TechnicianConfiguration.do", session, "action", "changePermission", "roleId", "2", "actionID", "1", "enable", "false");
		assertFalse(get("/AdminController.do", techSession).contains("PersonaliseSettings"));

		String self = get("/TechnicianConfiguration.do", session, "action", "changeRole", "loginId", "1", "roleId", "2");
		assertTrue(self.contains("Error cannot change role logon user"), self);
		assertTrue(get("/TechnicianConfiguration.do", session, "action", "changePassword", "loginId", tech.toString(), "password", "New@1234").contains("type=\"success\""));
		assertNull(signIn("tech1", "Tech@123"));
		assertNotNull(signIn("tech1", "New@1234"));
		assertTrue(get("/TechnicianConfiguration.do", session, "action", "delete", "loginId", tech.toString()).contains("Technician success user deleted"));
		assertNull(signIn("tech1", "New@1234"));
	}
}
