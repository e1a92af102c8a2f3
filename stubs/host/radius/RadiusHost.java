/*
 * Stand-in for a RADIUS server: TinyRADIUS's server on 127.0.0.1 answering Access-Requests (PAP)
 * from its own users (users.txt beside this class, "user:password" a line) with the shared secret
 * radius.secret (default "testing123"). Run: java host.radius.RadiusHost [port]  (default 1812;
 * the launcher starts it when its hosts name it, on radius.port or 1812).
 */
package host.radius;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.tinyradius.util.RadiusServer;

public class RadiusHost extends RadiusServer
{
	private final Map<String, String> users = new HashMap<String, String>();

	private static RadiusHost running;

	public RadiusHost(int port) throws Exception
	{
		try(BufferedReader in = new BufferedReader(new InputStreamReader(RadiusHost.class.getResourceAsStream("users.txt"), StandardCharsets.UTF_8)))
		{
			for(String line = in.readLine(); line != null; line = in.readLine())
			{
				int colon = line.indexOf(':');
				if(colon > 0)
				{
					users.put(line.substring(0, colon), line.substring(colon + 1));
				}
			}
		}
		setListenAddress(InetAddress.getLoopbackAddress());
		setAuthPort(port);
		start(true, false);
	}

	public String getSharedSecret(InetSocketAddress client)
	{
		return System.getProperty("radius.secret", "testing123");
	}

	public String getUserPassword(String userName)
	{
		return users.get(userName);
	}

	public static void main(String[] args) throws Exception
	{
		running = new RadiusHost(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("radius.port", 1812));
	}

	public static void shutdown()
	{
		if(running != null)
		{
			running.stop();
			running = null;
		}
	}
}
