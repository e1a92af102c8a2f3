package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.UserUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The formats a user's name may be shown in (ADSMNamingFormat): FORMAT_ID, FORMAT_VALUE (AD
 * attribute names between '%'), IS_DEFAULT for the one used until a user chooses another.
 */
public class NamingFormatHandler
{
	private static Logger logger = Logger.getLogger(NamingFormatHandler.class.getName());

	/** Every format by FORMAT_ID: {FORMAT_ID, FORMAT_VALUE, IS_DEFAULT}. */
	public static JSONArray getNamingFormats() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(new Table("ADSMNamingFormat"));
		query.addSortColumn(new SortColumn(Column.getColumn("ADSMNamingFormat", "FORMAT_ID"), true));
		JSONArray formats = new JSONArray();
		Iterator rows = CommonUtil.getPersistence().get(query).getRows("ADSMNamingFormat");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			formats.put(new JSONObject().put("FORMAT_ID", row.get("FORMAT_ID")).put("FORMAT_VALUE", row.get("FORMAT_VALUE")).put("IS_DEFAULT", row.get("IS_DEFAULT")));
		}
		return formats;
	}

	/**
	 * The formats as the login sees them: each also holds SELECTED, true for the login's chosen
	 * format (NAMING_FORMAT_ID of its personal settings), else for the default one.
	 */
	public static Object getNamingFormats(Long loginId, String domainName, String loginName) throws Exception
	{
		Object chosen = UserUtil.getUserPersonal(loginId, new String[]{"NAMING_FORMAT_ID"}).get("NAMING_FORMAT_ID");
		String selected = String.valueOf(chosen != null ? chosen : getDefaultNamingFormat("FORMAT_ID"));
		JSONArray formats = getNamingFormats();
		for (int i = 0; i < formats.length(); i++)
		{
			JSONObject format = formats.getJSONObject(i);
			format.put("SELECTED", format.get("FORMAT_ID").toString().equals(selected));
		}
		return formats;
	}

	/** The column's value in the default format's row; null when it cannot be read. */
	public static Object getDefaultNamingFormat(String column)
	{
		try
		{
			Criteria isDefault = new Criteria(Column.getColumn("ADSMNamingFormat", "IS_DEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);
			return CommonUtil.getPersistence().get("ADSMNamingFormat", isDefault).getFirstValue("ADSMNamingFormat", column);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Cannot read the default naming format", e);
			return null;
		}
	}
}
