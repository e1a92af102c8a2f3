// Stand-in for the maker's persistence framework: metadata of a table (columns, primary key, foreign keys),
// read from the database or built to create a table.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {
    private String tableName;
    private final List<ColumnDefinition> columnList = new ArrayList<ColumnDefinition>();
    private final List<ForeignKey> foreignKeys = new ArrayList<ForeignKey>();
    private PrimaryKeyDefinition primaryKey;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /** Tables here are all concrete: per-domain tables are real tables of the database. */
    public boolean isTemplate() {
        return false;
    }

    public void addColumnDefinition(ColumnDefinition cd) {
        columnList.add(cd);
    }

    public List<ColumnDefinition> getColumnList() {
        return columnList;
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition cd : columnList) {
            if (cd.getColumnName().equalsIgnoreCase(columnName)) {
                return cd;
            }
        }
        return null;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        this.primaryKey = primaryKey;
    }

    public List<ForeignKey> getForeignKeys() {
        return foreignKeys;
    }

    /** Columns of this table referring to columns of another. */
    public static class ForeignKey {
        public final List<String> columns = new ArrayList<String>();
        public final List<String> referencedColumns = new ArrayList<String>();
        public String referencedTable;
    }
}
