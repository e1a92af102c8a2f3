package com.manageengine.ads.fw.util;

import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;

public class CommonUtil
{
	/** The suite application the program is part of (product.parent_app of conf/product.conf); null when it stands alone. */
	public static String getParentAppName()
	{
		return LicenseUtil.getProductDetails().getProperty("product.parent_app");
	}

	/** The program's name, product.name of conf/product.conf. */
	public static String getProductName()
	{
		return LicenseUtil.getProductDetails().getProperty("product.name");
	}
}
