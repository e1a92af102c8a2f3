// Stand-in for the maker's persistence framework: Persistence over plain JDBC on the database that
// RelationalAPI connects to. Identifiers go unquoted into the SQL, values always as parameters.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PersistenceImpl implements Persistence {

    public DataObject constructDataObject() {
        return new DataObjectImpl();
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.setCriteria(criteria);
        return get(query);
    }

    public DataObject get(String tableName, Row row) throws DataAccessException {
        Criteria criteria = null;
        if (row != null) {
            for (Map.Entry<String, Object> e : row.values.entrySet()) {
                criteria = new Criteria(new Column(tableName, e.getKey()), e.getValue(), QueryConstants.EQUAL).and(criteria);
            }
        }
        return get(tableName, criteria);
    }

    public DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
        boolean[] leftJoins = new boolean[tableNames.size()];
        Arrays.fill(leftJoins, true);
        return get(QueryConstructor.get(tableNames, leftJoins, criteria));
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        Map<String, String> tableOfAlias = new HashMap<String, String>();
        List<Column> requested = new ArrayList<Column>(query.getSelectColumns());
        for (Table t : query.getTableList()) {
            tableOfAlias.put(t.getTableAlias().toUpperCase(Locale.ENGLISH), t.getTableName());
            if (query.getSelectColumns().isEmpty()) {
                requested.add(new Column(t.getTableAlias(), "*"));
            }
        }
        List<Column> columns = new ArrayList<Column>();
        for (int k = 0; k < requested.size(); k++) {
            Column c = requested.get(k);
            if ("*".equals(c.getColumnName()) && c.getTableAlias() == null) {
                // every column of every table
                for (Table t : query.getTableList()) {
                    requested.add(new Column(t.getTableAlias(), "*"));
                }
            } else if ("*".equals(c.getColumnName())) {
                for (ColumnDefinition cd : table(tableOfAlias.get(c.getTableAlias().toUpperCase(Locale.ENGLISH))).getColumnList()) {
                    columns.add(new Column(c.getTableAlias(), cd.getColumnName()));
                }
            } else {
                columns.add(c);
            }
        }
        List<Object[]> params = new ArrayList<Object[]>();
        String sql = query.toSQL(columns, params);
        DataObjectImpl dataObject = new DataObjectImpl();
        Set<String> seen = new HashSet<String>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = RelationalAPI.getInstance().prepare(con, sql, params, null);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Map<String, Row> rows = new LinkedHashMap<String, Row>();
                for (int i = 0; i < columns.size(); i++) {
                    String alias = columns.get(i).getTableAlias();
                    Row row = rows.get(alias);
                    if (row == null) {
                        row = new Row(alias);
                        rows.put(alias, row);
                    }
                    row.values.put(columns.get(i).getColumnName().toUpperCase(Locale.ENGLISH), rs.getObject(i + 1));
                }
                for (Row row : rows.values()) {
                    boolean allNull = true;
                    for (Object v : row.values.values()) {
                        allNull &= v == null;
                    }
                    if (!allNull && seen.add(row.toString().toUpperCase(Locale.ENGLISH))) {
                        row.stored = new LinkedHashMap<String, Object>(row.values);
                        dataObject.addStoredRow(row);
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Query failed: " + sql, e);
        }
        return dataObject;
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return update(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        DataObjectImpl d = (DataObjectImpl) dataObject;
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            con.setAutoCommit(false);
            try {
                for (Row row : d.deleted) {
                    execute(con, "DELETE FROM " + row.getTableName() + " WHERE ", keyCriteria(row), new ArrayList<Object[]>());
                }
                for (Row row : d.added) {
                    insert(con, row);
                }
                for (Row row : d.updated) {
                    List<Object[]> params = new ArrayList<Object[]>();
                    String set = "";
                    for (Map.Entry<String, Object> e : row.values.entrySet()) {
                        Object old = row.stored.get(e.getKey());
                        if (old == null ? e.getValue() != null : !old.equals(e.getValue())) {
                            set += (set.isEmpty() ? "" : ", ") + e.getKey() + " = ?";
                            params.add(new Object[] {row.getTableName(), e.getKey(), e.getValue()});
                        }
                    }
                    if (!set.isEmpty()) {
                        execute(con, "UPDATE " + row.getTableName() + " SET " + set + " WHERE ", keyCriteria(row), params);
                    }
                    row.stored = new LinkedHashMap<String, Object>(row.values);
                }
                con.commit();
            } catch (SQLException | DataAccessException e) {
                con.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new DataAccessException("Writing " + dataObject + " failed", e);
        }
        d.clearChanges();
        return d;
    }

    private void insert(Connection con, Row row) throws SQLException, DataAccessException {
        TableDefinition td = table(row.getTableName());
        String generated = null;
        for (ColumnDefinition cd : td.getColumnList()) {
            Object v = row.values.get(cd.getColumnName().toUpperCase(Locale.ENGLISH));
            if (cd.isAutoIncrement() && (v == null || v instanceof Row.PendingKey && ((Row.PendingKey) v).owner == row)) {
                generated = cd.getColumnName();
            }
        }
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object[]> params = new ArrayList<Object[]>();
        for (Map.Entry<String, Object> e : row.values.entrySet()) {
            Object v = e.getValue();
            if (generated != null && e.getKey().equalsIgnoreCase(generated)) {
                continue;
            }
            if (v instanceof Row.PendingKey) {
                v = ((Row.PendingKey) v).value;
                e.setValue(v);
            }
            cols.append(cols.length() == 0 ? "" : ", ").append(e.getKey());
            marks.append(marks.length() == 0 ? "?" : ", ?");
            params.add(new Object[] {row.getTableName(), e.getKey(), v});
        }
        if (cols.length() == 0) {
            cols.append(generated);
            marks.append("DEFAULT");
        }
        String sql = "INSERT INTO " + row.getTableName() + " (" + cols + ") VALUES (" + marks + ")";
        try (PreparedStatement ps = RelationalAPI.getInstance().prepare(con, sql, params, generated)) {
            ps.executeUpdate();
            if (generated != null) {
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    keys.next();
                    Object key = RelationalAPI.getInstance().coerce(row.getTableName(), generated, keys.getObject(1));
                    Object old = row.values.put(generated.toUpperCase(Locale.ENGLISH), key);
                    if (old instanceof Row.PendingKey) {
                        ((Row.PendingKey) old).value = key;
                    }
                }
            }
        }
        row.stored = new LinkedHashMap<String, Object>(row.values);
    }

    /** Matches a row by its primary key (or all its columns) as last stored. */
    private Criteria keyCriteria(Row row) throws DataAccessException {
        Map<String, Object> values = row.stored != null ? row.stored : row.values;
        List<String> keys = new ArrayList<String>(values.keySet());
        TableDefinition td = table(row.getTableName());
        if (td.getPrimaryKey() != null) {
            List<String> pk = new ArrayList<String>();
            for (Object c : td.getPrimaryKey().getColumnList()) {
                pk.add(((String) c).toUpperCase(Locale.ENGLISH));
            }
            if (keys.containsAll(pk)) {
                keys = pk;
            }
        }
        Criteria criteria = null;
        for (String key : keys) {
            criteria = new Criteria(new Column(row.getTableName(), key), values.get(key), QueryConstants.EQUAL).and(criteria);
        }
        return criteria;
    }

    public int update(UpdateQuery query) throws DataAccessException {
        List<Object[]> params = new ArrayList<Object[]>();
        String set = "";
        for (Map.Entry<String, Object> e : query.getUpdateColumns().entrySet()) {
            set += (set.isEmpty() ? "" : ", ") + e.getKey() + " = ?";
            params.add(new Object[] {query.getTableName(), e.getKey(), e.getValue()});
        }
        return execute("UPDATE " + query.getTableName() + " SET " + set, query.getCriteria(), params);
    }

    public void delete(Criteria criteria) throws DataAccessException {
        execute("DELETE FROM " + criteria.getTableName(), criteria, new ArrayList<Object[]>());
    }

    public void delete(Row row) throws DataAccessException {
        execute("DELETE FROM " + row.getTableName(), keyCriteria(row), new ArrayList<Object[]>());
    }

    private int execute(String sql, Criteria criteria, List<Object[]> params) throws DataAccessException {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            return execute(con, criteria == null ? sql : sql + " WHERE ", criteria, params);
        } catch (SQLException e) {
            throw new DataAccessException("Statement failed: " + sql, e);
        }
    }

    private int execute(Connection con, String sql, Criteria criteria, List<Object[]> params) throws SQLException {
        String text = criteria == null ? sql : sql + criteria.toSQL(params);
        try (PreparedStatement ps = RelationalAPI.getInstance().prepare(con, text, params, null)) {
            return ps.executeUpdate();
        }
    }

    public void createTable(String moduleName, TableDefinition td) throws DataAccessException {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(td.getTableName()).append(" (");
        for (ColumnDefinition cd : td.getColumnList()) {
            String type = cd.getDataType();
            if (type.endsWith("CHAR")) {
                type = "VARCHAR(" + (cd.getMaxLength() > 0 ? cd.getMaxLength() : 255) + ")";
            }
            sql.append(cd.getColumnName()).append(' ').append(type);
            Object dv = cd.getDefaultValue();
            if (dv != null) {
                sql.append(" DEFAULT ").append(dv instanceof String ? "'" + ((String) dv).replace("'", "''") + "'" : dv);
            }
            sql.append(cd.isNullable() ? ", " : " NOT NULL, ");
        }
        if (td.getPrimaryKey() != null) {
            sql.append("CONSTRAINT ").append(td.getPrimaryKey().getName()).append(" PRIMARY KEY (")
                    .append(String.join(", ", td.getPrimaryKey().getColumnList())).append("), ");
        }
        sql.setLength(sql.length() - 2);
        execute(sql.append(')').toString(), null, new ArrayList<Object[]>());
        MetaDataUtil.clearCache();
    }

    private static TableDefinition table(String name) throws DataAccessException {
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(name);
            if (td == null) {
                // created since the metadata was read (by plain SQL)
                MetaDataUtil.clearCache();
                td = MetaDataUtil.getTableDefinitionByName(name);
            }
            if (td == null) {
                throw new DataAccessException("Unknown table " + name);
            }
            return td;
        } catch (Exception e) {
            throw e instanceof DataAccessException ? (DataAccessException) e : new DataAccessException("Metadata of " + name, e);
        }
    }
}
