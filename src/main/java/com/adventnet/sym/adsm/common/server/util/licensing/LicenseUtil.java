package com.adventnet.sym.adsm.common.server.util.licensing;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseUtil
{
	private static Logger logger = Logger.getLogger(LicenseUtil.class.getName());

	/**
	 * The product details (product.version, product.build_number, ...) from conf/product.conf under
	 * server.home, else from the one shipped with the program.
	 */
	public static Properties getProductDetails()
	{
		Properties details = new Properties();
		File file = new File(System.getProperty("server.home"), "conf/product.conf");
		try
		{
			InputStream in = file.exists() ? new FileInputStream(file) : LicenseUtil.class.getResourceAsStream("/conf/product.conf");
			details.load(in);
			in.close();
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Product details not read", e);
		}
		return details;
	}
}
