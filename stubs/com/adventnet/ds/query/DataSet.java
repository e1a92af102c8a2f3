// Stand-in for the maker's query framework: a forward-only cursor over the result of a SelectQuery.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet {
    private final Statement statement;
    private final ResultSet resultSet;

    public DataSet(Statement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    /** Value of the first column with this name or label. */
    public Object getValue(String columnName) throws SQLException {
        return resultSet.getObject(columnName);
    }

    /** Value of the column at this position, counted from 1. */
    public Object getValue(int index) throws SQLException {
        return resultSet.getObject(index);
    }

    /** Closes the cursor; a connection closed before it leaves nothing to do. */
    public void close() {
        try {
            statement.close();
        } catch (SQLException e) {
            // already closed with its connection
        }
    }
}
