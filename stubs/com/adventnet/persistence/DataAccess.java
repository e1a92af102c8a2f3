// Stand-in for the maker's persistence framework: static forms of the Persistence operations.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.mfw.bean.BeanUtil;

public class DataAccess {
    private static Persistence persistence() {
        return (Persistence) BeanUtil.lookup("Persistence");
    }

    public static DataObject constructDataObject() {
        return persistence().constructDataObject();
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return persistence().get(tableName, criteria);
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        return persistence().get(query);
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return persistence().add(dataObject);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return persistence().update(dataObject);
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        return persistence().update(query);
    }

    public static void delete(Criteria criteria) throws DataAccessException {
        persistence().delete(criteria);
    }
}
