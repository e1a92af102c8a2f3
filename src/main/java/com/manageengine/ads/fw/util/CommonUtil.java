package com.manageengine.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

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

	/** The program's id among the products of a suite: its name. */
	public static String getProductId()
	{
		return getProductName();
	}

	/** A parameter of the program, from its parameter store; null when it is not set. */
	public static String getProductParamValue(String name)
	{
		return ADSMPersUtil.getSyMParameter(name);
	}

	/** Removes a parameter of the product from the program's parameter store, which holds this product's only. */
	public static void removeProductParam(String productId, String name) throws Exception
	{
		com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().delete(
			new Criteria(Column.getColumn("SyMParameter", "PARAM_NAME"), name, QueryConstants.EQUAL));
	}
}
