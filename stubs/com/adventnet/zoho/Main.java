/*
 * Stand-in for the IAM server, the class IAMService loads by name and runs. A plain sign-in
 * service on loopback, keeping its users, tickets, groups, orgs, photos and events in memory:
 *   POST <root>/iam/invoker[/<service>/<Interface>/<method>]  the agent's remote calls (IAMPDU)
 *   POST <root>/iam/internal/upload, <root>/photo/w             photo and logo uploads
 *   GET  <root>/iam/static/file, <root>/photo/r/<token>          photo downloads
 *   GET|POST <root>/iam/login, GET <root>/iam/logout             the pages the filters send users to
 * Settings (system properties): iam.server.port (default 9080, 0 = any free port);
 * iam.server.data, a properties file of seed records:
 *   user.<email> = password|full name[|zoid|role|zgid,zgid...]
 *   org.<zoid> = name|contact email     orgpolicy.<zoid> = KEY=value;KEY=value
 *   group.<zgid> = name|type
 * iam.server.services, the service names it knows (default the value of service.name);
 * iam.config.<key>, extra keys of the system configuration it hands out (e.g. lb.ssl.remote.ips).
 * When com.adventnet.iam.internal.server is unset, run() points it at this server.
 */
package com.adventnet.zoho;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMPDU;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.IPUtil;
import com.adventnet.iam.Listener;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.Service;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.VO;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Main
{
	private static final Logger LOGGER = Logger.getLogger(Main.class.getName());

	private final Map<Long, User> users = new ConcurrentHashMap<Long, User>();
	private final Map<String, Long> logins = new ConcurrentHashMap<String, Long>();
	private final Map<String, Long> tickets = new ConcurrentHashMap<String, Long>();
	private final Map<String, Long> iscTickets = new ConcurrentHashMap<String, Long>();
	private final Map<Long, List<Long>> userGroups = new ConcurrentHashMap<Long, List<Long>>();
	private final Map<Long, Group> groups = new ConcurrentHashMap<Long, Group>();
	private final Map<Long, Org> orgs = new ConcurrentHashMap<Long, Org>();
	private final Map<Long, OrgPolicy> orgPolicies = new ConcurrentHashMap<Long, OrgPolicy>();
	private final Map<String, Service> services = new ConcurrentHashMap<String, Service>();
	private final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, List<VO>> events = new ConcurrentHashMap<String, List<VO>>();
	private final AtomicLong ids = new AtomicLong(1000);
	private final SecureRandom random = new SecureRandom();

	private String root;
	private HttpServer server;
	private ExecutorService executor;

	public void run() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("iam.server.port", 9080)), 0);
		server.createContext("/", this::handle);
		executor = Executors.newFixedThreadPool(4);
		server.setExecutor(executor);
		root = "http://localhost:" + server.getAddress().getPort();
		if(System.getProperty("com.adventnet.iam.internal.server") == null)
		{
			System.setProperty("com.adventnet.iam.internal.server", root + "/iam");
		}
		for(String name : System.getProperty("iam.server.services", String.valueOf(System.getProperty("service.name"))).split(","))
		{
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("SERVICE_NAME", name.trim());
			data.put("DISPLAY_NAME", name.trim());
			data.put("SERVICE_ID", services.size() + 1);
			services.put(name.trim(), new Service(data));
		}
		String seed = System.getProperty("iam.server.data");
		if(seed != null)
		{
			load(seed);
		}
		server.start();
		LOGGER.log(Level.INFO, "IAM server stand-in at {0}", root);
	}

	private void load(String file) throws IOException
	{
		Properties props = new Properties();
		try(InputStream in = new FileInputStream(file))
		{
			props.load(in);
		}
		for(String key : props.stringPropertyNames())
		{
			String[] v = props.getProperty(key).split("\\|");
			long id = key.startsWith("user.") ? -1 : Long.parseLong(key.substring(key.indexOf('.') + 1));
			if(key.startsWith("group."))
			{
				groups.put(id, new Group(map("ZGID", id, "GROUP_NAME", v[0], "GROUP_TYPE", Integer.valueOf(v[1]))));
			}
			else if(key.startsWith("orgpolicy."))
			{
				Map<String, Object> data = map("ZOID", id);
				for(String pair : v[0].split(";"))
				{
					data.put(pair.substring(0, pair.indexOf('=')).trim(), Integer.valueOf(pair.substring(pair.indexOf('=') + 1).trim()));
				}
				orgPolicies.put(id, new OrgPolicy(data));
			}
			else if(key.startsWith("user."))
			{
				long zuid = createUser(v[1], key.substring(5), v[0], v.length > 2 ? Long.parseLong(v[2]) : -1, v.length > 3 ? Integer.parseInt(v[3]) : 0);
				List<Long> zgids = new ArrayList<Long>();
				for(String zgid : v.length > 4 ? v[4].split(",") : new String[0])
				{
					zgids.add(Long.valueOf(zgid.trim()));
				}
				userGroups.put(zuid, zgids);
			}
		}
		for(String key : props.stringPropertyNames())
		{
			if(key.startsWith("org."))
			{
				String[] v = props.getProperty(key).split("\\|");
				long zoid = Long.parseLong(key.substring(4));
				orgs.put(zoid, new Org(map("ZOID", zoid, "ORG_NAME", v[0], "ORG_CONTACT", logins.get(v[1].toLowerCase()))));
			}
		}
	}

	private static Map<String, Object> map(Object... keyValues)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		for(int i = 0; i < keyValues.length; i += 2)
		{
			map.put((String)keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	private long createUser(String fullName, String email, String password, long zoid, int role)
	{
		long zuid = ids.incrementAndGet();
		String salt = Long.toHexString(random.nextLong());
		Map<String, Object> data = map("ZUID", zuid, "ZOID", zoid, "FULL_NAME", fullName, "DISPLAY_NAME", fullName, "USER_STATUS", 1, "USER_ROLE", role,
			"PASS_INFO", IAMUtil.encrypt(password, salt, IAMUtil.EncryptionAlgorithm.SHA512) + "|" + salt, "REGISTERED_TIME", System.currentTimeMillis());
		data.put("EMAILS", new ArrayList<UserEmail>(Collections.singletonList(new UserEmail(email, zuid, System.currentTimeMillis(), UserEmail.CONFIRMED_PRIMARY))));
		users.put(zuid, new User(data));
		logins.put(email.toLowerCase(), zuid);
		addEvent("USER_ADDED", zuid);
		return zuid;
	}

	private String newTicket(Map<String, Long> store, long zuid)
	{
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		String ticket = IAMUtil.BASE16_ENCODE(bytes);
		store.put(ticket, zuid);
		return ticket;
	}

	private void addEvent(String type, long zuid)
	{
		for(List<VO> queue : events.values())
		{
			queue.add(new VO(map("EVENT_TYPE", type, "ZUID", zuid, "TIME", System.currentTimeMillis())));
		}
	}

	private static IAMException invalidTicket()
	{
		return new IAMException("INVALID_TICKET", "The ticket is not valid");
	}

	// ServiceAPI

	/** Stops the server that run() started. */
	public void stop()
	{
		server.stop(0);
		executor.shutdown();
	}

	public VO getSystemConfiguration()
	{
		Map<String, Object> config = map("iam.server.url", root + "/iam", "photo.server.url", root + "/photo", "internal.photo.server.url", root + "/photo",
			"contacts.server.url", root + "/contacts", "internal.contacts.server.url", root + "/contacts");
		for(String key : System.getProperties().stringPropertyNames())
		{
			if(key.startsWith("iam.config."))
			{
				config.put(key.substring("iam.config.".length()), System.getProperty(key));
			}
		}
		return new VO(config);
	}

	public Service getService(String name)
	{
		return services.get(name);
	}

	public Service getService(int serviceId)
	{
		for(Service service : services.values())
		{
			if(service.getServiceId() == serviceId)
			{
				return service;
			}
		}
		return null;
	}

	public boolean isTrustedIP(String ip)
	{
		return IPUtil.isPrivateIP(ip);
	}

	// AuthAPI

	public String authenticate(String loginName, String password, String ip) throws IAMException
	{
		User user = loginName == null ? null : users.get(logins.getOrDefault(loginName.toLowerCase(), -1L));
		if(user == null || password == null || !IAMUtil.encrypt(password, user.getSalt(), IAMUtil.EncryptionAlgorithm.SHA512).equals(user.getPassword()))
		{
			throw new IAMException("INVALID_PASSWORD", "Username and password do not match");
		}
		return newTicket(tickets, user.getZUID());
	}

	/**
	 * The credential is the user's password hash as PASS_INFO carries it.
	 */
	public boolean authenticate(long zuid, String credential, String serviceName)
	{
		User user = users.get(zuid);
		return user != null && user.getPassword().equals(credential);
	}

	public Ticket validate(String ticket, String serviceName, String ip) throws IAMException
	{
		return validate(ticket, serviceName, ip, null);
	}

	public Ticket validate(String ticket, String serviceName, String ip, String userAgent) throws IAMException
	{
		Long zuid = ticket == null ? null : tickets.get(ticket);
		User user = zuid == null ? null : users.get(zuid);
		if(user == null)
		{
			throw invalidTicket();
		}
		Map<String, Object> data = new HashMap<String, Object>(user.getData());
		data.put("TICKET", ticket);
		// The address the ticket is used from, and the user's group names as its roles.
		data.put("IP_ADDRESS", String.valueOf(ip));
		List<String> roles = new ArrayList<String>();
		for(Group group : getUserGroups(user.getZUID()))
		{
			roles.add(group.getProperty("GROUP_NAME"));
		}
		data.put("ROLES", String.join(";", roles));
		return new Ticket(data);
	}

	public Ticket validateServiceTicket(String ticket, String serviceName, String serviceDomain, String ip, String userAgent) throws IAMException
	{
		Ticket t = validate(ticket, serviceName, ip, userAgent);
		t.setDomain(serviceDomain);
		return t;
	}

	public boolean isValidTicket(String ticket)
	{
		return ticket != null && tickets.containsKey(ticket);
	}

	public boolean isValidTicket(long zuid, String ticket, String serviceName)
	{
		return ticket != null && Long.valueOf(zuid).equals(tickets.get(ticket));
	}

	public boolean isValidServiceTicket(String ticket, String serviceDomain)
	{
		return isValidTicket(ticket);
	}

	/**
	 * By the org policy of the user's org, with the agent's own rule.
	 */
	public boolean isUserAllowed(long zuid, String operation)
	{
		User user = users.get(zuid);
		return user != null && IAMUtil.checkPolicy(user, orgs.get(user.getZOID()), orgPolicies.get(user.getZOID()), operation);
	}

	public boolean deleteTicket(String ticket)
	{
		return ticket != null && tickets.remove(ticket) != null;
	}

	public boolean deleteServiceTicket(String ticket, String serviceDomain)
	{
		return deleteTicket(ticket);
	}

	public String generateISCTicket(String ticket, String serviceName, String ip) throws IAMException
	{
		Long zuid = ticket == null ? null : tickets.get(ticket);
		if(zuid == null)
		{
			throw invalidTicket();
		}
		return newTicket(iscTickets, zuid);
	}

	public boolean deleteISCTicket(String iscTicket, long zuid, String serviceName)
	{
		return iscTicket != null && iscTickets.remove(iscTicket, zuid);
	}

	// OrgAPI and GroupAPI

	public Org getOrg(long zoid)
	{
		return orgs.get(zoid);
	}

	public OrgPolicy getOrgPolicy(long zoid)
	{
		return orgPolicies.get(zoid);
	}

	public Group getGroup(long zgid)
	{
		return groups.get(zgid);
	}

	public List<Group> getUserGroupsForSharing(long zuid)
	{
		return getUserGroups(zuid);
	}

	public List<Group> getUserGroupsForShareListing(long zuid)
	{
		return getUserGroups(zuid);
	}

	// UserAPI

	public User getUser(long zuid)
	{
		return users.get(zuid);
	}

	public User getUser(String emailId)
	{
		Long zuid = emailId == null ? null : logins.get(emailId.toLowerCase());
		return zuid == null ? null : users.get(zuid);
	}

	public boolean isValidZUID(long zuid)
	{
		return users.containsKey(zuid);
	}

	public List<Group> getUserGroups(long zuid)
	{
		List<Group> list = new ArrayList<Group>();
		for(Long zgid : userGroups.getOrDefault(zuid, Collections.<Long>emptyList()))
		{
			if(groups.containsKey(zgid))
			{
				list.add(groups.get(zgid));
			}
		}
		return list;
	}

	public User getISCTicketUser(String iscTicket, long serviceId, String userIP, int sessionFlags, boolean upgrade)
	{
		Long zuid = iscTicket == null ? null : iscTickets.get(iscTicket);
		return zuid == null ? null : users.get(zuid);
	}

	/**
	 * @return the new user's ZUID
	 */
	public String addUser(String name, String emailId, boolean confirmed, String password) throws IAMException
	{
		if(!IAMUtil.isValidEmailId(emailId) || logins.containsKey(emailId.toLowerCase()))
		{
			throw new IAMException("INVALID_EMAIL", "The email id is not valid or already in use");
		}
		return String.valueOf(createUser(name, emailId, password, -1, 0));
	}

	public boolean deleteUser(long zuid)
	{
		User user = users.remove(zuid);
		if(user == null)
		{
			return false;
		}
		logins.values().removeAll(Collections.singleton(zuid));
		tickets.values().removeAll(Collections.singleton(zuid));
		iscTickets.values().removeAll(Collections.singleton(zuid));
		addEvent("USER_DELETED", zuid);
		return true;
	}

	// EventAPI

	public boolean registerListener(Listener listener)
	{
		events.putIfAbsent(listener.getName(), Collections.synchronizedList(new ArrayList<VO>()));
		return true;
	}

	public List<VO> getEvents(String listenerName)
	{
		List<VO> queue = events.get(listenerName);
		if(queue == null)
		{
			return null;
		}
		synchronized(queue)
		{
			List<VO> pending = new ArrayList<VO>(queue);
			queue.clear();
			return pending;
		}
	}

	// HTTP

	private void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
		try
		{
			if(path.matches("/iam/invoker(/.*)?"))
			{
				params.putAll(parse(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8)));
				send(ex, 200, invoke(params.get("invoker_method"), Integer.parseInt(params.getOrDefault("format", "1"))).getBytes(StandardCharsets.UTF_8), "text/plain");
			}
			else if("/iam/internal/upload".equals(path) || "/photo/w".equals(path))
			{
				boolean iam = path.startsWith("/iam");
				String id = iam ? params.get("ID") : params.get("PHOTO_ID");
				if(iam && !CryptoUtil.decrypt("photo", params.get("EID")).endsWith(":" + id))
				{
					send(ex, 200, "ERROR:Invalid id".getBytes(StandardCharsets.UTF_8), "text/plain");
					return;
				}
				photos.put((iam ? params.get("t") : params.get("PHOTO_TYPE")) + ":" + id, filePart(read(ex.getRequestBody())));
				send(ex, 200, ("SUCCESS:" + id).getBytes(StandardCharsets.UTF_8), "text/plain");
			}
			else if("/iam/static/file".equals(path) || path.startsWith("/photo/r/"))
			{
				String[] token = path.startsWith("/photo") ? CryptoUtil.decrypt("photo", path.substring("/photo/r/".length())).split(":") : null;
				byte[] photo = photos.get(token == null ? params.get("t") + ":" + params.get("ID") : token[1] + ":" + token[0]);
				send(ex, photo == null ? 204 : 200, photo, "application/octet-stream");
			}
			else if("/iam/login".equals(path))
			{
				login(ex, params);
			}
			else if("/iam/logout".equals(path))
			{
				String ticket = cookie(ex, "IAMAGENTTICKET");
				if(ticket != null)
				{
					deleteTicket(ticket);
				}
				ex.getResponseHeaders().add("Set-Cookie", "IAMAGENTTICKET=; Path=/; Max-Age=0");
				redirectOrPage(ex, params.get("serviceurl"), "Signed out.");
			}
			else
			{
				send(ex, 404, "Not found".getBytes(StandardCharsets.UTF_8), "text/plain");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, path, e);
			send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	/**
	 * Runs the method of this class that has the requested interface method's name and
	 * parameters; an IAMException becomes "IAMError:code:message".
	 */
	private String invoke(String request, int format) throws Exception
	{
		Method api = IAMPDU.getMethod(request);
		Method impl;
		try
		{
			impl = Main.class.getMethod(api.getName(), api.getParameterTypes());
		}
		catch(NoSuchMethodException e)
		{
			return "IAMError:UNSUPPORTED_METHOD:" + api.getDeclaringClass().getSimpleName() + "." + api.getName() + " is not served";
		}
		try
		{
			return IAMPDU.getResponseData(impl.invoke(this, IAMPDU.getArguments(api, request)), format);
		}
		catch(InvocationTargetException e)
		{
			if(e.getCause() instanceof IAMException)
			{
				IAMException ie = (IAMException)e.getCause();
				return "IAMError:" + ie.getErrorDescription() + ":" + ie.getMessage();
			}
			throw e;
		}
	}

	private void login(HttpExchange ex, Map<String, String> params) throws IOException
	{
		String message = "";
		if("POST".equals(ex.getRequestMethod()))
		{
			params.putAll(parse(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8)));
			try
			{
				String ticket = authenticate(params.get("j_username"), params.get("j_password"), ex.getRemoteAddress().getAddress().getHostAddress());
				ex.getResponseHeaders().add("Set-Cookie", "IAMAGENTTICKET=" + ticket + "; Path=/; HttpOnly");
				String url = params.get("serviceurl");
				redirectOrPage(ex, IAMUtil.isValid(url) ? url + (url.indexOf('?') == -1 ? "?ticket=" : "&ticket=") + ticket : null, "Signed in.");
				return;
			}
			catch(IAMException e)
			{
				message = "<p>" + IAMUtil.htmlEscape(e.getMessage()) + "</p>";
			}
		}
		String serviceUrl = params.get("serviceurl") == null ? "" : IAMUtil.htmlEscape(params.get("serviceurl"));
		String page = "<html><body><h1>Sign in</h1>" + message + "<form method=\"post\" action=\"/iam/login\">"
			+ "<input type=\"hidden\" name=\"serviceurl\" value=\"" + serviceUrl + "\">"
			+ "<p>Email <input name=\"j_username\"></p><p>Password <input type=\"password\" name=\"j_password\"></p>"
			+ "<p><input type=\"submit\" value=\"Sign in\"></p></form></body></html>";
		send(ex, 200, page.getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8");
	}

	private void redirectOrPage(HttpExchange ex, String url, String text) throws IOException
	{
		if(IAMUtil.isValid(url))
		{
			ex.getResponseHeaders().add("Location", url);
			send(ex, 302, null, "text/plain");
		}
		else
		{
			send(ex, 200, ("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8");
		}
	}

	private static String cookie(HttpExchange ex, String name)
	{
		for(String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList()))
		{
			for(String c : header.split(";"))
			{
				if(c.trim().startsWith(name + "="))
				{
					return c.trim().substring(name.length() + 1);
				}
			}
		}
		return null;
	}

	/**
	 * The bytes of the single file part of a multipart/form-data body with boundary __BOUNDARY__.
	 */
	private static byte[] filePart(byte[] body)
	{
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf("\r\n\r\n") + 4;
		int end = text.lastIndexOf("\r\n--__BOUNDARY__--");
		return Arrays.copyOfRange(body, start, end);
	}

	private static Map<String, String> parse(String query) throws IOException
	{
		Map<String, String> params = new HashMap<String, String>();
		for(String pair : query == null || query.isEmpty() ? new String[0] : query.split("&"))
		{
			int idx = pair.indexOf('=');
			params.put(URLDecoder.decode(idx == -1 ? pair : pair.substring(0, idx), "UTF-8"), idx == -1 ? "" : URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
		}
		return params;
	}

	private static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for(int n = in.read(buf); n != -1; n = in.read(buf))
		{
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, byte[] body, String contentType) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body == null || status == 204 ? -1 : body.length);
		if(body != null && status != 204)
		{
			try(OutputStream out = ex.getResponseBody())
			{
				out.write(body);
			}
		}
		ex.close();
	}
}
