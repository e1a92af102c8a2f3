// Stand-in for the maker's persistence framework: reads and writes table rows.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;

public interface Persistence extends ReadOnlyPersistence {
    DataObject constructDataObject();

    /** Rows of the table equal to the set columns of the row (all rows for null). */
    DataObject get(String tableName, Row row) throws DataAccessException;

    /** Inserts every row of the DataObject; generated keys are set in the rows. */
    DataObject add(DataObject dataObject) throws DataAccessException;

    /** Writes the rows added, updated and deleted in the DataObject. */
    DataObject update(DataObject dataObject) throws DataAccessException;

    int update(UpdateQuery query) throws DataAccessException;

    void delete(Criteria criteria) throws DataAccessException;

    void delete(Row row) throws DataAccessException;

    void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException;
}
