package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.persistence.PersistenceInitializer;

import java.net.InetAddress;
import java.util.Hashtable;

/**
 * Host names resolved once: first by conf/hosts (name=address lines, as a hosts file names the
 * computers of a domain), else by the system's resolver. A name that does not resolve is "-".
 */
public class DNSIPCache
{
	private static DNSIPCache cache = new DNSIPCache();
	private final Hashtable<String, String> addresses = new Hashtable<String, String>();

	public static DNSIPCache getInstance()
	{
		return cache;
	}

	public String getIP(String hostName)
	{
		String key = hostName.toLowerCase();
		String ip = addresses.get(key);
		if(ip == null)
		{
			try
			{
				ip = PersistenceInitializer.loadConf("hosts").getProperty(key);
			}
			catch(Exception noHostsFile)
			{
				ip = null;
			}
			try
			{
				ip = ip == null ? InetAddress.getByName(hostName).getHostAddress() : ip;
			}
			catch(Exception unknown)
			{
				return "-";
			}
			addresses.put(key, ip);
		}
		return ip;
	}
}
