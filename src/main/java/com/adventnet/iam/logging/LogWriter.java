package com.adventnet.iam.logging;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Where an access log goes. The request threads queue the entries (an Object[] of the header's
 * columns, or the bytes of an AccessLogsProtos.AccessLog); a thread of the writer's own writes
 * them in order. An entry that fails to write is logged and dropped.
 */
public abstract class LogWriter implements Runnable
{
	private static final Logger LOGGER = Logger.getLogger(LogWriter.class.getName());
	private static final Object END = new Object();

	private final BlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
	private Thread thread;

	/**
	 * Starts the writing thread; the subclass's constructor calls it last.
	 */
	protected void start()
	{
		thread = new Thread(this, getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
	}

	public void enQue(Object entry)
	{
		queue.add(entry);
	}

	/**
	 * Writes what is queued, then ends the writer.
	 */
	public void close()
	{
		queue.add(END);
		try
		{
			thread.join(10000);
		}
		catch(InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void run()
	{
		try
		{
			for(Object entry = queue.take(); entry != END; entry = queue.take())
			{
				try
				{
					write(entry);
				}
				catch(Exception e)
				{
					LOGGER.log(Level.WARNING, "Access log entry not written", e);
				}
			}
		}
		catch(InterruptedException e)
		{
			LOGGER.log(Level.WARNING, "Access log writer interrupted", e);
		}
		finally
		{
			end();
		}
	}

	/**
	 * Writes one entry, on the writer's thread.
	 */
	protected abstract void write(Object entry) throws Exception;

	/**
	 * Releases what the writer holds, on its thread.
	 */
	protected abstract void end();

	protected static void closeQuietly(AutoCloseable resource)
	{
		try
		{
			if(resource != null)
			{
				resource.close();
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.FINE, "Closing the access log's destination", e);
		}
	}

	/**
	 * @return the values of an Object[] entry separated by spaces: null as "-", a value with
	 * spaces or quotes in quotes (inner quotes and backslashes escaped by a backslash)
	 */
	static String toLine(Object[] entry)
	{
		StringBuilder line = new StringBuilder();
		for(Object value : entry)
		{
			String text = value == null ? "-" : value.toString();
			if(text.isEmpty() || text.matches(".*[\\s\"].*"))
			{
				text = '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
			}
			line.append(line.length() == 0 ? "" : " ").append(text);
		}
		return line.toString();
	}
}
