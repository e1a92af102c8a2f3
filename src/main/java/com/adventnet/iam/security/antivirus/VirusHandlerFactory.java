package com.adventnet.iam.security.antivirus;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Hands out connections to a clamd daemon (ClamAV) and keeps the ones released for later scans.
 */
public class VirusHandlerFactory
{
	private final String host;
	private final int port;
	private final boolean persistConnection;
	private final int keepAliveTime;
	private final int readTimeout;
	private final Deque<VirusHandler> idle = new ArrayDeque<VirusHandler>();

	/**
	 * @param keepAliveTime how long (ms) a kept connection stays usable
	 * @param readTimeout how long (ms) a scan waits for each answer of the daemon
	 */
	public VirusHandlerFactory(String host, int port, boolean persistConnection, int keepAliveTime, int readTimeout)
	{
		this.host = host;
		this.port = port;
		this.persistConnection = persistConnection;
		this.keepAliveTime = keepAliveTime;
		this.readTimeout = readTimeout;
	}

	/**
	 * @return a kept connection, else a new one
	 */
	public VirusHandler getHandler() throws IOException
	{
		synchronized(idle)
		{
			if(!idle.isEmpty())
			{
				return idle.pop();
			}
		}
		return new ClamAV(this, host, port, persistConnection, keepAliveTime, readTimeout);
	}

	void addHandler(VirusHandler handler)
	{
		synchronized(idle)
		{
			idle.push(handler);
		}
	}
}
