/*
 * Stand-in for the clamd virus-scanning daemon, speaking the exchange the IAM agent's ClamAV client
 * uses, which today's clamd no longer offers: on a connection, "SESSION" keeps it open for several
 * commands until "END"; "STREAM" answers "PORT <n>", takes the data on a new connection to that
 * port (on loopback) until the client closes it, and answers "stream: OK" or
 * "stream: <name> FOUND". The data is scanned for the signatures of host/clamd/signatures.txt (on
 * the class path; at least the EICAR test file).
 * Run: java host.clamd.Clamd [port]; the port is otherwise the system property clamd.port (3310;
 * 0 takes any free port, which is then put in clamd.port).
 */
package host.clamd;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Clamd
{
	private static final Logger LOGGER = Logger.getLogger(Clamd.class.getName());

	private final Map<String, byte[]> signatures = new LinkedHashMap<String, byte[]>();
	private final ServerSocket server;

	public Clamd(int port) throws IOException
	{
		try(BufferedReader in = new BufferedReader(new InputStreamReader(Clamd.class.getResourceAsStream("/host/clamd/signatures.txt"), StandardCharsets.UTF_8)))
		{
			for(String line = in.readLine(); line != null; line = in.readLine())
			{
				int colon = line.indexOf(':');
				if(!line.startsWith("#") && colon > 0)
				{
					byte[] bytes = new byte[(line.length() - colon - 1) / 2];
					for(int i = 0; i < bytes.length; i++)
					{
						bytes[i] = (byte)Integer.parseInt(line.substring(colon + 1 + 2 * i, colon + 3 + 2 * i), 16);
					}
					signatures.put(line.substring(0, colon), bytes);
				}
			}
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while(!server.isClosed())
			{
				Socket client = server.accept();
				daemon(() -> serve(client));
			}
		});
	}

	public static void main(String[] args) throws Exception
	{
		Clamd clamd = new Clamd(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("clamd.port", 3310));
		System.setProperty("clamd.port", String.valueOf(clamd.getPort()));
		LOGGER.log(Level.INFO, "clamd stand-in on port {0}", clamd.getPort());
		if(args.length > 0)
		{
			Thread.currentThread().join();
		}
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	private interface IORunnable
	{
		void run() throws Exception;
	}

	private static void daemon(IORunnable task)
	{
		Thread thread = new Thread(() -> {
			try
			{
				task.run();
			}
			catch(Exception e)
			{
				LOGGER.log(Level.FINE, "clamd stand-in", e);
			}
		}, "clamd");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(Socket client) throws IOException
	{
		try(Socket c = client; BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII));
			PrintWriter out = new PrintWriter(c.getOutputStream(), true))
		{
			boolean session = false;
			for(String command = in.readLine(); command != null && !"END".equals(command); command = session ? in.readLine() : null)
			{
				if("SESSION".equals(command))
				{
					session = true;
				}
				else if("STREAM".equals(command))
				{
					out.print(scanStream(out) + "\n");
					out.flush();
				}
				else
				{
					out.print("UNKNOWN COMMAND\n");
					out.flush();
				}
			}
		}
	}

	/**
	 * Offers a data port, reads what comes on it until the client closes it, and scans it.
	 */
	private String scanStream(PrintWriter out) throws IOException
	{
		try(ServerSocket data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			data.setSoTimeout(60000);
			out.print("PORT " + data.getLocalPort() + "\n");
			out.flush();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try(Socket s = data.accept(); InputStream in = s.getInputStream())
			{
				byte[] buf = new byte[8192];
				for(int n = in.read(buf); n != -1; n = in.read(buf))
				{
					bytes.write(buf, 0, n);
				}
			}
			String virus = scan(bytes.toByteArray());
			return virus == null ? "stream: OK" : "stream: " + virus + " FOUND";
		}
	}

	/**
	 * @return the name of the first signature found in the data, else null
	 */
	String scan(byte[] data)
	{
		for(Map.Entry<String, byte[]> signature : signatures.entrySet())
		{
			byte[] sig = signature.getValue();
			for(int i = 0; i + sig.length <= data.length; i++)
			{
				int j = 0;
				while(j < sig.length && data[i + j] == sig[j])
				{
					j++;
				}
				if(j == sig.length)
				{
					return signature.getKey();
				}
			}
		}
		return null;
	}
}
