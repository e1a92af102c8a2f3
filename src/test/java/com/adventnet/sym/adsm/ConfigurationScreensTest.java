/*
 * Exercises the configuration screens of the running program from outside and, where a licence
 * check blocks the HTTP path, by calling the server classes directly. The @BeforeAll hook leaves
 * one sample domain in the domain table, starts the program with two host classes through
 * ProgramStartTest, and signs in as admin. Every test passes the cookie from that sign-in, kept in
 * a static field, to get or upload. The request and form helpers build the servlet request and
 * Struts form that the server classes expect. Tests share one database and server directory, so
 * several of them first clear, reuse or restore rows and files that other tests touch.
 */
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
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.configuration.WorkflowConfigHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.sym.adsm.common.server.taskengine.MSIPatchUpdate;
import com.adventnet.sym.adsm.common.webclient.admin.SearchListener;
import com.adventnet.sym.adsm.common.webclient.configuration.GinaAction;
import com.adventnet.sym.adsm.common.server.reports.ServerThreadPool;
import com.adventnet.sym.adsm.common.webclient.configuration.GinaListener;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.workflow.WFPasswordReset;
import com.manageengine.ads.fw.util.jumpto.JumpToHandler;

import host.products.LinkedProduct;
import host.windows.DomainComputers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.config.FormBeanConfig;
import org.apache.struts.config.FormPropertyConfig;
import org.apache.struts.config.impl.ModuleConfigImpl;
import org.apache.struts.util.RequestUtils;
import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONObject;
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
		// Clears the existing domain rows before the insert below, so that changes other tests
		// made to the domain do not carry over into this run.
		per.delete(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), null, QueryConstants.NOT_EQUAL));
		DataObject dobj = per.constructDataObject();
		Row domain = new Row("ADSMDomainConfiguration");
		// Column name and value pairs, read two at a time by the loop; an odd count would make
		// values[i + 1] throw ArrayIndexOutOfBoundsException on the last name.
		String[] values = {"DOMAIN_NAME", "sample.local", "DOMAIN_DNS_NAME", "sample.local", "DOMAIN_FLAT_NAME", "SAMPLE", "DOMAIN_DISPLAY_NAME", "sample.local",
			"DEFAULT_NAMING_CONTEXT", "DC=sample,DC=local", "HOST_NAME", "127.0.0.1", "USER_NAME", "SAMPLE\\Administrator", "PASSWORD", "Admin@123"};
		for (int i = 0; i < values.length; i += 2)
		{
			domain.set(values[i], values[i + 1]);
		}
		domain.set("LDAP_PORT", 10389);
		dobj.addRow(domain);
		per.add(dobj);
		// Assigned before start so that the program it starts is given these two host classes.
		ProgramStartTest.hosts = "host.ad.DomainController,host.windows.DomainComputers";
		ProgramStartTest.start();
		// The cookie is null because no session exists yet; the remaining arguments are name and
		// value pairs sent as the form.
		String signedIn = get("/j_security_check", null, "j_username", "admin", "j_password", "admin");
		// Keeps the last space-separated word of the answer: for "a b c" it is "c". With no space,
		// lastIndexOf gives -1 and the whole answer is kept.
		session = signedIn.substring(signedIn.lastIndexOf(' ') + 1);
	}

	@AfterAll
	static void stop() throws Exception
	{
		// Stops the program that start launched, once every test in the class has finished.
		ProgramStartTest.stop();
	}

	/** A request holding the parameters and keeping the attributes set on it. */
	static HttpServletRequest request(Map<String, Object> attributes, String... params)
	{
		// Parameters are name and value pairs; a repeated name keeps its last value, and an odd
		// count throws ArrayIndexOutOfBoundsException.
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < params.length; i += 2)
		{
			values.put(params[i], params[i + 1]);
		}
		// Only the five methods below answer; every other call returns null, and a method with a
		// primitive return type such as getContentLength then throws NullPointerException. The
		// attributes map belongs to the caller, so one map passed to several requests carries what
		// earlier calls stored.
		return (HttpServletRequest) Proxy.newProxyInstance(ConfigurationScreensTest.class.getClassLoader(), new Class[] {HttpServletRequest.class}, (p, m, a) -> {
			switch (m.getName())
			{
				case "getParameter": return values.get(a[0]);
				// A parameter yields a one-element array, or null when it is absent; several
				// values for one name cannot be expressed.
				case "getParameterValues": return values.containsKey(a[0]) ? new String[] {values.get(a[0])} : null;
				case "setAttribute": attributes.put((String) a[0], a[1]); return null;
				case "getAttribute": return attributes.get(a[0]);
				// Each getSession call builds a new session proxy. Its fixed id "gina-test" is the
				// key the stop test polls in ServerThreadPool, and ADMP_SESSION_LOGIN_ID reads as
				// login 1.
				case "getSession": return Proxy.newProxyInstance(ConfigurationScreensTest.class.getClassLoader(), new Class[] {HttpSession.class}, (sp, sm, sa) -> {
					switch (sm.getName())
					{
						case "getId": return "gina-test";
						case "getAttribute": return "ADMP_SESSION_LOGIN_ID".equals(sa[0]) ? 1L : null;
						default: return null;
					}
				});
				default: return null;
			}
		});
	}

	@Test
	void theSearchProfileIsSavedAndTheSearchFindsTheProfilesUsers() throws Exception
	{
		// The page lists the domain's naming context as a search-base choice labelled with the
		// domain name.
		String page = get("/ConfigureSearchAction.do?methodToCall=configureSearch", session);
		assertTrue(page.contains("value=\"DC=sample,DC=local\"/> sample.local"), page);
		// Saves the profile as enabled, shown on the login page, and limited to the Engineering
		// container.
		String saved = get("/ConfigureSearchAction.do", session, "methodToCall", "save", "IS_ENABLED", "1", "SHOW_ON_LOGIN_PAGE", "1",
			"SEARCH_BASE", "OU=Engineering,DC=sample,DC=local");
		// The saved page must echo both the enabled box and the chosen base as checked, which
		// proves the values were stored and not only accepted.
		assertTrue(saved.contains("update_success") && saved.contains("name=\"IS_ENABLED\" value=\"1\" checked"), saved);
		assertTrue(saved.contains("value=\"OU=Engineering,DC=sample,DC=local\" checked"), saved);
		// the search is licensed separately: the admin and, with the profile on the login page, anyone reach the licence error
		for (String cookie : new String[] {session, null})
		{
			// The first pass sends the admin cookie and the second sends none; both reach the
			// licence error.
			String search = get("/EmployeeSearch.cc?actionId=Search&searchString=a", cookie);
			assertTrue(search.contains("not licensed"), search);
		}

		// behind the licence check: the search over the profile's container (not Sales), then by another attribute
		SearchListener listener = new SearchListener();
		// One map is shared by every request below, so the results that init and start store are
		// still there for setReportRows and the asserts.
		Map<String, Object> attributes = new HashMap<String, Object>();
		listener.init(request(attributes, "searchString", "a"));
		listener.start(request(attributes));
		// setReportRows reads the results, so it must wait until the search started in the
		// background has finished.
		listener.waitForCompletion();
		listener.setReportRows(request(attributes));
		// A single user matches "a" under the Engineering base, so the result counts one user and
		// lists asmith.
		assertEquals(1, attributes.get("totalCount"), attributes.toString());
		assertTrue(attributes.get("reportRows").toString().contains("sAMAccountName=asmith"), attributes.toString());
		listener.init(request(attributes, "searchBy", "mail", "searchType", "contains", "searchString", "@sample"));
		listener.start(request(attributes));
		listener.waitForCompletion();
		// START_INDEX 1 starts past the only match, so the list of rows is empty while totalCount
		// still reports 1.
		listener.setReportRows(request(attributes, "START_INDEX", "1"));
		assertEquals(1, attributes.get("totalCount"));
		assertEquals("[]", attributes.get("reportRows").toString());
	}

	/** Signs in; the session cookie, or null when the sign-in is refused. */
	static String signIn(String name, String password) throws Exception
	{
		String signedIn = get("/j_security_check", null, "j_username", name, "j_password", password);
		// Only an answer starting "redirect " counts as accepted; the cookie is the word after its
		// last space. Any other answer gives null.
		return signedIn.startsWith("redirect ") ? signedIn.substring(signedIn.lastIndexOf(' ') + 1) : null;
	}

	@Test
	void techniciansAreAddedChangedAndRemovedAndSignInWithTheirRolesPermissions() throws Exception
	{
		Persistence per = CommonUtil.getPersistence();
		// getFirstValue gives null when no tech1 login exists; a left-over account is removed so
		// that createUser further down does not meet an existing name.
		Object old = per.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "tech1", QueryConstants.EQUAL)).getFirstValue("AaaLogin", "LOGIN_ID");
		if (old != null)
		{
			ADMPUserHandler.deleteADMPUser((Long) old);
		}
		// the free licence has no user seat: a new technician is refused without an answer
		assertEquals("", get("/TechnicianConfiguration.do", session, "action", "create", "domainDN", "DC=sample,DC=local",
			"userDN", "CN=Anna Smith,OU=Dev,OU=Engineering,DC=sample,DC=local", "loginName", "asmith", "roleId", "2"));
		// a domain user who holds a seat is given the role; a second time the account exists
		TechnicianHandler.changeRoleID(domainLogin("jdoe"), 10000L, "");
		String[] jdoe = {"action", "create", "domainDN", "DC=sample,DC=local", "userDN", "CN=John Doe,OU=Sales,DC=sample,DC=local", "loginName", "jdoe", "roleId", "2"};
		// The same parameter array is sent twice; the first request creates the account and the
		// second must report that it already exists.
		String created = get("/TechnicianConfiguration.do", session, jdoe);
		assertTrue(created.contains("Technician success user created") && created.contains("domainName=\"sample.local\""), created);
		String duplicate = get("/TechnicianConfiguration.do", session, jdoe);
		assertTrue(duplicate.contains("type=\"error\"") && duplicate.contains("User account exist"), duplicate);
		// behind the licence check: an account of the program's own in the Operator role
		Long tech = TechnicianHandler.createUser(null, "tech1", "Tech@123", 2L);
		String techSession = signIn("tech1", "Tech@123");
		// The technician session stays open across the permission changes below, so each change
		// must apply to an already signed-in user.
		assertTrue(get("/ConfigController.do", techSession).contains("TechnicianConfiguration.do?"));
		assertFalse(get("/AdminController.do", techSession).contains("PersonaliseSettings"));
		// Grants action 1 to role 2, which makes PersonaliseSettings appear on the admin page; the
		// next request revokes it, so the test leaves the role as it found it.
		String granted = get("/TechnicianConfiguration.do", session, "action", "changePermission", "roleId", "2", "actionID", "1", "enable", "true");
		assertTrue(granted.contains("type=\"success\"") && granted.contains("result=\"true\""), granted);
		assertTrue(get("/AdminController.do", techSession).contains("PersonaliseSettings"));
		get("/TechnicianConfiguration.do", session, "action", "changePermission", "roleId", "2", "actionID", "1", "enable", "false");
		assertFalse(get("/AdminController.do", techSession).contains("PersonaliseSettings"));

		// Login 1 is refused here with the message about the logged-on user, so the admin cannot
		// change its own role.
		String self = get("/TechnicianConfiguration.do", session, "action", "changeRole", "loginId", "1", "roleId", "2");
		assertTrue(self.contains("Error cannot change role logon user"), self);
		assertTrue(get("/TechnicianConfiguration.do", session, "action", "changePassword", "loginId", tech.toString(), "password", "New@1234").contains("type=\"success\""));
		assertNull(signIn("tech1", "Tech@123"));
		assertNotNull(signIn("tech1", "New@1234"));
		// Joins the account, account-password and password tables for tech1 to read the algorithm
		// stored with the new password.
		assertEquals("PBKDF2WithHmacSHA256", CommonUtil.getPersistence().get(Arrays.asList("AaaAccount", "AaaAccPassword", "AaaPassword"),
			new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), tech, QueryConstants.EQUAL)).getFirstValue("AaaPassword", "ALGORITHM"), "a slow password hash");
		// After the delete, even the new password is refused.
		assertTrue(get("/TechnicianConfiguration.do", session, "action", "delete", "loginId", tech.toString()).contains("Technician success user deleted"));
		assertNull(signIn("tech1", "New@1234"));
	}

	/** A multipart POST of the fields and one file field (name, file name, content); the page. */
	static String upload(String path, String cookie, String[] file, String... fields) throws Exception
	{
		// The base URL comes from ProgramStartTest, so this reaches the program started in start.
		HttpURLConnection c = (HttpURLConnection) new URL(ProgramStartTest.base() + path).openConnection();
		c.setRequestProperty("Cookie", cookie);
		// The boundary text must not occur in any field or file content, or the server would split
		// the body at the wrong place.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
		c.setDoOutput(true);
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2)
		{
			// Fields come first as plain parts, in argument order, taken as name and value pairs.
			body.append("--b0undary\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		// The file part always comes last and is always typed text/csv, including for the icon
		// upload. The closing "--b0undary--" ends the body.
		body.append("--b0undary\r\nContent-Disposition: form-data; name=\"").append(file[0]).append("\"; filename=\"").append(file[1])
			.append("\"\r\nContent-Type: text/csv\r\n\r\n").append(file[2]).append("\r\n--b0undary--\r\n");
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		// Any status other than 200 fails the test before the body is read.
		assertEquals(200, c.getResponseCode());
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8"))
		{
			// With the "\A" delimiter, next returns the whole stream as one token; an empty body
			// makes it throw NoSuchElementException.
			return in.useDelimiter("\\A").next();
		}
	}

	/** The login of the domain user, created as when the user first held a licence seat. */
	static Long domainLogin(String name) throws Exception
	{
		Persistence per = CommonUtil.getPersistence();
		// An existing login of that name is returned unchanged, so repeated calls from several
		// tests create only one login.
		Object id = per.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), name, QueryConstants.EQUAL)).getFirstValue("AaaLogin", "LOGIN_ID");
		if (id != null)
		{
			return (Long) id;
		}
		// Three separate adds, in order, because each row needs the key of the one before it.
		// USER_ID and LOGIN_ID are read from the rows only after per.add has stored them.
		Row user = new Row("AaaUser");
		user.set("FIRST_NAME", name);
		DataObject dobj = per.constructDataObject();
		dobj.addRow(user);
		per.add(dobj);
		Row login = new Row("AaaLogin");
		login.set("USER_ID", user.get("USER_ID"));
		login.set("NAME", name);
		login.set("DOMAINNAME", "sample.local");
		dobj = per.constructDataObject();
		dobj.addRow(login);
		per.add(dobj);
		Row account = new Row("AaaAccount");
		account.set("LOGIN_ID", login.get("LOGIN_ID"));
		account.set("SERVICE_ID", 1L);
		dobj = per.constructDataObject();
		dobj.addRow(account);
		per.add(dobj);
		return (Long) login.get("LOGIN_ID");
	}

	static String answer(Long loginId) throws Exception
	{
		// Only the first answer row of the login is read. The result joins question and answer
		// with "=", for example "First pet?=Rex", or is null when the user has no answer.
		Row row = CommonUtil.getPersistence().get("SSPUserAnswers", new Criteria(Column.getColumn("SSPUserAnswers", "LOGIN_ID"), loginId, QueryConstants.EQUAL)).getFirstRow("SSPUserAnswers");
		return row == null ? null : row.get("QUESTION") + "=" + row.get("ANSWER");
	}

	@Test
	void answersAreImportedFromACsvUploadAndFromAnExternalDatabase() throws Exception
	{
		// a policy of the sample domain (other tests keep policies of their own)
		Persistence per = CommonUtil.getPersistence();
		// The policy is created only when the sample domain has none, so repeated runs reuse one
		// policy.
		Criteria sample = new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), "sample.local", QueryConstants.EQUAL);
		if (per.get("PolicyConfiguration", sample).isEmpty())
		{
			Row policy = new Row("PolicyConfiguration");
			for (String column : new String[] {"RESET_PASSWORD", "UNLOCK_ACCOUNT", "SELF_UPDATE", "CHANGE_PASSWORD"})
			{
				policy.set(column, "true");
			}
			policy.set("DOMAIN_NAME", "sample.local");
			DataObject dobj = per.constructDataObject();
			dobj.addRow(policy);
			per.add(dobj);
		}
		Long policyId = (Long) per.get("PolicyConfiguration", sample).getFirstValue("PolicyConfiguration", "POLICY_ID");
		// Each run adds another question to the policy.
		Long questionId = PolicyHandler.addQuestion(policyId, "First pet?");
		Long jdoe = domainLogin("jdoe");
		// The header is followed by three user lines: jdoe is complete, asmith lacks the third
		// field, and nobody is not a user of the domain.
		String csv = "samAccountName,answer,mobile\njdoe,Rex,+1 555 0199\nasmith,Blue\nnobody,Tom,1\n";
		String page = upload("/ImportAnswersAction.do", session, new String[] {"browsefile", "users.csv", csv}, "Save", "Import",
			"policyId", policyId.toString(), "IMPORT_COLUMNS", "6", "questionId", questionId.toString(), "overWrite", "true", "fileEncoding", "UTF-8");
		// The import reports success for the valid line and lists the short asmith line and the
		// unknown nobody separately; jdoe's answer is stored under the new question.
		assertTrue(page.contains("import_ans.auto_enroll_success") && page.contains("<li>asmith,Blue</li>") && page.contains("<li>nobody</li>"), page);
		assertEquals("First pet?=Rex", answer(jdoe));
		// A header that does not fit the chosen column option is rejected with a mismatch message.
		String wrongHeader = upload("/ImportAnswersAction.do", session, new String[] {"browsefile", "users.csv", "samAccountName,mail\njdoe,j@x\n"},
			"Save", "Import", "policyId", policyId.toString(), "IMPORT_COLUMNS", "3", "fileEncoding", "UTF-8");
		assertTrue(wrongHeader.contains("import_ans.mismatch_option"), wrongHeader);
		get("/ImportAnswersAction.do?methodToCall=saveSampleCSV&IMPORT_COLUMNS=3", session);
		assertTrue(get("/html/sample.csv", session).startsWith("samAccountName,question,answer"));

		// An inline VALUES list yields one row without needing a table, with columns named as the
		// import expects.
		String query = "SELECT * FROM (VALUES ('jdoe', 'Favourite colour?', 'Green', 'jdoe@mail.example')) AS t(samaccountname, question, answer, mail)";
		// Replaces the per-test database name with adsm and appends the credentials, for example
		// ".../adsm_test_x" becomes ".../adsm?user=adsm&password=adsm".
		String[] source = {"DSID", TestDatabase.POSTGRES_URL.replaceAll("adsm_test_\\w+", "adsm") + "?user=adsm&password=adsm", "QUERY", query,
			"POLICY_ID", policyId.toString(), "IMPORT_COLUMNS", "11", "VERIFICATION_NAME", "HR database", "OVERWRITE", "on"};
		// fetchData only shows the rows the query returns; nothing is imported until populate.
		String fetched = get("/SQAVerification.do", session, concat(new String[] {"methodToCall", "fetchData"}, source));
		assertTrue(fetched.contains("answer=Green, samaccountname=jdoe"), fetched);
		// SELCTED_IDS 0 selects the first fetched row; because the source sets OVERWRITE, jdoe's
		// stored answer changes to the new question and answer.
		String populated = get("/SQAVerification.do", session, concat(new String[] {"methodToCall", "populate", "SELCTED_IDS", "0"}, source));
		assertTrue(populated.contains("import_ans.auto_enroll_success"), populated);
		assertEquals("Favourite colour?=Green", answer(jdoe));
	}

	static String[] concat(String[] a, String[] b)
	{
		// Copies a and then b into one array: {"x"} and {"y","z"} give {"x","y","z"}.
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/** A form of the type with the properties (name and type pairs), as Struts creates it. */
	static DynaValidatorForm form(String type, String... properties) throws Exception
	{
		ActionMapping mapping = new ActionMapping();
		// Struts needs a module config to hold the form bean; the empty prefix is the default
		// module.
		mapping.setModuleConfig(new ModuleConfigImpl(""));
		FormBeanConfig config = new FormBeanConfig();
		config.setName("form");
		config.setType(type);
		for (int i = 0; i < properties.length; i += 2)
		{
			// Each property is a name and a type class name with no initial value; a type name
			// Struts cannot load makes the form creation fail.
			config.addFormPropertyConfig(new FormPropertyConfig(properties[i], properties[i + 1], null));
		}
		mapping.getModuleConfig().addFormBeanConfig(config);
		mapping.setName("form");
		// The result is cast to DynaValidatorForm, so the type given must be that class or a
		// subclass of it, as ReportBean is where this is used.
		return (DynaValidatorForm) RequestUtils.createActionForm(request(new HashMap<String, Object>()), mapping, mapping.getModuleConfig(), null);
	}

	/** Runs GinaAction as Struts does for the chosen computers (their sample-domain GUIDs) and waits for the run to end. */
	static GinaListener installNow(String installAction, String... guids) throws Exception
	{
		ActionMapping mapping = new ActionMapping();
		mapping.setModuleConfig(new ModuleConfigImpl(""));
		Map<String, Object> attributes = new HashMap<String, Object>();
		// The same attributes map backs the request for the whole run.
		HttpServletRequest request = request(attributes, "action", "Generate", "installAction", installAction);
		ReportBean bean = (ReportBean) form(ReportBean.class.getName(), "ginaListener", GinaListener.class.getName(), "selectedComputers", "java.util.ArrayList",
			"installWith", "java.lang.String", "domainName", "java.lang.String", "domainList", "java.util.ArrayList");
		ArrayList computers = new ArrayList();
		// Always the same two computers; MAC-DEV01 is what the tests expect to stay unreached.
		for (String name : new String[] {"DC01", "MAC-DEV01"})
		{
			Properties computer = new Properties();
			// Account names take a trailing "$", host names are lower case within sample.local,
			// and GUIDs are the name in braces, for example "DC01$", "dc01.sample.local" and
			// "{DC01}".
			computer.setProperty("sAMAccountName", name + "$");
			computer.setProperty("dNSHostName", name.toLowerCase() + ".sample.local");
			computer.setProperty("objectGUID", "{" + name + "}");
			computer.setProperty("installAction", installAction);
			computer.setProperty("domainName", "sample.local");
			computers.add(computer);
		}
		bean.set("selectedComputers", computers);
		// Tells the install to reach each computer by its dNSHostName, the name the tests map in
		// conf/hosts.
		bean.set("installWith", "dNSHostName");
		// The response is null, so only the form and the request carry the result; the run
		// continues in the background through the listener in the form.
		new GinaAction().execute(mapping, bean, request, null);
		GinaListener listener = (GinaListener) bean.get("ginaListener");
		// Polls up to 100 times at 100 ms, about 10 seconds, and then fails if the run has still
		// not completed.
		for (int i = 0; i < 100 && !listener.isCompleted(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(listener.isCompleted());
		return listener;
	}

	static Row computer(String guid) throws Exception
	{
		// Returns the first agent row for the GUID, or null when no row matches.
		return CommonUtil.getPersistence().get("AgentComputerDetails", new Criteria(Column.getColumn("AgentComputerDetails", "OBJECT_GUID"), guid, QueryConstants.EQUAL)).getFirstRow("AgentComputerDetails");
	}

	static void setDomainPassword(String password) throws Exception
	{
		// Changes only the sample.local row, which the install uses to reach computers.
		UpdateQuery update = new UpdateQueryImpl("ADSMDomainConfiguration");
		update.setCriteria(new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_NAME"), "sample.local", QueryConstants.EQUAL));
		update.setUpdateColumn("PASSWORD", password);
		CommonUtil.getPersistence().update(update);
	}

	@Test
	void stoppingARunWhoseInstallCallsHaveAllReportedEndsIt() throws Exception
	{
		ReportBean bean = (ReportBean) form(ReportBean.class.getName(), "selectedComputers", "java.util.ArrayList", "installWith", "java.lang.String", "domainName", "java.lang.String");
		// An empty computer list gives the run no install calls to wait for.
		bean.set("selectedComputers", new ArrayList());
		bean.set("domainName", "sample.local");
		HttpServletRequest request = request(new HashMap<String, Object>());
		GinaListener listener = new GinaListener();
		listener.start(request, bean);
		// Waits up to about 5 seconds for the pool to report the run under the session id
		// "gina-test".
		for (int i = 0; i < 100 && !ServerThreadPool.getInstance().isRunning("gina-test"); i++)
		{
			Thread.sleep(50);
		}
		// stop must return within 10 seconds; the preemptive check aborts and fails the test
		// instead of hanging.
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> listener.stop(request));
		assertTrue(listener.isCompleted());
	}

	@Test
	void theAgentIsInstalledOnTheDomainsComputersAndPatchedByTheTask() throws Exception
	{
		File home = new File(System.getProperty("server.home"));
		// Only DC01 names resolve, both to the local host; MAC-DEV01 has no entry, which is why
		// its install reports network_path_not_found.
		Files.write(new File(home, "conf/hosts").toPath(), Arrays.asList("dc01.sample.local=127.0.0.1", "dc01=127.0.0.1"));
		new File(home, "agent").mkdirs();
		Files.write(new File(home, "agent/LogonAgent.msi").toPath(), "package".getBytes());
		Files.write(new File(home, "agent/version.txt").toPath(), "1.0".getBytes());
		// Clears the agent rows of earlier runs so the status checks below see only this test's
		// results.
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("AgentComputerDetails", "OBJECT_GUID"), null, QueryConstants.NOT_EQUAL));

		// a computer that refuses the credentials
		setDomainPassword("wrong");
		// The finally block restores the password seeded in start even when the assertion fails,
		// so later tests still reach the computers.
		try
		{
			// Each entry lists GUID, status key and address.
			assertTrue(installNow("Install").getEntries().contains("['{DC01}','network_path_invalid_cred','127.0.0.1']"));
		}
		finally
		{
			setDomainPassword("Admin@123");
		}
		assertNull(DomainComputers.getInstalledVersion("DC01"));
		// installed where it is reached; the computer no name resolves to is not
		String entries = installNow("Install").getEntries();
		assertTrue(entries.contains("['{DC01}','adssp_admin_gina_install_success','127.0.0.1']") && entries.contains("['{MAC-DEV01}','network_path_not_found','-']"), entries);
		assertEquals("1.0", DomainComputers.getInstalledVersion("DC01"));
		assertEquals("1.0", computer("{DC01}").get("AGENT_VERSION"));
		assertEquals("network_path_not_found", computer("{MAC-DEV01}").get("INSTALL_STATUS"));

		// a new agent version: the patch task re-installs it through the task engine; a run that finds none out of date disables it
		Files.write(new File(home, "agent/version.txt").toPath(), "2.0".getBytes());
		MSIPatchUpdate.enableScheduler();
		// The patch task runs under schedule 2; setting SCHEDULE_TIME to 0 makes it due at once.
		Criteria patch = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), 2L, QueryConstants.EQUAL);
		UpdateQuery due = new UpdateQueryImpl("Task_Input");
		due.setCriteria(patch);
		due.setUpdateColumn("SCHEDULE_TIME", 0L);
		CommonUtil.getPersistence().update(due);
		// Polls up to about 10 seconds for the database row to show the 2.0 version; the next line
		// then checks the computer itself.
		for (int i = 0; i < 100 && !"2.0".equals(computer("{DC01}").get("AGENT_VERSION")); i++)
		{
			Thread.sleep(100);
		}
		assertEquals("2.0", DomainComputers.getInstalledVersion("DC01"));
		// Runs the same update again; this run finds nothing older than 2.0, and the poll waits
		// for ADMIN_STATUS to become 4.
		CommonUtil.getPersistence().update(due);
		for (int i = 0; i < 100 && !Integer.valueOf(4).equals(CommonUtil.getPersistence().get("Task_Input", patch).getFirstValue("Task_Input", "ADMIN_STATUS")); i++)
		{
			Thread.sleep(100);
		}
		assertEquals(4, CommonUtil.getPersistence().get("Task_Input", patch).getFirstValue("Task_Input", "ADMIN_STATUS"));
		// disabled, the schedule is not run although due
		Files.write(new File(home, "agent/version.txt").toPath(), "3.0".getBytes());
		CommonUtil.getPersistence().update(due);
		// A fixed wait, since nothing changes to poll for; the version must still be 2.0
		// afterwards.
		Thread.sleep(2500);
		assertEquals("2.0", DomainComputers.getInstalledVersion("DC01"));

		// Uninstalling removes both the installed version and the agent row, leaving no agent for
		// other tests.
		installNow("Uninstall");
		assertNull(DomainComputers.getInstalledVersion("DC01"));
		assertNull(computer("{DC01}"));
	}

	static void makeDue(Long scheduleId) throws Exception
	{
		// Setting SCHEDULE_TIME to 0 makes the schedule due at once.
		UpdateQuery due = new UpdateQueryImpl("Task_Input");
		due.setCriteria(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		due.setUpdateColumn("SCHEDULE_TIME", 0L);
		CommonUtil.getPersistence().update(due);
	}

	@Test
	void theAgentIsPushedToTheChosenOUOnItsScheduleAndNotWhileDisabled() throws Exception
	{
		File home = new File(System.getProperty("server.home"));
		// Only dc01 resolves here, to the local host.
		Files.write(new File(home, "conf/hosts").toPath(), Arrays.asList("dc01=127.0.0.1"));
		new File(home, "agent").mkdirs();
		Files.write(new File(home, "agent/LogonAgent.msi").toPath(), "package".getBytes());
		Files.write(new File(home, "agent/version.txt").toPath(), "1.0".getBytes());
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("AgentComputerDetails", "OBJECT_GUID"), null, QueryConstants.NOT_EQUAL));
		assertTrue(get("/AgentSchedulerAction.do?methodToCall=view", session).contains("gina_custom_scheduler_title"));
		// Saves a daily run at 3:00 for the Domain Controllers container only.
		String saved = get("/AgentSchedulerAction.do", session, "methodToCall", "saveValues", "SCHEDULE_TYPE", "Daily", "TIME_OF_DAY", "3", "MINS_OF_HOUR", "0",
			"OU_DN", "OU=Domain Controllers,DC=sample,DC=local");
		// The page echoes the saved container list for the domain.
		assertTrue(saved.contains("success_update") && saved.contains("status 3): {sample.local=[OU=Domain Controllers,DC=sample,DC=local]}"), saved);
		// Schedule 3 is the one this screen saved; making it due starts the push without waiting
		// for 3:00.
		makeDue(3L);
		for (int i = 0; i < 100 && DomainComputers.getInstalledVersion("DC01") == null; i++)
		{
			Thread.sleep(100);
		}
		assertEquals("1.0", DomainComputers.getInstalledVersion("DC01"));
		// MAC-DEV01 gets no agent: it is outside the chosen container and has no hosts entry.
		assertNull(DomainComputers.getInstalledVersion("MAC-DEV01"));

		// disabled, the schedule does not re-install the new version although due
		assertEquals("disabled.gif", get("/AgentSchedulerAction.do?methodToCall=enableDisableScheduler&scheduleId=3", session));
		Files.write(new File(home, "agent/version.txt").toPath(), "2.0".getBytes());
		makeDue(3L);
		Thread.sleep(2500);
		assertEquals("1.0", DomainComputers.getInstalledVersion("DC01"));
		// Uninstalls afterwards so the agent pushed here does not remain for other tests.
		installNow("Uninstall");
	}

	@Test
	void theAgentsTextsAndIconAreSavedAndItsComputersQueuedForAReinstall() throws Exception
	{
		Persistence per = CommonUtil.getPersistence();
		Criteria sales = new Criteria(Column.getColumn("SSPASDomainOUs", "OU_DN"), "OU=Sales,DC=sample,DC=local", QueryConstants.EQUAL);
		// Adds the Sales container under agent 2 only when it is missing, so the save below has a
		// container to queue.
		if (per.get("SSPASDomainOUs", sales).isEmpty())
		{
			Row ou = new Row("SSPASDomainOUs");
			ou.set("AGENT_ID", 2L);
			ou.set("DOMAIN_NAME", "sample.local");
			ou.set("OU_DN", "OU=Sales,DC=sample,DC=local");
			DataObject dobj = per.constructDataObject();
			dobj.addRow(ou);
			per.add(dobj);
		}
		// The icon file holds only the two bytes "BM"; the page must show the saved link text and
		// an icon named reset_icon.bmp.
		String page = upload("/GinaCustomization.do", session, new String[] {"ICON", "logo.bmp", "BM"}, "methodToCall", "saveValues", "LINK_TEXT", "Forgot your password?");
		assertTrue(page.contains("success_update") && page.contains("value=\"Forgot your password?\"") && page.contains("reset_icon.bmp"), page);
		assertTrue(get("/GinaCustomization.do?methodToCall=view", session).contains("value=\"Forgot your password?\""));
		// Saving puts the Sales container into the pending table, queued for a reinstall.
		assertFalse(per.get("SSPASPendingOUs", new Criteria(Column.getColumn("SSPASPendingOUs", "OU_DN"), "OU=Sales,DC=sample,DC=local", QueryConstants.EQUAL)).isEmpty());
	}

	@Test
	void resetsOfAPolicyGoToTheHelpDeskForApprovalWhileItKnowsTheDomain() throws Exception
	{
		// helpDesk.getPort supplies the port it listens on, which the settings below hand to the
		// program.
		LinkedProduct helpDesk = LinkedProduct.start(0);
		String action = "adssp.config.admin_tools.helpdesk.action_reset_pwd_unlock_account";
		try
		{
			// Points the Help desk product at the local server, so requests created later reach
			// helpDesk.
			JumpToHandler.updateSettings(new JSONObject().put("PRODUCT_ID", com.manageengine.ads.fw.util.CommonUtil.getProductId("Help desk"))
				.put("PROTOCOL", "http").put("HOST", "localhost").put("PORT", helpDesk.getPort()));
			assertTrue(get("/WorkflowConfiguration.do", session).contains("Help desk"));
			// Links policy 1 to the reset and unlock action under provider "1"; the same request
			// is sent again once the domain is gone.
			String[] update = {"methodToCall", "update", "PROVIDER_OBJECT", "{\"1\":{\"policies\":[{\"policyId\":1,\"configurations\":[\"" + action + "\"]}]}}"};
			assertTrue(get("/WorkflowConfiguration.do", session, update).contains("Successfully updated"));
			assertTrue(WorkflowConfigHandler.isWorkflowConfigured(1L, action));
			DynaValidatorForm user = form(DynaValidatorForm.class.getName(), "POLICY_ID", "java.lang.Long", "USERNAME", "java.lang.String",
				"DOMAIN_NAME", "java.lang.String", "OPERATION", "java.lang.String", "USER_DN", "java.lang.String");
			user.set("POLICY_ID", 1L);
			user.set("USERNAME", "jdoe");
			user.set("DOMAIN_NAME", "sample.local");
			assertTrue(WFPasswordReset.createPasswordResetRequest(user, null).toString().contains("request_created"));
			assertTrue(helpDesk.getRequests().getJSONObject(0).getString("subject").contains("jdoe@sample.local"), helpDesk.getRequests().toString());

			// the questions its requests ask
			assertEquals("success", get("/WorkflowConfiguration.do", session, "methodToCall", "updateConfiguration", "type", "add_update", "QTEXT", "Employee id?", "ATTRIB_LDAP_NAME", "employeeID"));
			// The view escapes quotes as &#034;, so this matches {"1":[1]}.
			assertTrue(get("/WorkflowConfiguration.do?methodToCall=viewConfiguration", session).contains("{&#034;1&#034;:[1]}"));

			// a help desk that does not know the policy's domain takes none of its requests
			helpDesk.getDomains().clear();
			String failed = get("/WorkflowConfiguration.do", session, update);
			assertTrue(failed.contains("Update failed") && failed.contains("Domain sample.local was not found."), failed);
			// A failed update also removes the policy's earlier workflow setting, not only the new
			// one.
			assertFalse(WorkflowConfigHandler.isWorkflowConfigured(1L, action));
		}
		finally
		{
			// Runs even when an assertion fails, so no workflow setting or running help desk is
			// left for other tests.
			WorkflowConfigHandler.removeWorkflowConfigurations();
			helpDesk.stop();
		}
	}
}
