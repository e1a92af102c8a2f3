package com.manageengine.ads.fw.iamapps.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * How users' accounts in a target are linked: whether they are linked automatically
 * (AUTO_LINK_USER) and the AD attributes, in order, whose values make the account name.
 */
public class IAMAccountHandler {

	/** "true" when the target links users automatically, else "false". */
	public static String isAutoLinked(Long appConfigId) {
		return String.valueOf("true".equalsIgnoreCase(getParamForProvider("AUTO_LINK_USER", appConfigId)));
	}

	public static void setAutoLink(String autoLink, Long appConfigId) throws Exception {
		setParam(appConfigId, "AUTO_LINK_USER", autoLink);
	}

	/** The target's parameter of that name, "" when it has none. */
	public static String getParamForProvider(String name, Long appConfigId) {
		try {
			DataObject dobj = CommonUtil.getPersistence().get("ADSIAMAppConfigParams", param(appConfigId, name));
			return dobj.isEmpty() ? "" : String.valueOf(dobj.getFirstValue("ADSIAMAppConfigParams", "PARAM_VALUE"));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** Stores the parameter of the target in place of its earlier value. */
	static void setParam(Long appConfigId, String name, String value) throws Exception {
		Persistence pers = CommonUtil.getPersistence();
		pers.delete(param(appConfigId, name));
		Row r = new Row("ADSIAMAppConfigParams");
		r.set("APP_CONFIG_ID", appConfigId);
		r.set("PARAM_NAME", name);
		r.set("PARAM_VALUE", value);
		DataObject dobj = pers.constructDataObject();
		dobj.addRow(r);
		pers.add(dobj);
	}

	private static Criteria param(Long appConfigId, String name) {
		return new Criteria(Column.getColumn("ADSIAMAppConfigParams", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ADSIAMAppConfigParams", "PARAM_NAME"), name, QueryConstants.EQUAL));
	}

	/**
	 * {ATTRIBUTES: {"1": name, "2": ...} in mapping order, ATTRIBUTES_INFO: {name: whether it is a
	 * custom text rather than an AD attribute}}; both empty when they cannot be read.
	 */
	public static JSONObject getMappedAttributes(Long appConfigId) {
		JSONObject attributes = new JSONObject();
		JSONObject info = new JSONObject();
		try {
			DataObject dobj = CommonUtil.getPersistence().get(Arrays.asList("ADSIAMAccountMapping", "ADSIAMAttributes"),
					new Criteria(Column.getColumn("ADSIAMAccountMapping", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
			for (Iterator rows = dobj.getRows("ADSIAMAccountMapping"); rows.hasNext();) {
				Row m = (Row) rows.next();
				Row a = dobj.getRow("ADSIAMAttributes", new Criteria(Column.getColumn("ADSIAMAttributes", "ATTRIBUTE_ID"), m.get("ATTRIBUTE_ID"), QueryConstants.EQUAL));
				attributes.put(String.valueOf(m.get("MAPPING_ORDER")), a.get("ATTRIBUTE_NAME"));
				info.put((String) a.get("ATTRIBUTE_NAME"), a.get("IS_CUSTOM"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONObject().put("ATTRIBUTES", attributes).put("ATTRIBUTES_INFO", info);
	}

	public static void flushMapDetails(Long appConfigId) throws Exception {
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSIAMAccountMapping", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
	}

	/** Maps the attribute to that place (1 first) of the target's account names. */
	public static void mapAccDetails(Long appConfigId, String attributeId, long order) throws Exception {
		Persistence pers = CommonUtil.getPersistence();
		pers.delete(new Criteria(Column.getColumn("ADSIAMAccountMapping", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ADSIAMAccountMapping", "MAPPING_ORDER"), order, QueryConstants.EQUAL)));
		Row r = new Row("ADSIAMAccountMapping");
		r.set("APP_CONFIG_ID", appConfigId);
		r.set("MAPPING_ORDER", order);
		r.set("ATTRIBUTE_ID", Long.valueOf(attributeId));
		DataObject dobj = pers.constructDataObject();
		dobj.addRow(r);
		pers.add(dobj);
	}
}
