package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.Hashtable;
import java.util.Iterator;

/** The personal settings of each login, one ADSMUserPersonal row per setting name. */
public class UserUtil
{
	/** Stores each setting of the table in place of the login's earlier value. */
	public static void setUserPersonal(Long loginId, Hashtable props) throws Exception
	{
		Persistence pers = CommonUtil.getPersistence();
		DataObject dobj = pers.constructDataObject();
		for (Object name : props.keySet())
		{
			Row row = new Row("ADSMUserPersonal");
			row.set("LOGIN_ID", loginId);
			row.set("PARAM_NAME", name);
			pers.delete(row);
			row.set("PARAM_VALUE", props.get(name));
			dobj.addRow(row);
		}
		pers.add(dobj);
	}

	/** The login's values of the named settings; a setting never stored is absent. */
	public static Hashtable getUserPersonal(Long loginId, String[] names) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ADSMUserPersonal", "LOGIN_ID"), loginId, QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("ADSMUserPersonal", "PARAM_NAME"), names, QueryConstants.IN, true));
		Iterator rows = CommonUtil.getPersistence().get("ADSMUserPersonal", criteria).getRows("ADSMUserPersonal");
		Hashtable values = new Hashtable();
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			values.put(row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
		}
		return values;
	}
}
