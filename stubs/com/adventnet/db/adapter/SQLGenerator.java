// Stand-in for the maker's persistence framework: database-specific SQL pieces.
package com.adventnet.db.adapter;

public interface SQLGenerator {
    /** The table name as the database tools take it; names stay unquoted here. */
    String getDBSpecificTableName(String tableName);
}
