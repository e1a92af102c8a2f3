package com.adventnet.iam;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.zoho.Main;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The agent's jobs against the IAM server stand-in, through IAMProxy as callers use it.
 */
class IAMAgentTest
{
	static IAMProxy proxy;
	static long admin, member;

	@BeforeAll
	static void startServer() throws Exception
	{
		Path seed = Files.createTempFile("iam-server", ".properties");
		Files.write(seed, Arrays.asList("user.admin@corp.example=Secret123|Org Admin|500|1|700,701", "user.member@corp.example=Member123|Org Member|500|0",
			"org.500=Corp|admin@corp.example", "orgpolicy.500=EXPORT=1;PUBLISH=-1", "group.700=Helpdesk|8", "group.701=Staff|0"));
		System.setProperty("iam.server.port", "0");
		System.setProperty("iam.server.data", seed.toString());
		System.setProperty("service.name", "selfservice");
		System.setProperty("iam.config.lb.ssl.remote.ips", "10.0.0.5,192.168.10.1-192.168.10.20");
		System.setProperty("iam.config.iam.cname.verification.domain", "localhost");
		new Main().run();
		proxy = IAMProxy.getInstance();
		admin = proxy.getUserAPI().getUser("admin@corp.example").getZUID();
		member = proxy.getUserAPI().getUser("member@corp.example").getZUID();
	}

	static HttpServletRequest request(String remoteAddr, Map<String, String> headers, Cookie... cookies)
	{
		return (HttpServletRequest)Proxy.newProxyInstance(IAMAgentTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
			switch(m.getName())
			{
				case "getRemoteAddr": return remoteAddr;
				case "getHeader": return headers.get(a[0]);
				case "getCookies": return cookies;
				case "getRequestURI": return "/app/page";
				case "getServerName": return "app.corp.example";
				default: return null;
			}
		});
	}

	@Test
	void configurationIsReadAtFirstUseAndDrivesLoadBalancerTrust() throws Exception
	{
		assertEquals(System.getProperty("com.adventnet.iam.internal.server"), IAMProxy.getIAMServerURL());
		assertEquals("IAMAGENTTICKET", IAMProxy.getIAMCookieName());
		assertTrue(IAMProxy.isLBSSLIP("10.0.0.5"));
		assertTrue(IAMProxy.isLBSSLIP("192.168.10.20"));
		assertFalse(IAMProxy.isLBSSLIP("192.168.10.21"));
		assertTrue(IAMUtil.isTrustedIP("127.0.0.1"));
		assertFalse(IAMUtil.isTrustedIP("203.0.113.9"));
		assertTrue(IAMUtil.isPrivateIP(request("203.0.113.9", Collections.singletonMap("LB_SSL_REMOTE_IP", "172.16.4.4"))));
		assertFalse(IAMUtil.isPrivateIP(request("203.0.113.9", Collections.singletonMap("LB_SSL_REMOTE_IP", "172.32.0.1"))));
		assertTrue(IPUtil.isPrivateIP("0:0:0:0:0:0:0:1"));
		assertFalse(IPUtil.isPrivateIP("intranet.corp.example"));
	}

	@Test
	void remoteCallsReportErrorsNullsAndWorkInTheOldForm() throws Exception
	{
		IAMException wrong = assertThrows(IAMException.class, () -> proxy.getAuthAPI().authenticate("admin@corp.example", "nope", "127.0.0.1"));
		assertEquals("INVALID_PASSWORD", wrong.getErrorDescription());
		assertEquals("Username and password do not match", wrong.getMessage());
		assertEquals("UNSUPPORTED_METHOD", assertThrows(IAMException.class, () -> proxy.getUserAPI().getUserName(admin)).getErrorDescription());
		assertNull(proxy.getUserAPI().getUser("nobody@corp.example"));
		proxy.isOldIAMServer = true;
		IAMProxy.getInstance(IAMProxy.JSON_FORMAT);
		try
		{
			assertTrue(proxy.getUserAPI().isValidZUID(admin));
		}
		finally
		{
			proxy.isOldIAMServer = false;
			IAMProxy.getInstance(IAMProxy.XML_FORMAT);
		}
	}

	@Test
	void ticketsAreValidatedCachedAndDeleted() throws Exception
	{
		String ticket = proxy.getAuthAPI().authenticate("member@corp.example", "Member123", "127.0.0.1");
		HttpServletRequest req = request("127.0.0.1", Collections.singletonMap("User-Agent", "test"));
		Ticket t = TicketManager.loadTicket(ticket, "selfservice", req);
		assertEquals(member, t.getZUID());
		assertSame(t, TicketManager.getTicket(ticket, "selfservice", "127.0.0.1"));
		assertEquals("Corp", TicketManager.getOrg(ticket).getProperty("ORG_NAME"));
		assertEquals(-1, TicketManager.getOrgPolicy(ticket).getAllowedUserRole(OrgPolicy.PUBLISH_DOCUMENT));
		TicketManager.setTicketCacheValidity(-1);
		try
		{
			assertNull(TicketManager.getTicket(ticket, "selfservice", "127.0.0.1"));
		}
		finally
		{
			TicketManager.setTicketCacheValidity(10 * 60 * 1000);
		}
		assertTrue(TicketManager.isValidTicket(ticket));
		TicketManager.deleteTicket(ticket);
		assertFalse(TicketManager.isValidTicket(ticket));
		assertEquals("INVALID_TICKET", assertThrows(IAMSecurityException.class, () -> TicketManager.loadTicket(ticket, "selfservice", req)).getErrorCode());
	}

	@Test
	void credentialIsATicketOrThePasswordToken() throws Exception
	{
		String ticket = proxy.getAuthAPI().authenticate("admin@corp.example", "Secret123", "127.0.0.1");
		assertTrue(IAMUtil.validateUserCredential(admin, ticket));
		assertTrue(IAMUtil.validateUserCredential(admin, proxy.getUserAPI().getUser(admin).getPassword()));
		assertFalse(IAMUtil.validateUserCredential(member, ticket));
		assertFalse(IAMUtil.validateUserCredential(admin, "Secret123"));
	}

	@Test
	void usersAreLookedUpAndAdministered() throws Exception
	{
		UserAPI users = proxy.getUserAPI();
		long zuid = Long.parseLong(users.addUser("New Person", "new.person@corp.example", true, "Pass12345"));
		User user = users.getUser("New.Person@corp.example");
		assertEquals(zuid, user.getZUID());
		assertEquals("new.person@corp.example", user.getPrimaryEmail());
		assertEquals("New Person", users.getUser(zuid).getFullName());
		assertEquals("INVALID_EMAIL", assertThrows(IAMException.class, () -> users.addUser("Again", "new.person@corp.example", true, "x")).getErrorDescription());
		List<String> names = new ArrayList<String>();
		for(Group g : users.getUserGroups(admin))
		{
			names.add(g.getProperty("GROUP_NAME"));
		}
		assertEquals(Arrays.asList("Helpdesk", "Staff"), names);

		String ticket = proxy.getAuthAPI().authenticate("new.person@corp.example", "Pass12345", "127.0.0.1");
		String isc = proxy.getAuthAPI().generateISCTicket(ticket, "selfservice", "127.0.0.1");
		assertEquals(zuid, users.getISCTicketUser(isc, zuid, "scope", 1, true).getZUID());
		assertTrue(proxy.getAuthAPI().deleteISCTicket(isc, zuid, "selfservice"));
		assertNull(users.getISCTicketUser(isc, zuid, "scope", 1, true));

		assertTrue(users.deleteUser(zuid));
		assertFalse(users.isValidZUID(zuid));
		assertFalse(proxy.getAuthAPI().isValidTicket(ticket));
	}

	@Test
	void groupsServicesAndOrgPolicies() throws Exception
	{
		assertEquals(1, proxy.getCurrentServiceId());
		assertFalse(proxy.isEnableSSTicket());
		assertEquals(IAMUtil.ZIDType.getByGroupType(8), IAMUtil.getZIDType("700"));
		assertEquals(IAMUtil.ZIDType.USER, IAMUtil.getZIDType(String.valueOf(member)));
		assertEquals(IAMUtil.ZIDType.ORG, IAMUtil.getZIDType("500"));
		assertEquals(IAMUtil.ZIDType.NONE, IAMUtil.getZIDType("999999"));
		IAMUtil.setCurrentUser(proxy.getUserAPI().getUser(admin));
		try
		{
			assertEquals(2, IAMUtil.getCurrentUserGroupsForSharing().size());
			assertEquals(701, IAMUtil.getCurrentUserGroupsForShareListing().get(1).getZGID());
		}
		finally
		{
			IAMUtil.cleanupThreadCredentials();
		}
		AuthAPI auth = proxy.getAuthAPI();
		assertTrue(auth.isUserAllowed(admin, OrgPolicy.EXPORT_DOCUMENT));
		assertFalse(auth.isUserAllowed(member, OrgPolicy.EXPORT_DOCUMENT));
		assertFalse(auth.isUserAllowed(admin, OrgPolicy.PUBLISH_DOCUMENT));
	}

	@Test
	void photosAreUploadedAndDownloaded() throws Exception
	{
		byte[] photo = { 1, 2, 3, 0, (byte)0xff, 13, 10 };
		assertTrue(proxy.uploadUserPhoto(admin, photo));
		assertArrayEquals(photo, proxy.downloadPhoto(new Object[] { admin, 2 }, 1));
		assertNull(proxy.downloadPhoto(new Object[] { member, 2 }, 1));
		assertTrue(proxy.getPhotoAPI().addPhoto(77, 3, 0, new ByteArrayInputStream(photo)));
		assertArrayEquals(photo, proxy.getContactAPI().getContactPhoto(77, 2));
		assertNull(proxy.getContactAPI().getContactPhoto(78, 2));
	}

	@Test
	void eventsReachRegisteredListeners() throws Exception
	{
		List<VO> received = new ArrayList<VO>();
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("NAME", "agent-test");
		proxy.getEventAPI().registerListener(new Listener(data) {
			@Override
			public void onEvent(VO event)
			{
				received.add(event);
			}
		});
		long zuid = Long.parseLong(proxy.getUserAPI().addUser("Event Person", "event.person@corp.example", true, "Pass12345"));
		EventDispatcher.dispatchEvents();
		assertEquals(1, received.size());
		assertEquals("USER_ADDED", received.get(0).getProperty("EVENT_TYPE"));
		assertEquals(zuid, received.get(0).getLong(received.get(0).getData().get("ZUID")));
	}

	@Test
	void domainIsVerifiedByCNAMEOrHTML()
	{
		String login = IAMUtil.getLoginURL();
		assertTrue(IAMUtil.verifyDomainUsingCNAME("localhost"));
		assertTrue(IAMUtil.verifyDomainUsingHTML(login, "Sign in"));
		assertFalse(IAMUtil.verifyDomainUsingHTML(login, "verification-code-42"));
		assertTrue(IAMUtil.isURLExist(login));
		assertFalse(IAMUtil.isURLExist(IAMProxy.getIAMServerURL() + "/missing"));
	}

	@Test
	void validatorsAcceptAndRejectAtTheEdges()
	{
		assertTrue(IAMUtil.isValidEmailId("first.last+tag@corp.example"));
		assertFalse(IAMUtil.isValidEmailId("first@corp"));
		assertTrue(IAMUtil.isValidUserName("abcdef"));
		assertFalse(IAMUtil.isValidUserName("abcde"));
		assertTrue(IAMUtil.isValidUserName("a23456789012345678901234567890"));
		assertFalse(IAMUtil.isValidUserName("a234567890123456789012345678901"));
		assertFalse(IAMUtil.isValidUserName("abc..def"));
		assertFalse(IAMUtil.isValidUserName("123456"));
		assertFalse(IAMUtil.isValidUserName("_abcdef"));
		assertTrue(IAMUtil.isValidDomainName("sub.corp.test"));
		assertFalse(IAMUtil.isValidDomainName("corp.example"));
		assertTrue(IAMUtil.isValidDomainName("sub-domain"));
		assertFalse(IAMUtil.isValidDomainName("bad_domain!"));
		assertTrue(IAMUtil.isIP("10.0.0.1"));
		assertFalse(IAMUtil.isIP("10.0.0"));
	}

	@Test
	void cookiesAreSetReadAndRemoved()
	{
		List<Object> headers = new ArrayList<Object>();
		HttpServletResponse res = (HttpServletResponse)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
			if("addHeader".equals(m.getName()))
			{
				headers.add(a[0] + ": " + a[1]);
			}
			else if("addCookie".equals(m.getName()))
			{
				headers.add(a[0]);
			}
			return null;
		});
		IAMUtil.setCookie(request("127.0.0.1", Collections.<String, String>emptyMap()), res, "T123");
		String set = (String)headers.get(0);
		assertTrue(set.startsWith("Set-Cookie: IAMAGENTTICKET=T123; Domain=corp.example"), set);
		assertTrue(set.endsWith("; HttpOnly; Path=/"), set);
		assertEquals("T123", IAMUtil.getTicket(request("127.0.0.1", Collections.<String, String>emptyMap(), new Cookie("IAMAGENTTICKET", "T123"))));
		IAMUtil.removeCookie(null, res, "IAMAGENTTICKET");
		Cookie removed = (Cookie)headers.get(1);
		assertEquals("", removed.getValue());
		assertEquals(0, removed.getMaxAge());
	}
}
