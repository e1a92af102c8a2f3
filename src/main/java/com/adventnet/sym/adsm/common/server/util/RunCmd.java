package com.adventnet.sym.adsm.common.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs one command line in its own thread and collects what the command writes to stdout and
 * stderr; finished turns true when the command has ended (or could not start: stderr then holds
 * the reason). The line is split as the Windows shell splits it: at blanks outside double quotes,
 * with \" a literal quote.
 */
public class RunCmd extends Thread
{
	private static Logger logger = Logger.getLogger(RunCmd.class.getName());

	public volatile boolean finished = false;
	public StringBuffer stdout = new StringBuffer();
	public StringBuffer stderr = new StringBuffer();
	private final String commandLine;

	public RunCmd(String commandLine)
	{
		this.commandLine = commandLine;
	}

	public void run()
	{
		try
		{
			Process process = Runtime.getRuntime().exec(split(commandLine).toArray(new String[0]));
			Thread err = drain(process.getErrorStream(), stderr);
			drain(process.getInputStream(), stdout).join();
			err.join();
			process.waitFor();
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Cannot run the command", e);
			stderr.append(e.getMessage());
		}
		finally
		{
			finished = true;
		}
	}

	private static Thread drain(final InputStream in, final StringBuffer to)
	{
		Thread t = new Thread()
		{
			public void run()
			{
				try (Reader r = new InputStreamReader(in))
				{
					char[] buf = new char[1024];
					for (int n = r.read(buf); n >= 0; n = r.read(buf))
					{
						to.append(buf, 0, n);
					}
				}
				catch (IOException e)
				{
					to.append(e.getMessage());
				}
			}
		};
		t.start();
		return t;
	}

	static List<String> split(String line)
	{
		List<String> args = new ArrayList<String>();
		StringBuilder arg = null;
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == '"')
			{
				arg = arg == null ? new StringBuilder() : arg;
				arg.append('"');
				i++;
			}
			else if (c == '"')
			{
				arg = arg == null ? new StringBuilder() : arg;
				quoted = !quoted;
			}
			else if (c == ' ' && !quoted)
			{
				if (arg != null)
				{
					args.add(arg.toString());
					arg = null;
				}
			}
			else
			{
				arg = arg == null ? new StringBuilder() : arg;
				arg.append(c);
			}
		}
		if (arg != null)
		{
			args.add(arg.toString());
		}
		return args;
	}
}
