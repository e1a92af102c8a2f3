/*
 * Builds a table definition from two parallel arrays of column names and SQL types, with every
 * NCHAR column limited to 255 characters. It then asks the persistence layer to create the table,
 * passing "adssp" as the first argument. Any failure is logged and reported as false rather than
 * thrown.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Creates an audit table of self-service attempts: who, from where, when, what and with which result. */
public class CreateAuditTable {

    private static Logger logger = Logger.getLogger(CreateAuditTable.class.getName());

    /**
     * COLUMNS and TYPES pair up by index (TIME with BIGINT, STATUS with INTEGER), so both arrays
     * must keep the same length and order.
     */
    private static final String[] COLUMNS = {"LOGIN_NAME", "DOMAIN_NAME", "HOST", "IP", "TIME", "TYPE", "STATUS", "ERROR_MESSAGE", "ACCESS_MODE"};
    private static final String[] TYPES = {"NCHAR", "NCHAR", "NCHAR", "NCHAR", "BIGINT", "NCHAR", "INTEGER", "NCHAR", "NCHAR"};

    /** True when the table was created. */
    public static boolean create(String tableName) {
        try {
            TableDefinition table = new TableDefinition();
            table.setTableName(tableName);
            for (int i = 0; i < COLUMNS.length; i++) {
                ColumnDefinition column = new ColumnDefinition();
                column.setColumnName(COLUMNS[i]);
                column.setDataType(TYPES[i]);
                if ("NCHAR".equals(TYPES[i])) {
                    column.setMaxLength(255);
                }
                // Only the first column, LOGIN_NAME at i = 0, is non-nullable; every later column
                // accepts null.
                column.setNullable(i > 0);
                table.addColumnDefinition(column);
            }
            CommonUtil.getPersistence().createTable("adssp", table);
            return true;
        } catch (Exception e) {
            // Any exception from building or creating the table ends up here, so callers see only
            // false and must check the log for the cause.
            logger.log(Level.WARNING, "Cannot create the audit table " + tableName, e);
            return false;
        }
    }
}
