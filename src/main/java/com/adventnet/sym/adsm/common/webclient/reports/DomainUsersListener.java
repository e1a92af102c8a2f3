/*
 * Finds the users of the domain's user table whose OBJECT_GUID is not among the StaleAccountUsers
 * rows, and stores each as an ADSMGeneratedUsers row of the given generation, which
 * AbstractListener later pages, searches and exports.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;

/** The users of the domain (its user table) not barred from the program yet. */
public class DomainUsersListener extends AbstractListener {

    protected void findUsers(String domainName, Long generationId) throws Exception {
        Persistence pers = CommonUtil.getPersistence();
        ArrayList restricted = new ArrayList();
        // The GUIDs in StaleAccountUsers are gathered first, so that one NOT_IN criteria can leave
        // those users out of the table query.
        for (Iterator it = pers.get("StaleAccountUsers", (Row) null).getRows("StaleAccountUsers"); it.hasNext();) {
            restricted.add(((Row) it.next()).get("OBJECT_GUID"));
        }
        String table = CommonUtil.getDomainUserTableName(domainName);
        DataObject found = pers.constructDataObject();
        for (Iterator it = pers.get(table, new Criteria(new Column(table, "OBJECT_GUID"), restricted, QueryConstants.NOT_IN)).getRows(table); it.hasNext();) {
            Row user = (Row) it.next();
            Row row = new Row(USERS);
            row.set("GENERATION_ID", generationId);
            // Only these four columns are copied; any other column stays unset, and getRows shows
            // a null as "-".
            for (String column : new String[] {"OBJECT_GUID", "SAM_ACCOUNT_NAME", "DISPLAY_NAME", "OU_NAME"}) {
                row.set(column, user.get(column));
            }
            found.addRow(row);
        }
        // The rows are stored in one call after the loop, so none is written until every user has
        // been read.
        pers.add(found);
    }
}
