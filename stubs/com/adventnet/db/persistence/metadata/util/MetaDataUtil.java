// Stand-in for the maker's persistence framework: table metadata, read from the database's own metadata
// and kept until a table is created or restored.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MetaDataUtil {
    private static Map<String, TableDefinition> tables;

    /** All tables of the database, each after the tables its foreign keys refer to. */
    public static synchronized List getTableDefinitions() throws MetaDataException {
        List<TableDefinition> ordered = new ArrayList<TableDefinition>();
        List<TableDefinition> left = new ArrayList<TableDefinition>(tables().values());
        while (!left.isEmpty()) {
            TableDefinition next = left.get(0);
            for (TableDefinition td : left) {
                if (referencesOnly(td, ordered)) {
                    next = td;
                    break;
                }
            }
            left.remove(next);
            ordered.add(next);
        }
        return ordered;
    }

    private static boolean referencesOnly(TableDefinition td, List<TableDefinition> done) {
        for (TableDefinition.ForeignKey fk : td.getForeignKeys()) {
            boolean found = fk.referencedTable.equalsIgnoreCase(td.getTableName());
            for (TableDefinition d : done) {
                found |= d.getTableName().equalsIgnoreCase(fk.referencedTable);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** The table of this name in any letter case, or null. */
    public static synchronized TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
        return tables().get(tableName.toUpperCase(Locale.ENGLISH));
    }

    public static TemplateMetaHandler getTemplateHandler() {
        return new TemplateMetaHandler() {
            public List<String> getTemplateInstancesForBackUp(String templateTableName) {
                return Collections.emptyList();
            }
        };
    }

    public static synchronized void clearCache() {
        tables = null;
    }

    private static Map<String, TableDefinition> tables() throws MetaDataException {
        if (tables != null) {
            return tables;
        }
        Map<String, TableDefinition> read = new LinkedHashMap<String, TableDefinition>();
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            DatabaseMetaData md = con.getMetaData();
            String catalog = con.getCatalog();
            String schema = con.getSchema();
            try (ResultSet rs = md.getTables(catalog, schema, "%", new String[] {"TABLE"})) {
                while (rs.next()) {
                    TableDefinition td = new TableDefinition();
                    td.setTableName(rs.getString("TABLE_NAME"));
                    read.put(td.getTableName().toUpperCase(Locale.ENGLISH), td);
                }
            }
            for (TableDefinition td : read.values()) {
                readTable(md, catalog, schema, td);
            }
        } catch (SQLException e) {
            throw new MetaDataException("Reading the table metadata failed", e);
        }
        tables = read;
        return tables;
    }

    private static void readTable(DatabaseMetaData md, String catalog, String schema, TableDefinition td) throws SQLException {
        String name = td.getTableName();
        try (ResultSet rs = md.getColumns(catalog, schema, name, "%")) {
            while (rs.next()) {
                if (name.equals(rs.getString("TABLE_NAME"))) {
                    ColumnDefinition cd = new ColumnDefinition();
                    cd.setColumnName(rs.getString("COLUMN_NAME"));
                    cd.setDataType(rs.getString("TYPE_NAME"));
                    cd.setSQLType(rs.getInt("DATA_TYPE"));
                    cd.setMaxLength(rs.getInt("COLUMN_SIZE"));
                    cd.setNullable(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
                    cd.setAutoIncrement("YES".equals(rs.getString("IS_AUTOINCREMENT")));
                    td.addColumnDefinition(cd);
                }
            }
        }
        try (ResultSet rs = md.getPrimaryKeys(catalog, schema, name)) {
            Map<Integer, String> cols = new java.util.TreeMap<Integer, String>();
            PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
            while (rs.next()) {
                pk.setName(rs.getString("PK_NAME"));
                cols.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
            for (String c : cols.values()) {
                pk.addColumnName(c);
            }
            if (!cols.isEmpty()) {
                pk.setTableName(name);
                td.setPrimaryKey(pk);
            }
        }
        try (ResultSet rs = md.getImportedKeys(catalog, schema, name)) {
            Map<String, TableDefinition.ForeignKey> fks = new LinkedHashMap<String, TableDefinition.ForeignKey>();
            while (rs.next()) {
                String fkName = rs.getString("FK_NAME") + "/" + rs.getString("PKTABLE_NAME");
                TableDefinition.ForeignKey fk = fks.get(fkName);
                if (fk == null) {
                    fk = new TableDefinition.ForeignKey();
                    fk.referencedTable = rs.getString("PKTABLE_NAME");
                    fks.put(fkName, fk);
                    td.getForeignKeys().add(fk);
                }
                fk.columns.add(rs.getString("FKCOLUMN_NAME"));
                fk.referencedColumns.add(rs.getString("PKCOLUMN_NAME"));
            }
        }
    }
}
