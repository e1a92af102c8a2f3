package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** HTML escaping, and the files uploaded to the web root (<server.home>/webapps/adssp). */
public class HtmlUtil
{
	public static String htmlEscape(String text)
	{
		return ClientUtil.htmlEscape(text);
	}

	public static String htmlUnescape(String text)
	{
		return StrUtil.htmlUnescape(text);
	}

	/** Copies the file under the name into the folder (relative to the web root, made when absent); returns the new file's path. */
	public static String storeFile(File file, String name, String folder) throws Exception
	{
		File dir = new File(new File(System.getProperty("server.home"), "webapps/adssp"), folder);
		dir.mkdirs();
		File target = new File(dir, name);
		Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return target.getCanonicalPath();
	}
}
