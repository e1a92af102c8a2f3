package com.manageengine.ads.fw.util;

import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;

public class CommonUtil
{
	/** The program's name, product.name of conf/product.conf. */
	public static String getProductName()
	{
		return LicenseUtil.getProductDetails().getProperty("product.name");
	}
}
