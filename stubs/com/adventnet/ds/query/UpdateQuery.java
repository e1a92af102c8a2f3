// Stand-in for the maker's query framework: an UPDATE of one table.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {
    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void setUpdateColumn(String column, Object value);

    String getTableName();

    Map<String, Object> getUpdateColumns();
}
