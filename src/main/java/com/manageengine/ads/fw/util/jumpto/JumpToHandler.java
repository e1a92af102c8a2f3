package com.manageengine.ads.fw.util.jumpto;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The other web products this server links to (ADSProductSettings, one row per product, its id
 * from CommonUtil.getProductId): where each is reached, so that pages can jump to it. The settings
 * of a linked product read as {PRODUCT_ID, PRODUCT_NAME, PROTOCOL, HOST, PORT, CONTEXT,
 * INTEGRATED_PRODUCT_NAME, IS_INTEGRATED}, keyed by the product id.
 */
public class JumpToHandler
{
	private static Logger logger = Logger.getLogger(JumpToHandler.class.getName());
	private static final String TABLE = "ADSProductSettings";
	private static final String[] COLUMNS = {"PROTOCOL", "HOST", "PORT", "CONTEXT", "INTEGRATED_PRODUCT_NAME"};

	/** The settings of the product when it is linked; empty otherwise. */
	public static JSONObject getProductSettings(String productName) throws Exception
	{
		return settings(new Criteria(new Column(TABLE, "PRODUCT_NAME"), productName, QueryConstants.EQUAL, false));
	}

	/** The settings of every linked product. */
	public static JSONObject getProductSettingsWOP() throws Exception
	{
		return settings(null);
	}

	private static JSONObject settings(Criteria criteria) throws Exception
	{
		Criteria linked = new Criteria(new Column(TABLE, "HOST"), null, QueryConstants.NOT_EQUAL);
		JSONObject products = new JSONObject();
		for (Iterator it = persistence().get(TABLE, criteria == null ? linked : criteria.and(linked)).getRows(TABLE); it.hasNext();)
		{
			Row row = (Row) it.next();
			JSONObject settings = new JSONObject();
			settings.put("PRODUCT_ID", row.get("PRODUCT_ID"));
			settings.put("PRODUCT_NAME", row.get("PRODUCT_NAME"));
			for (String column : COLUMNS)
			{
				settings.put(column, row.get(column) == null ? "" : row.get(column));
			}
			settings.put("IS_INTEGRATED", true);
			products.put(String.valueOf(row.get("PRODUCT_ID")), settings);
		}
		return products;
	}

	/** Unlinks the product. */
	public static void removeSettings(String productName) throws Exception
	{
		DataObject dobj = persistence().get(TABLE, new Criteria(new Column(TABLE, "PRODUCT_NAME"), productName, QueryConstants.EQUAL, false));
		for (Iterator it = dobj.getRows(TABLE); it.hasNext();)
		{
			Row row = (Row) it.next();
			for (String column : COLUMNS)
			{
				row.set(column, null);
			}
			dobj.updateRow(row);
		}
		persistence().update(dobj);
	}

	/** Links the product of the settings' PRODUCT_ID. */
	public static void addSettings(JSONObject settings) throws Exception
	{
		updateSettings(settings);
	}

	public static void updateSettings(JSONObject settings) throws Exception
	{
		DataObject dobj = persistence().get(TABLE, new Criteria(new Column(TABLE, "PRODUCT_ID"), settings.getLong("PRODUCT_ID"), QueryConstants.EQUAL));
		Row row = dobj.getFirstRow(TABLE);
		for (String column : COLUMNS)
		{
			row.set(column, settings.opt(column));
		}
		dobj.updateRow(row);
		persistence().update(dobj);
	}

	/** Whether the product answers at its address. */
	public static boolean testConnection(JSONObject settings, boolean logFailure)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(CommonUtil.constructURL(settings).toString()).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.getResponseCode();
			connection.disconnect();
			return true;
		}
		catch (Exception e)
		{
			logger.log(logFailure ? Level.WARNING : Level.FINE, "No answer from " + settings, e);
			return false;
		}
	}

	private static Persistence persistence() throws Exception
	{
		return com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence();
	}
}
