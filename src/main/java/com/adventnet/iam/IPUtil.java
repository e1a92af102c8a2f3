package com.adventnet.iam;

import java.net.InetAddress;

/**
 * IPv4 address checks.
 */
public class IPUtil
{
	/**
	 * True for loopback, site-local (10/8, 172.16/12, 192.168/16) and link-local addresses. Text
	 * that is not an IPv4 or IPv6 literal gives false; no name is ever resolved.
	 */
	public static boolean isPrivateIP(String ip)
	{
		if(toLong(ip) == -1 && (ip == null || ip.indexOf(':') == -1))
		{
			return false;
		}
		try
		{
			InetAddress addr = InetAddress.getByName(ip);
			return addr.isLoopbackAddress() || addr.isSiteLocalAddress() || addr.isLinkLocalAddress();
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * True when ip lies between start and end, both included.
	 */
	public static boolean IS_IP_IN_RANGE(String ip, String start, String end)
	{
		long value = toLong(ip);
		return value != -1 && toLong(start) <= value && value <= toLong(end);
	}

	/**
	 * The address as a number, or -1 when the text is not a dotted IPv4 address.
	 */
	static long toLong(String ip)
	{
		String[] parts = ip == null ? new String[0] : ip.trim().split("\\.");
		if(parts.length != 4)
		{
			return -1;
		}
		long value = 0;
		for(String part : parts)
		{
			try
			{
				int octet = Integer.parseInt(part);
				if(octet < 0 || octet > 255)
				{
					return -1;
				}
				value = value * 256 + octet;
			}
			catch(NumberFormatException e)
			{
				return -1;
			}
		}
		return value;
	}
}
