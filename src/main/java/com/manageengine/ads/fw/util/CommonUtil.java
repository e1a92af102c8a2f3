package com.manageengine.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import org.json.JSONObject;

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

	/** The id of a product this server links to (ADSProductSettings), registered on first use. */
	public static Long getProductId(String productName) throws Exception
	{
		Persistence per = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence();
		DataObject dobj = per.get("ADSProductSettings", new Criteria(Column.getColumn("ADSProductSettings", "PRODUCT_NAME"), productName, QueryConstants.EQUAL, false));
		if (dobj.isEmpty())
		{
			Row row = new Row("ADSProductSettings");
			row.set("PRODUCT_NAME", productName);
			dobj.addRow(row);
			per.add(dobj);
		}
		return (Long) dobj.getFirstValue("ADSProductSettings", "PRODUCT_ID");
	}

	/** PROTOCOL://HOST:PORT followed by CONTEXT of a product's settings. */
	public static StringBuilder constructURL(JSONObject settings)
	{
		return constructURL(settings.getString("PROTOCOL"), settings.getString("HOST"), settings.getInt("PORT"), settings.optString("CONTEXT"), "");
	}

	public static StringBuilder constructURL(String protocol, String host, int port, String context, String path)
	{
		return new StringBuilder(protocol).append("://").append(host).append(':').append(port).append(context == null ? "" : context).append(path);
	}

	/** Sets a parameter of the product in the program's parameter store, which holds this product's only. */
	public static void setProductParamValue(String productId, String name, String value)
	{
		ADSMPersUtil.updateSyMParameter(name, value);
	}
}
