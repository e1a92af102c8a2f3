package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

/** The audit tables: whether one exists, keeping it within its size, and the filter bits of an audit mask. */
public class AuditReportHandler {

    /** Rows an audit table keeps when the parameter AUDIT_MAX_ROWS is not set. */
    static final int DEFAULT_MAX_ROWS = 100000;

    public static boolean isAuditTableExist(String tableName) throws Exception {
        if (MetaDataUtil.getTableDefinitionByName(tableName) == null) {
            MetaDataUtil.clearCache();
        }
        return MetaDataUtil.getTableDefinitionByName(tableName) != null;
    }

    /** Drops the oldest rows (by TIME) of the audit table beyond the newest AUDIT_MAX_ROWS. */
    public static void checkForBackUp(String tableName) throws Exception {
        String max = ADSMPersUtil.getSyMParameter("AUDIT_MAX_ROWS");
        int maxRows = max == null ? DEFAULT_MAX_ROWS : Integer.parseInt(max);
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.addSelectColumn(new Column(tableName, "TIME"));
        query.addSortColumn(new SortColumn(new Column(tableName, "TIME"), false));
        query.setRange(new Range(maxRows + 1, 1));
        DataObject oldest = CommonUtil.getPersistence().get(query);
        if (!oldest.isEmpty()) {
            CommonUtil.getPersistence().delete(new Criteria(new Column(tableName, "TIME"), oldest.getFirstValue(tableName, "TIME"), QueryConstants.LESS_EQUAL));
        }
    }

    /** Whether the flag's bits are set in the mask. */
    public static boolean isFilterEnabled(long flag, int mask) {
        return (mask & flag) != 0;
    }
}
