// Stand-in for the maker's query framework: a SELECT over a base table and its joins.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addJoin(Join join);

    void addSelectColumn(Column column);

    void addSelectColumns(List columns);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    void setRange(Range range);

    /** Base table first, then each joined table. */
    List<Table> getTableList();

    List<Column> getSelectColumns();

    /** SQL text selecting the given columns (null: the added ones); each value goes to params as {table, column, value}. */
    String toSQL(List<Column> columns, List<Object[]> params);
}
