// Stand-in for the maker's query framework: a join of two tables on column lists.
package com.adventnet.ds.query;

public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final Table baseTable;
    private final Table referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(new Table(baseTable), new Table(referencedTable), baseColumns, referencedColumns, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    public Table getReferencedTable() {
        return referencedTable;
    }

    String toSQL() {
        StringBuilder sb = new StringBuilder(joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
        sb.append(referencedTable.toSQL()).append(" ON ");
        for (int i = 0; i < baseColumns.length; i++) {
            if (i > 0) {
                sb.append(" AND ");
            }
            sb.append(baseTable.getTableAlias()).append('.').append(baseColumns[i]).append(" = ")
                    .append(referencedTable.getTableAlias()).append('.').append(referencedColumns[i]);
        }
        return sb.toString();
    }
}
