// Stand-in for the maker's persistence framework: the DataObject held in memory, with the rows to add,
// update and delete kept in order until Persistence writes them.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataObjectImpl implements DataObject, Serializable {
    private final Map<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
    final List<Row> added = new ArrayList<Row>();
    final List<Row> updated = new ArrayList<Row>();
    final List<Row> deleted = new ArrayList<Row>();

    /** Adds a row read from the database. */
    void addStoredRow(Row row) {
        rows(row.getTableName(), true).add(row);
    }

    private List<Row> rows(String tableName, boolean create) {
        String key = tableName.toUpperCase(Locale.ENGLISH);
        List<Row> list = tables.get(key);
        if (list == null && create) {
            list = new ArrayList<Row>();
            tables.put(key, list);
        }
        return list;
    }

    public void addRow(Row row) {
        rows(row.getTableName(), true).add(row);
        added.add(row);
    }

    /** Marks a row of this object as changed. */
    public void updateRow(Row row) throws DataAccessException {
        List<Row> list = rows(row.getTableName(), false);
        if (list == null || !containsSame(list, row)) {
            throw new DataAccessException("Row not in this DataObject: " + row);
        }
        if (!added.contains(row) && !containsSame(updated, row)) {
            updated.add(row);
        }
    }

    public void deleteRow(Row row) throws DataAccessException {
        List<Row> list = rows(row.getTableName(), false);
        if (list == null || !list.remove(row)) {
            throw new DataAccessException("Row not in this DataObject: " + row);
        }
        if (!added.remove(row)) {
            deleted.add(row);
        }
    }

    private static boolean containsSame(List<Row> list, Row row) {
        for (Row r : list) {
            if (r == row) {
                return true;
            }
        }
        return false;
    }

    void clearChanges() {
        added.clear();
        updated.clear();
        deleted.clear();
    }

    public boolean containsTable(String tableName) {
        return size(tableName) > 0;
    }

    public Row getFirstRow(String tableName) {
        List<Row> list = rows(tableName, false);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getFirstRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public Row getRow(String tableName) {
        return getFirstRow(tableName);
    }

    public Row getRow(String tableName, Criteria criteria) {
        Iterator it = getRows(tableName, criteria);
        return it.hasNext() ? (Row) it.next() : null;
    }

    public Iterator getRows(String tableName) {
        return getRows(tableName, null);
    }

    public Iterator getRows(String tableName, Criteria criteria) {
        List<Row> result = new ArrayList<Row>();
        List<Row> list = rows(tableName, false);
        if (list != null) {
            for (Row row : list) {
                if (criteria == null || criteria.matches(row)) {
                    result.add(row);
                }
            }
        }
        return result.iterator();
    }

    public boolean isEmpty() {
        for (List<Row> list : tables.values()) {
            if (!list.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public int size(String tableName) {
        List<Row> list = rows(tableName, false);
        return list == null || list.isEmpty() ? -1 : list.size();
    }

    public String toString() {
        return tables.toString();
    }
}
