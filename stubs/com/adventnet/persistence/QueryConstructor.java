// Stand-in for the maker's persistence framework: a SelectQuery over tables joined through their foreign keys.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.HashSet;
import java.util.Set;

public class QueryConstructor {

    /** Each table after the first is joined (left where leftJoins says so) to an earlier one it shares a foreign key with. */
    public static SelectQuery get(List tableNames, boolean[] leftJoins, Criteria criteria) throws DataAccessException {
        // A table that only the criteria names is joined too.
        List<Object[]> params = new ArrayList<Object[]>();
        if (criteria != null) {
            criteria.toSQL(params);
        }
        tableNames = new ArrayList<Object>(tableNames);
        Set<String> named = new HashSet<String>();
        for (Object table : tableNames) {
            named.add(((String) table).toLowerCase());
        }
        for (Object[] param : params) {
            if (named.add(((String) param[0]).toLowerCase())) {
                tableNames.add(param[0]);
            }
        }
        SelectQuery query = new SelectQueryImpl(new Table((String) tableNames.get(0)));
        for (int i = 1; i < tableNames.size(); i++) {
            String table = (String) tableNames.get(i);
            int type = leftJoins != null && i < leftJoins.length && leftJoins[i] ? Join.LEFT_JOIN : Join.INNER_JOIN;
            Join join = null;
            for (int j = 0; j < i && join == null; j++) {
                String earlier = (String) tableNames.get(j);
                TableDefinition.ForeignKey fk = foreignKey(table, earlier);
                if (fk != null) {
                    join = new Join(earlier, table, array(fk.referencedColumns), array(fk.columns), type);
                } else if ((fk = foreignKey(earlier, table)) != null) {
                    join = new Join(earlier, table, array(fk.columns), array(fk.referencedColumns), type);
                }
            }
            if (join == null) {
                throw new DataAccessException("No foreign key joins " + table + " to " + tableNames.subList(0, i), null);
            }
            query.addJoin(join);
        }
        query.setCriteria(criteria);
        return query;
    }

    private static TableDefinition.ForeignKey foreignKey(String from, String to) throws DataAccessException {
        try {
            for (TableDefinition.ForeignKey fk : MetaDataUtil.getTableDefinitionByName(from).getForeignKeys()) {
                if (fk.referencedTable.equalsIgnoreCase(to)) {
                    return fk;
                }
            }
            return null;
        } catch (Exception e) {
            throw new DataAccessException("Metadata of " + from, e);
        }
    }

    private static String[] array(List<String> list) {
        return list.toArray(new String[0]);
    }
}
