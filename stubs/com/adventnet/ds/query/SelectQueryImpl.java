// Stand-in for the maker's query framework: the default SelectQuery.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final List<Table> tables = new ArrayList<Table>();
    private final List<Join> joins = new ArrayList<Join>();
    private final List<Column> selectColumns = new ArrayList<Column>();
    private final List<SortColumn> sortColumns = new ArrayList<SortColumn>();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table table) {
        tables.add(table);
    }

    public void addJoin(Join join) {
        joins.add(join);
        tables.add(join.getReferencedTable());
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addSelectColumns(List columns) {
        selectColumns.addAll(columns);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public List<Table> getTableList() {
        return tables;
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    public String toSQL(List<Column> columns, List<Object[]> params) {
        List<Column> selectColumns = columns == null ? this.selectColumns : columns;
        StringBuilder sb = new StringBuilder("SELECT ");
        for (int i = 0; i < selectColumns.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(selectColumns.get(i).toSQL());
        }
        if (selectColumns.isEmpty()) {
            sb.append('*');
        }
        sb.append(" FROM ").append(tables.get(0).toSQL());
        for (Join join : joins) {
            sb.append(join.toSQL());
        }
        if (criteria != null) {
            sb.append(" WHERE ").append(criteria.toSQL(params));
        }
        for (int i = 0; i < sortColumns.size(); i++) {
            sb.append(i == 0 ? " ORDER BY " : ", ").append(sortColumns.get(i).toSQL());
        }
        if (range != null) {
            sb.append(" LIMIT ").append(range.numOfObjects).append(" OFFSET ").append(Math.max(range.startIndex - 1, 0));
        }
        return sb.toString();
    }

    public String toString() {
        return toSQL(null, new ArrayList<Object[]>());
    }
}
