package com.adventnet.iam.logging;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends the access log to a log collector over TCP, one frame an entry: its length as a 4-byte
 * big-endian int, then its bytes (a protobuf entry as is, an Object[] entry as its UTF-8 text line,
 * see LogWriter.toLine). The connection is opened at the first entry and again after a failure.
 */
public class SocketWriter extends LogWriter
{
	private final String host;
	private final int port;
	private Socket socket;
	private DataOutputStream out;

	public SocketWriter(String host, String port, String account, String serviceName, String fileName, String header)
	{
		this.host = host;
		this.port = Integer.parseInt(port);
		start();
	}

	@Override
	protected void write(Object entry) throws IOException
	{
		byte[] data = entry instanceof byte[] ? (byte[])entry : toLine((Object[])entry).getBytes(StandardCharsets.UTF_8);
		try
		{
			if(out == null)
			{
				socket = new Socket(host, port);
				out = new DataOutputStream(socket.getOutputStream());
			}
			out.writeInt(data.length);
			out.write(data);
			out.flush();
		}
		catch(IOException e)
		{
			end();
			throw e;
		}
	}

	@Override
	protected void end()
	{
		closeQuietly(socket);
		socket = null;
		out = null;
	}
}
