package com.adventnet.iam.logging;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The values of the access log that belong to the request on this thread (its id, start time,
 * the signed-in user's ZUID and a digest of the ticket), and the log-level and thread-dump
 * helpers of the access-log valve.
 */
public class LogUtil
{
	private static final AtomicLong REQUEST_COUNT = new AtomicLong();
	private static final ThreadLocal<String> REQUEST_ID = new ThreadLocal<String>();
	private static final ThreadLocal<Long> START_TIME = new ThreadLocal<Long>();
	private static final ThreadLocal<Long> ZUID = new ThreadLocal<Long>();
	private static final ThreadLocal<String> TICKET_DIGEST = new ThreadLocal<String>();
	private static String localHostIP;

	/**
	 * Sets the level of the java.util.logging logger of the name ("" or null: the root logger).
	 */
	public static void changeLogLevel(String loggerName, String level)
	{
		Logger.getLogger(loggerName == null ? "" : loggerName).setLevel(Level.parse(level));
	}

	/**
	 * @return the stack of every thread of the JVM, as text
	 */
	public static String threadDump()
	{
		StringBuilder dump = new StringBuilder();
		for(ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true))
		{
			dump.append('"').append(info.getThreadName()).append("\" id=").append(info.getThreadId()).append(' ').append(info.getThreadState()).append('\n');
			for(StackTraceElement frame : info.getStackTrace())
			{
				dump.append("\tat ").append(frame).append('\n');
			}
			dump.append('\n');
		}
		return dump.toString();
	}

	public static void clearLogVariables()
	{
		REQUEST_ID.remove();
		START_TIME.remove();
		ZUID.remove();
		TICKET_DIGEST.remove();
	}

	/**
	 * @return a new id for the request on this thread (the time and a count, in hexadecimal)
	 */
	public static String resetRequestID()
	{
		String id = Long.toHexString(System.currentTimeMillis()) + "-" + Long.toHexString(REQUEST_COUNT.incrementAndGet());
		REQUEST_ID.set(id);
		return id;
	}

	public static void setStartTime(long time)
	{
		START_TIME.set(time);
	}

	public static synchronized String getLocalHostIP()
	{
		if(localHostIP == null)
		{
			try
			{
				localHostIP = InetAddress.getLocalHost().getHostAddress();
			}
			catch(UnknownHostException e)
			{
				localHostIP = InetAddress.getLoopbackAddress().getHostAddress();
			}
		}
		return localHostIP;
	}

	public static Long getCurrentZUID()
	{
		return ZUID.get();
	}

	public static String getCurrentTicketDigest()
	{
		return TICKET_DIGEST.get();
	}

	/**
	 * Sets the signed-in user of the request on this thread (its ZUID and the digest of its ticket).
	 */
	public static void setCurrentUser(Long zuid, String ticketDigest)
	{
		ZUID.set(zuid);
		TICKET_DIGEST.set(ticketDigest);
	}
}
