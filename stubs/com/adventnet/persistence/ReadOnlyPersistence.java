// Stand-in for the maker's persistence framework: the read side of Persistence (the cached beans).
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.util.List;

public interface ReadOnlyPersistence {
    /** Rows of the table matching the criteria (all rows for null). */
    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    /** Rows of the tables, left-joined through their foreign keys, matching the criteria. */
    DataObject get(List tableNames, Criteria criteria) throws DataAccessException;

    /** Rows of the selected columns, one Row per table alias. */
    DataObject get(SelectQuery query) throws DataAccessException;
}
