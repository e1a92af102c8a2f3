package com.adventnet.sym.adsm.common.webclient.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the command an administrator set for a policy after a reset, change or unlock, with each
 * %name% of it replaced by the value of that name (%userName%, %password%, ...).
 */
public class CustomScript
{
	private static Logger logger = Logger.getLogger(CustomScript.class.getName());

	public static void runCustomScript(String command, Hashtable values)
	{
		if(command == null || command.trim().isEmpty())
		{
			return;
		}
		List<String> args = new ArrayList<String>();
		for(String arg : command.trim().split("\\s+"))
		{
			for(Object name : values.keySet())
			{
				arg = arg.replace("%" + name + "%", String.valueOf(values.get(name)));
			}
			args.add(arg);
		}
		try
		{
			Process process = new ProcessBuilder(args).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(System.getProperty("server.home", "."), "logs/customscript.txt"))).start();
			if(!process.waitFor(60, TimeUnit.SECONDS))
			{
				process.destroy();
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "The custom script did not run: " + e.getMessage());
		}
	}
}
