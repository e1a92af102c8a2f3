package com.adventnet.sym.adsm.common.server.metracker;

import com.me.tools.zcutil.METrack;

import java.io.File;

/** Sends the usage data at once (after the administrator registered), as ADSMService starts it. */
public class METrackScheduler
{
	public void uploadData()
	{
		String serverHome = new File(System.getProperty("server.home")).getAbsoluteFile().getParentFile().getParent();
		new METrack(serverHome + File.separator + "conf", serverHome, "mickeylite", null).run();
	}
}
