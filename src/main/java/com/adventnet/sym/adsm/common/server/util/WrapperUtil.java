package com.adventnet.sym.adsm.common.server.util;

import java.io.File;

public class WrapperUtil
{
	/** Registers the program as a Windows service: the service wrapper of server.home/bin installs it from conf/wrapper.conf. */
	public static void installAsService() throws Exception
	{
		String home = System.getProperty("server.home");
		CommonUtil.executeCommand(new String[]{home + File.separator + "bin" + File.separator + "wrapper", "-i", home + File.separator + "conf" + File.separator + "wrapper.conf"});
	}
}
