package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONObject;

public class DomainHandler
{
	/** The configuration row of the domain (DOMAIN_NAME in any letter case) as JSON; empty when it is not configured. */
	public static JSONObject getDomainDetails(String domainName) throws Exception
	{
		JSONObject details = new JSONObject();
		DataObject dobj = CommonUtil.getPersistence().get("ADSMDomainConfiguration", new Criteria(new Column("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
		if(!dobj.isEmpty())
		{
			Row row = dobj.getFirstRow("ADSMDomainConfiguration");
			for(Iterator columns = row.getColumns().iterator(); columns.hasNext();)
			{
				String column = (String) columns.next();
				details.put(column, row.get(column));
			}
		}
		return details;
	}
}
