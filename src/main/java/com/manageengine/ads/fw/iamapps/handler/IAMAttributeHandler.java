package com.manageengine.ads.fw.iamapps.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

/** The attributes account names are made of (ADSIAMAttributes). */
public class IAMAttributeHandler {

	/**
	 * The id of the attribute of that name; a name that is not yet known is kept as a custom one,
	 * which stands for its own text in an account name.
	 */
	public static Long getAttributeId(String name) throws Exception {
		Persistence pers = CommonUtil.getPersistence();
		DataObject dobj = pers.get("ADSIAMAttributes", new Criteria(Column.getColumn("ADSIAMAttributes", "ATTRIBUTE_NAME"), name, QueryConstants.EQUAL));
		if (dobj.isEmpty()) {
			Row r = new Row("ADSIAMAttributes");
			r.set("ATTRIBUTE_NAME", name);
			r.set("IS_CUSTOM", true);
			dobj = pers.constructDataObject();
			dobj.addRow(r);
			pers.add(dobj);
		}
		return (Long) dobj.getFirstValue("ADSIAMAttributes", "ATTRIBUTE_ID");
	}
}
