/*
 * Drives two Struts actions directly against a PostgreSQL database, with the servlet layer faked
 * by dynamic proxies. request() builds an HttpServletRequest whose parameters come from name/value
 * pairs and whose attributes land in the attrs map. response() records any sendRedirect target in
 * redirect. setUp seeds one policy for the test domain with personalisation shown, and signIn
 * resets the password-changed flag and signs the administrator in before each test. Each call to
 * request() replaces attrs and clears redirect, so a test's assertions must follow the call whose
 * results they check.
 */
package com.adventnet.sym.adsm.common.webclient;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.TestDatabase;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;
import com.adventnet.sym.adsm.common.webclient.admin.ChangePasswordAction;
import com.adventnet.sym.adsm.common.webclient.selfservice.UserLocale;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.config.FormBeanConfig;
import org.apache.struts.config.FormPropertyConfig;
import org.apache.struts.config.impl.ModuleConfigImpl;
import org.apache.struts.util.RequestUtils;
import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The administrator's personal settings (ChangePasswordAction.personaliseSettings) and a domain
 * user's locale page (UserLocale), each called as Struts calls it: the form created and filled
 * from the request parameters, then execute with the mapping; on PostgreSQL.
 */
public class PersonalSettingsTest
{
	/**
	 * Lies under the OU that the seeded PolicyObjectMapping targets, so this user falls under the
	 * policy. A test later swaps in a DN outside that OU.
	 */
	private static final String USER_DN = "CN=Ann,OU=Staff,DC=example,DC=com";
	private static Persistence per;
	private static Long policyId;
	/**
	 * Session attributes shared by every request of one test. JUnit Jupiter makes a new instance
	 * per test method, so nothing carries over between tests.
	 */
	private Map<String, Object> session = new HashMap<String, Object>();
	/**
	 * Request attributes of the latest request. request() replaces this map, and response() is
	 * handed the same map, so both proxies write to one place.
	 */
	private Map<String, Object> attrs;
	/**
	 * Target of the last sendRedirect, or null when the action did not redirect.
	 */
	private String redirect;
	/**
	 * What the fake request answers to getLocale. Tests change it to mimic the browser's language.
	 */
	private Locale browser = Locale.US;

	@BeforeAll
	static void setUp() throws Exception
	{
		TestDatabase.usePostgres();
		per = CommonUtil.getPersistence();
		// Removes leftovers of earlier runs first: this domain's policy, and the personal settings
		// of login 1 and login 5001. Saved values therefore start unset.
		per.delete(new Criteria(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"), "example.com", QueryConstants.EQUAL));
		per.delete(new Criteria(Column.getColumn("ADSMUserPersonal", "LOGIN_ID"), new Long[]{1L, 5001L}, QueryConstants.IN));
		DataObject dobj = per.constructDataObject();
		Row policy = new Row("PolicyConfiguration");
		policy.set("DOMAIN_NAME", "example.com");
		// Turns on all four self-service switches of the policy.
		for(String column : new String[]{"RESET_PASSWORD", "UNLOCK_ACCOUNT", "SELF_UPDATE", "CHANGE_PASSWORD"})
		{
			policy.set(column, "true");
		}
		dobj.addRow(policy);
		Row mapping = new Row("PolicyObjectMapping");
		// The policy row's id is read before the data object is added and copied into the two
		// dependent rows, so all three refer to the same policy when per.add stores them together.
		mapping.set("POLICY_ID", policy.get("POLICY_ID"));
		mapping.set("OBJECT_DN", "OU=Staff,DC=example,DC=com");
		dobj.addRow(mapping);
		Row general = new Row("SSPPolicyGeneral");
		general.set("POLICY_ID", policy.get("POLICY_ID"));
		// 0 keeps the user's personalise page available. The policy test sets it to 1 and back.
		general.set("HIDE_PERSONALIZE", 0L);
		dobj.addRow(general);
		per.add(dobj);
		// Kept for the test that edits this policy's general row.
		policyId = (Long) policy.get("POLICY_ID");
	}

	@AfterAll
	static void restoreBrowserLocale() throws Exception
	{
		// Puts the locale details back to English (United States) and clears the credential the
		// tests set.
		ResourceBundleMgr.getInstance().updateLocaleDetails(0L, "en", "US");
		AuthUtil.setUserCredential(null);
	}

	@BeforeEach
	void signIn() throws Exception
	{
		// Needed before each test: the successful save sets this flag to true, and the
		// wrong-password test expects false.
		ADSMPersUtil.updateSyMParameter("IS_PASSWORD_CHANGED", "false");
		// The first test changes this password and changes it back in finally, so this sign-in
		// keeps working for later tests.
		AuthUtil.setUserCredential(AuthUtil.authenticate("admin", "System", "admin", null));
		// Login 1 is the administrator, whose personal settings the tests read back.
		session.put("ADMP_SESSION_LOGIN_ID", 1L);
	}

	/** The personalise form as struts-config declares it. */
	private static final String[][] PERSONALISE_FORM = {{"OLD_PASSWORD", "java.lang.String"}, {"NEW_PASSWORD", "java.lang.String"},
		{"localeId", "java.lang.Long"}, {"TIME_ZONE", "java.lang.String"}, {"localeName", "java.util.ArrayList"},
		{"localeIds", "java.util.ArrayList"}, {"timeZoneId", "java.util.ArrayList"}, {"timeZoneDisplayName", "java.util.ArrayList"}};

	/**
	 * Mirrors what Struts does for the PersonaliseSettings action. It declares a DynaActionForm
	 * from PERSONALISE_FORM and registers it under the mapping's name. It then creates the form,
	 * populates it from the request parameters and runs ChangePasswordAction. The form goes into
	 * attrs so a test can read the values the action wrote back into it.
	 */
	private ActionForward personalise(String... params) throws Exception
	{
		HttpServletRequest request = request(params);
		ActionMapping mapping = mapping("PersonaliseSettings");
		FormBeanConfig bean = new FormBeanConfig();
		bean.setName("personaliseForm");
		bean.setType(DynaActionForm.class.getName());
		for(String[] property : PERSONALISE_FORM)
		{
			bean.addFormPropertyConfig(new FormPropertyConfig(property[0], property[1], null));
		}
		mapping.getModuleConfig().addFormBeanConfig(bean);
		mapping.setName("personaliseForm");
		// Names methodToCall as the mapping's parameter; every call here sets that request
		// parameter to personaliseSettings.
		mapping.setParameter("methodToCall");
		ActionForm form = RequestUtils.createActionForm(request, mapping, mapping.getModuleConfig(), null);
		RequestUtils.populate(form, request);
		// Stored after request() has made the fresh attrs map, so the form stays readable until
		// the next request.
		attrs.put("form", form);
		return new ChangePasswordAction().execute(mapping, form, request, response());
	}

	private ActionForward userLocale(String... params) throws Exception
	{
		// UserLocale gets no form. It may forward to its own page or to the admin's personalise
		// page, so the mapping declares both forwards.
		return new UserLocale().execute(mapping("userLocale", "adminPersonalize"), null, request(params), response());
	}

	private static ActionMapping mapping(String... forwards)
	{
		ActionMapping mapping = new ActionMapping();
		mapping.setModuleConfig(new ModuleConfigImpl(""));
		for(String name : forwards)
		{
			// Each forward name maps to /name.jsp, which the tests check through getPath.
			mapping.addForwardConfig(new ActionForward(name, "/" + name + ".jsp", false));
		}
		return mapping;
	}

	private HttpServletRequest request(String... params)
	{
		attrs = new HashMap<String, Object>();
		redirect = null;
		// Keeps the parameters in the order given. A repeated name keeps only its last value,
		// which is how save lets a change override a default: save("TIME_ZONE", "Europe/Paris")
		// puts Asia/Kolkata first, then Europe/Paris replaces it in the map.
		Map<String, String> values = new LinkedHashMap<String, String>();
		// Expects an even number of entries. An odd count throws ArrayIndexOutOfBoundsException on
		// params[i + 1].
		for(int i = 0; i < params.length; i += 2)
		{
			values.put(params[i], params[i + 1]);
		}
		return proxy(HttpServletRequest.class, attrs, (method, args) -> {
			switch(method)
			{
				case "getParameter": return values.get(args[0]);
				// Every parameter has exactly one value.
				case "getParameterValues": return values.containsKey(args[0]) ? new String[]{values.get(args[0])} : null;
				case "getParameterNames": return Collections.enumeration(values.keySet());
				case "getMethod": return "POST";
				// A new session proxy on each call, but all of them read and write the same
				// session map. Its other methods answer null.
				case "getSession": return proxy(HttpSession.class, session, (m, a) -> null);
				case "getLocale": return browser;
				// The name is read when asked for, so it follows whichever credential is signed in
				// at that moment.
				case "getUserPrincipal": return (Principal) () -> AuthUtil.getUserCredential().getLoginName();
				default: return null;
			}
		});
	}

	private HttpServletResponse response()
	{
		return proxy(HttpServletResponse.class, attrs, (method, args) -> {
			// Every other response method leaves redirect unchanged and returns null.
			redirect = method.equals("sendRedirect") ? (String) args[0] : redirect;
			return null;
		});
	}

	/** The servlet interface with its attributes in the map and its other methods answered by the function. */
	private static <T> T proxy(Class<T> type, Map<String, Object> attributes, BiFunction<String, Object[], Object> answer)
	{
		// Attribute calls go to the map. Methods returning boolean get false, because a proxy
		// returning null for a primitive boolean would throw NullPointerException. Every other
		// method gets the function's answer.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
			switch(m.getName())
			{
				case "getAttribute": return attributes.get(args[0]);
				case "setAttribute": attributes.put((String) args[0], args[1]); return null;
				case "removeAttribute": attributes.remove(args[0]); return null;
				default: return m.getReturnType() == boolean.class ? Boolean.FALSE : answer.apply(m.getName(), args);
			}
		}));
	}

	/**
	 * Personal-setting columns the save writes and the tests read back for login 1.
	 */
	private static final String[] SAVED = {"TIME_ZONE", "DATE_FORMAT", "TIME_FORMAT", "NAMING_FORMAT_ID"};

	/** The parameters of a save; a later parameter of the same name replaces the default. */
	private static String[] save(String... changes)
	{
		String[] defaults = {"methodToCall", "personaliseSettings", "Submit", "Save", "localeId", "1", "TIME_ZONE", "Asia/Kolkata",
			"DATE_FORMAT", "dd/MM/yyyy", "TIME_FORMAT", "HH:mm", "NAMING_FORMAT_ID", "2"};
		// Copies the defaults into a longer array and appends the changes after them. The
		// request's map then lets each later value win.
		String[] params = Arrays.copyOf(defaults, defaults.length + changes.length);
		System.arraycopy(changes, 0, params, defaults.length, changes.length);
		return params;
	}

	@Test
	void adminSavesPasswordLanguageTimeZoneAndFormats() throws Exception
	{
		try
		{
			// Changes the password together with the default settings. The page forwards to itself
			// with a success message.
			ActionForward forward = personalise(save("OLD_PASSWORD", "admin", "NEW_PASSWORD", "N3w-secret"));
			assertEquals("/PersonaliseSettings.jsp", forward.getPath());
			assertEquals("success", attrs.get("messageType"));
			assertEquals("Updated successfully", attrs.get("message"));
			// Authenticating with the new password proves the change was stored.
			assertEquals("admin", AuthUtil.authenticate("admin", "System", "N3w-secret", null).getLoginName());
			assertEquals("true", ADSMPersUtil.getSyMParameter("IS_PASSWORD_CHANGED"));
			Hashtable stored = UserUtil.getUserPersonal(1L, SAVED);
			assertEquals(Arrays.asList("Asia/Kolkata", "dd/MM/yyyy", "HH:mm", "2"),
				Arrays.asList(stored.get("TIME_ZONE"), stored.get("DATE_FORMAT"), stored.get("TIME_FORMAT"), stored.get("NAMING_FORMAT_ID")));
			// localeId 1 gives the US locale. The session's custom date format joins the saved
			// date and time patterns, "dd/MM/yyyy" + " " + "HH:mm", in the saved zone.
			assertEquals(Locale.US, session.get("USER_LOCALE"));
			assertNull(session.get("WELCOME_NAME"));
			SimpleDateFormat format = (SimpleDateFormat) ((Map) session.get("CUSTOM_DATE_FORMAT")).get("simpleDateFormat");
			assertEquals("dd/MM/yyyy HH:mm", format.toPattern());
			assertEquals("Asia/Kolkata", format.getTimeZone().getID());

			// shown again: the stored locale and zone preselected, the lists filled
			personalise("methodToCall", "personaliseSettings");
			DynaActionForm form = (DynaActionForm) attrs.get("form");
			assertEquals(1L, form.get("localeId"));
			assertEquals("Asia/Kolkata", form.get("TIME_ZONE"));
			assertEquals(Arrays.asList("0", "1"), form.get("localeIds"));
			assertEquals(Arrays.asList("Browser language", "English (United States)"), form.get("localeName"));
			// The display-name list runs parallel to the id list, so the zone's index in one finds
			// its label in the other.
			int kolkata = ((java.util.List) form.get("timeZoneId")).indexOf("Asia/Kolkata");
			assertEquals("(GMT+05:30) Asia/Kolkata - India Standard Time", ((java.util.List) form.get("timeZoneDisplayName")).get(kolkata));
			assertEquals(3, ((JSONArray) attrs.get("namingFormats")).length());
			assertNull(attrs.get("message"));
		}
		finally
		{
			// Changes the password back so signIn in later tests authenticates with the original
			// one.
			AuthUtil.changePassword("admin", "System", "N3w-secret", "admin", null);
		}
	}

	@Test
	void wrongOldPasswordIsShownAndTheOtherSettingsAreStillSaved() throws Exception
	{
		// The password change fails, yet the time zone sent in the same submission is still
		// stored.
		personalise(save("OLD_PASSWORD", "wrong", "NEW_PASSWORD", "N3w-secret", "TIME_ZONE", "Europe/Paris"));
		assertEquals("error", attrs.get("messageType"));
		assertEquals("Text change password failed. Text old password incorrect", attrs.get("message"));
		assertEquals("false", ADSMPersUtil.getSyMParameter("IS_PASSWORD_CHANGED"));
		assertEquals("Europe/Paris", UserUtil.getUserPersonal(1L, SAVED).get("TIME_ZONE"));
	}

	@Test
	void invalidSettingsAreRefusedAndNothingIsStored() throws Exception
	{
		// A valid save first, giving a known stored state to compare each refusal against.
		personalise(save());
		Hashtable stored = UserUtil.getUserPersonal(1L, SAVED);
		// Each pair replaces one default with a value the action refuses. The stored settings must
		// stay equal to the snapshot, and change[0] names the case in any failure message.
		String[][] invalid = {{"localeId", "7"}, {"NAMING_FORMAT_ID", "9"}, {"DATE_FORMAT", "yyyy"}, {"TIME_FORMAT", "h"},
			{"TIME_ZONE", "Mars/Olympus"}};
		for(String[] change : invalid)
		{
			personalise(save(change));
			assertEquals("error", attrs.get("messageType"), change[0]);
			assertEquals("Update failed", attrs.get("message"), change[0]);
			assertEquals(stored, UserUtil.getUserPersonal(1L, SAVED), change[0]);
		}
		// Leaving DATE_FORMAT out altogether is refused as well.
		personalise("methodToCall", "personaliseSettings", "Submit", "Save", "localeId", "1", "TIME_ZONE", "Asia/Kolkata",
			"TIME_FORMAT", "HH:mm", "NAMING_FORMAT_ID", "2");
		assertEquals("error", attrs.get("messageType"), "no date format");
		assertEquals("Update failed", attrs.get("message"));
	}

	/**
	 * Signs a user of the test domain in by building the credential directly. It also gives the
	 * session the login id, the DN and an empty group list.
	 */
	private void signInDomainUser(Long loginId)
	{
		AuthUtil.setUserCredential(new Credential(null, loginId, null, null, null, "ann", null, null, "example.com", null, null));
		session.put("ADMP_SESSION_LOGIN_ID", loginId);
		session.put("USER_DN", USER_DN);
		session.put("userGroups", new java.util.ArrayList<String>());
	}

	@Test
	void userSavesBrowserLocaleAndThemeThenResets() throws Exception
	{
		signInDomainUser(5001L);
		// localeId 0 means the browser's language. With a French browser, the saved choice becomes
		// the French locale.
		browser = Locale.FRANCE;
		ActionForward forward = userLocale("Save", "Save", "localeId", "0", "THEME_COLOR", "fff", "THEME_FONT_FAMILY", "arial",
			"THEME_FONT_SIZE", "12px", "NAMING_FORMAT_ID", "3");
		assertEquals("/userLocale.jsp", forward.getPath());
		assertEquals("success", attrs.get("messageType"));
		assertEquals(Arrays.asList("fff", "arial", "12px", "3"),
			Arrays.asList(attrs.get("THEME_COLOR"), attrs.get("THEME_FONT_FAMILY"), attrs.get("THEME_FONT_SIZE"), attrs.get("NAMING_FORMAT_ID")));
		// Naming format 3 is the third entry, index 2, so that entry is marked SELECTED.
		assertEquals(true, ((JSONArray) attrs.get("namingFormats")).getJSONObject(2).get("SELECTED"));
		assertEquals(Locale.FRANCE, session.get("USER_LOCALE"));
		// the next session of the user, from a browser in another language, keeps the stored choice
		session.remove("USER_LOCALE");
		browser = Locale.GERMANY;
		assertEquals(Locale.FRANCE, ResourceBundleMgr.getInstance().getClientLocale(request()));

		// Reset puts the defaults back, and the page reports them in the same attributes.
		userLocale("Reset", "Reset");
		assertEquals("success", attrs.get("messageType"));
		assertEquals(Arrays.asList("5499dd", "verdana", "10px", "1"),
			Arrays.asList(attrs.get("THEME_COLOR"), attrs.get("THEME_FONT_FAMILY"), attrs.get("THEME_FONT_SIZE"), attrs.get("NAMING_FORMAT_ID")));
	}

	@Test
	void userPageRefusesBadThemesAndFollowsThePolicyAndRole() throws Exception
	{
		signInDomainUser(5001L);
		// A colour with a leading hash is refused, and the next call leaves the colour out
		// entirely.
		userLocale("Save", "Save", "localeId", "1", "THEME_COLOR", "#fff", "THEME_FONT_FAMILY", "arial", "THEME_FONT_SIZE", "12px");
		assertEquals("error", attrs.get("messageType"));
		assertEquals("Update failed", attrs.get("message"));
		userLocale("Save", "Save", "localeId", "1", "THEME_FONT_FAMILY", "arial", "THEME_FONT_SIZE", "12px");
		assertEquals("error", attrs.get("messageType"), "a blank colour is refused");
		assertEquals("Update failed", attrs.get("message"));

		// Hides personalisation on the policy. The page then returns no forward and redirects to
		// the error page.
		DataObject dobj = per.get("SSPPolicyGeneral", new Criteria(Column.getColumn("SSPPolicyGeneral", "POLICY_ID"), policyId, QueryConstants.EQUAL));
		Row general = dobj.getFirstRow("SSPPolicyGeneral");
		general.set("HIDE_PERSONALIZE", 1L);
		dobj.updateRow(general);
		per.update(dobj);
		try
		{
			assertNull(userLocale());
			assertEquals("errorPage.do", redirect);
		}
		finally
		{
			// Restored in finally so the checks below, and later tests, find the page enabled.
			general.set("HIDE_PERSONALIZE", 0L);
			dobj.updateRow(general);
			per.update(dobj);
		}

		// A DN outside the policy's OU matches no policy, and the page is refused in the same way.
		session.put("USER_DN", "CN=Bob,OU=Guests,DC=example,DC=com");
		assertNull(userLocale());
		assertEquals("errorPage.do", redirect);

		// a domain user in a technician role: the user is given the admin's personalise page
		Row[] tech = {new Row("AaaUser"), new Row("AaaLogin"), new Row("ADSMLoginRole")};
		tech[0].set("FIRST_NAME", "tech");
		// Each row takes the id of the row before it, linking role to login and login to user
		// before the single add.
		tech[1].set("USER_ID", tech[0].get("USER_ID"));
		tech[1].set("NAME", "tech");
		tech[1].set("DOMAINNAME", "example.com");
		tech[2].set("LOGIN_ID", tech[1].get("LOGIN_ID"));
		tech[2].set("ROLE_ID", 2L);
		dobj = per.constructDataObject();
		for(Row row : tech)
		{
			dobj.addRow(row);
		}
		per.add(dobj);
		Long techId = (Long) tech[1].get("LOGIN_ID");
		try
		{
			signInDomainUser(techId);
			assertEquals("/adminPersonalize.jsp", userLocale().getPath());
		}
		finally
		{
			// Removes the role row first, then the user row.
			per.delete(tech[2]);
			per.delete(tech[0]);
		}
	}
}
