/*
 * Stand-in for the two-factor push provider's web host, whose frame the browser opens for a
 * verification by push (DuoWebAuthenticator checks what it answers). On loopback it takes
 * GET /frame/web/v1/auth?tx=TX|<base64 of user|integration key|expiry>|<HMAC-SHA1 hex by the secret key>,
 * the request the application signed with the secret key of one of its integrations, pushes to the
 * user's phone and, when the phone approves, answers 200 with
 * AUTH|<base64 of user|integration key|expiry in five minutes>|<HMAC-SHA1 hex by the secret key>.
 * An unknown integration, a bad signature, an expired request, a user without a phone or a refused
 * push get 403. Its integrations ("integration <key> <secret key>") and the users' phones
 * ("phone <user> approve|deny", what the phone answers a push) are in accounts.txt beside this class.
 * Run: java host.push.PushWebHost [port]  (push.port or 9443; the launcher starts it when its hosts name it)
 */
package host.push;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PushWebHost
{
	private static final Map<String, String> secrets = new HashMap<String, String>();
	private static final Map<String, String> phones = new HashMap<String, String>();
	private static HttpServer server;

	public static void main(String[] args) throws Exception
	{
		try(BufferedReader in = new BufferedReader(new InputStreamReader(PushWebHost.class.getResourceAsStream("accounts.txt"), StandardCharsets.UTF_8)))
		{
			for(String line = in.readLine(); line != null; line = in.readLine())
			{
				String[] fields = line.trim().split("\\s+");
				if(fields.length == 3 && !line.startsWith("#"))
				{
					("integration".equals(fields[0]) ? secrets : phones).put(fields[1], fields[2]);
				}
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("push.port", 9443)), 0);
		server.createContext("/frame/web/v1/auth", exchange ->
		{
			String query = exchange.getRequestURI().getRawQuery();
			String answer = null;
			try
			{
				answer = query != null && query.startsWith("tx=") ? authenticate(URLDecoder.decode(query.substring(3), "UTF-8")) : null;
			}
			catch(Exception e)
			{
				answer = null;
			}
			byte[] body = (answer == null ? "denied" : answer).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(answer == null ? 403 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	/** The signed answer to the signed request when the user's phone approves the push; else null. */
	private static String authenticate(String request) throws Exception
	{
		String[] parts = request.split("\\|");
		if(parts.length != 3 || !"TX".equals(parts[0]))
		{
			return null;
		}
		String[] payload = new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8).split("\\|");
		String secret = payload.length == 3 ? secrets.get(payload[1]) : null;
		long now = System.currentTimeMillis() / 1000;
		if(secret == null || !sign(secret, "TX|" + parts[1]).equals(parts[2]) || Long.parseLong(payload[2]) < now || !"approve".equals(phones.get(payload[0])))
		{
			return null;
		}
		String auth = "AUTH|" + Base64.getEncoder().encodeToString((payload[0] + "|" + payload[1] + "|" + (now + 300)).getBytes(StandardCharsets.UTF_8));
		return auth + "|" + sign(secret, auth);
	}

	private static String sign(String key, String text) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return String.format("%040x", new BigInteger(1, mac.doFinal(text.getBytes(StandardCharsets.UTF_8))));
	}

	public static void shutdown()
	{
		if(server != null)
		{
			server.stop(0);
			server = null;
		}
	}
}
