package com.manageengine.ads.fw.util;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The record of the builds whose logs were uploaded: conf/uploadedlogs.txt under server.home, one
 * build number a line. Nothing is contacted here.
 */
public class BonitasUpload
{
	private static Logger logger = Logger.getLogger(BonitasUpload.class.getName());

	public static boolean isLogsUploaded(long buildNo)
	{
		File file = new File(System.getProperty("server.home"), "conf" + File.separator + "uploadedlogs.txt");
		try
		{
			return file.exists() && Files.readAllLines(file.toPath()).contains(String.valueOf(buildNo));
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Log upload record not read", e);
			return false;
		}
	}
}
