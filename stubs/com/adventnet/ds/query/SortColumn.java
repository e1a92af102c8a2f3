// Stand-in for the maker's query framework: an ORDER BY column.
package com.adventnet.ds.query;

public class SortColumn {
    private final Column column;
    private final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    String toSQL() {
        return column.toSQL() + (ascending ? " ASC" : " DESC");
    }
}
