/*
 * Stand-in for the RSA SecurID authentication agent API (closed vendor code): the agent's
 * configuration file sdconf.rec (in server.home/bin, where the settings page looks for it) holds
 * the passcodes it accepts, one "user:passcode" a line, in place of the Authentication Manager it
 * would ask.
 */
package com.rsa.authagent.authapi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class AuthSessionFactory
{
	private final Map<String, String> passcodes = new HashMap<String, String>();

	/** The agent of the configuration file; refused when there is none. */
	public static AuthSessionFactory getInstance() throws Exception
	{
		File conf = new File(System.getProperty("server.home", "."), "bin/sdconf.rec");
		if(!conf.isFile())
		{
			throw new Exception("sdconf.rec not found");
		}
		AuthSessionFactory factory = new AuthSessionFactory();
		for(String line : Files.readAllLines(conf.toPath(), StandardCharsets.UTF_8))
		{
			int colon = line.indexOf(':');
			if(colon > 0)
			{
				factory.passcodes.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		return factory;
	}

	public AuthSession createUserSession()
	{
		return new AuthSession(passcodes);
	}

	public void shutdown()
	{
	}
}
