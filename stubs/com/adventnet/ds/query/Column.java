// Stand-in for the maker's query framework: a column of a table (or "*"), optionally under an aggregate.
package com.adventnet.ds.query;

public class Column {
    private final String tableAlias;
    private final String columnName;
    private String function;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    /** COUNT(column). */
    public Column count() {
        return aggregate("COUNT");
    }

    public Column maximum() {
        return aggregate("MAX");
    }

    public Column minimum() {
        return aggregate("MIN");
    }

    private Column aggregate(String fn) {
        Column c = new Column(tableAlias, columnName);
        c.function = fn;
        return c;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getFunction() {
        return function;
    }

    public String toSQL() {
        String name = tableAlias == null ? columnName : tableAlias + "." + columnName;
        return function == null ? name : function + "(" + name + ")";
    }

    public String toString() {
        return toSQL();
    }
}
