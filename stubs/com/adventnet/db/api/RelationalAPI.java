// Stand-in for the maker's persistence framework: JDBC access to the program's database through the
// configured DB adapter (set up on first use from conf/database_params.conf).
package com.adventnet.db.api;

import com.adventnet.db.adapter.AbstractDBAdapter;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private AbstractDBAdapter dbAdapter;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public synchronized void setDBAdapter(AbstractDBAdapter dbAdapter) {
        this.dbAdapter = dbAdapter;
        MetaDataUtil.clearCache();
    }

    public synchronized AbstractDBAdapter getDBAdapter() throws SQLException {
        if (dbAdapter == null) {
            try {
                PersistenceInitializer.initialize();
            } catch (Exception e) {
                throw new SQLException("The database could not be set up", e);
            }
        }
        return dbAdapter;
    }

    public Connection getConnection() throws SQLException {
        return getDBAdapter().getConnection();
    }

    /** The SQL of the query, with ? in place of each value. */
    public String getSelectSQL(SelectQuery query) {
        return query.toSQL(null, new ArrayList<Object[]>());
    }

    /** Runs the query on the connection; the caller closes the DataSet. */
    public DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException {
        List<Object[]> params = new ArrayList<Object[]>();
        PreparedStatement ps = prepare(connection, query.toSQL(null, params), params, null);
        return new DataSet(ps, ps.executeQuery());
    }

    /** Prepares the SQL with its values ({table, column, value}), each turned to the column's type. */
    public PreparedStatement prepare(Connection con, String sql, List<Object[]> params, String generatedColumn) throws SQLException {
        PreparedStatement ps = generatedColumn == null ? con.prepareStatement(sql) : con.prepareStatement(sql, new String[] {generatedColumn});
        for (int i = 0; i < params.size(); i++) {
            Object[] p = params.get(i);
            ps.setObject(i + 1, coerce((String) p[0], (String) p[1], p[2]));
        }
        return ps;
    }

    /** The value as the type of the column (when the table is known): text, whole number or boolean. */
    public Object coerce(String table, String column, Object value) {
        ColumnDefinition cd = null;
        try {
            TableDefinition td = table == null ? null : MetaDataUtil.getTableDefinitionByName(table);
            cd = td == null ? null : td.getColumnDefinitionByName(column);
        } catch (Exception e) {
            // unknown table (an alias): the value goes as it is
        }
        if (value == null || cd == null) {
            return value;
        }
        switch (cd.getSQLType()) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CLOB:
                return value.toString();
            case Types.BIGINT:
                return value instanceof Number ? (Object) ((Number) value).longValue() : isWhole(value) ? Long.valueOf(value.toString().trim()) : value;
            case Types.INTEGER:
            case Types.SMALLINT:
                return value instanceof Number ? (Object) ((Number) value).intValue() : isWhole(value) ? Integer.valueOf(value.toString().trim()) : value;
            case Types.BOOLEAN:
            case Types.BIT:
                return value instanceof Number ? (Object) (((Number) value).intValue() != 0) : value instanceof String ? Boolean.valueOf((String) value) : value;
            default:
                return value;
        }
    }

    private static boolean isWhole(Object value) {
        return value instanceof String && ((String) value).trim().matches("-?\\d+");
    }
}
