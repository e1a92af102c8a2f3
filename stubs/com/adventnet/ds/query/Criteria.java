// Stand-in for the maker's query framework: a WHERE condition (column comparator value, case flag),
// combined with and/or and negated; rendered as SQL with parameters or matched against rows in memory.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class Criteria implements QueryConstants {
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left;
    private Criteria right;
    private String operator;
    private boolean negated;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria c) {
        return c == null ? this : new Criteria(this, "AND", c);
    }

    public Criteria and(Column col, Object val, int cmp) {
        return and(new Criteria(col, val, cmp));
    }

    public Criteria or(Criteria c) {
        return c == null ? this : new Criteria(this, "OR", c);
    }

    public Criteria or(Column col, Object val, int cmp) {
        return or(new Criteria(col, val, cmp));
    }

    public Criteria negate() {
        Criteria c = operator == null ? new Criteria(column, value, comparator, caseSensitive) : new Criteria(left, operator, right);
        c.negated = !negated;
        return c;
    }

    /** The table of the first column named, for statements on one table. */
    public String getTableName() {
        return operator == null ? column.getTableAlias() : left.getTableName();
    }

    /** SQL text; each value is appended to params as {table, column, value}. */
    public String toSQL(List<Object[]> params) {
        String sql;
        if (operator != null) {
            sql = "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
        } else {
            sql = leafSQL(params);
        }
        return negated ? "NOT (" + sql + ")" : sql;
    }

    private String leafSQL(List<Object[]> params) {
        boolean ci = !caseSensitive && !(value instanceof Number) && !(value instanceof Number[]) && !(value instanceof Boolean);
        String col = ci ? "UPPER(" + column.toSQL() + ")" : column.toSQL();
        String ph = ci ? "UPPER(?)" : "?";
        if (comparator == IN || comparator == NOT_IN) {
            List<Object> vals = values();
            if (vals.isEmpty()) {
                return comparator == IN ? "1=0" : "1=1";
            }
            StringBuilder sb = new StringBuilder(col).append(comparator == IN ? " IN (" : " NOT IN (");
            for (int i = 0; i < vals.size(); i++) {
                sb.append(i == 0 ? ph : "," + ph);
                params.add(new Object[] {column.getTableAlias(), column.getColumnName(), vals.get(i)});
            }
            return sb.append(')').toString();
        }
        if (value == null && (comparator == EQUAL || comparator == NOT_EQUAL)) {
            return column.toSQL() + (comparator == EQUAL ? " IS NULL" : " IS NOT NULL");
        }
        params.add(new Object[] {column.getTableAlias(), column.getColumnName(), value});
        return col + " " + SQL_OPS[comparator] + " " + ph;
    }

    private static final String[] SQL_OPS = {"=", "<>", "LIKE", "NOT LIKE", ">=", ">", "<=", "<"};

    private List<Object> values() {
        List<Object> vals = new ArrayList<Object>();
        if (value instanceof Collection) {
            vals.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                vals.add(Array.get(value, i));
            }
        } else {
            vals.add(value);
        }
        return vals;
    }

    /** Whether the row satisfies this criteria (columns looked up by name in the row). */
    public boolean matches(Row row) {
        boolean m;
        if (operator != null) {
            m = "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        } else {
            m = leafMatches(row.get(column.getColumnName()));
        }
        return negated != m;
    }

    private boolean leafMatches(Object v) {
        switch (comparator) {
            case IN:
            case NOT_IN:
                boolean found = false;
                for (Object o : values()) {
                    found |= compare(v, o) == 0;
                }
                return found == (comparator == IN);
            case LIKE:
            case NOT_LIKE:
                String regex = String.valueOf(value).replace(".", "\\.").replace("%", ".*").replace("_", ".");
                String s = String.valueOf(v);
                boolean like = caseSensitive ? s.matches(regex) : s.toLowerCase(Locale.ENGLISH).matches(regex.toLowerCase(Locale.ENGLISH));
                return v != null && like == (comparator == LIKE);
            default:
                if (v == null || value == null) {
                    return (comparator == EQUAL) == (v == value);
                }
                int c = compare(v, value);
                return comparator == EQUAL ? c == 0 : comparator == NOT_EQUAL ? c != 0
                        : comparator == GREATER_EQUAL ? c >= 0 : comparator == GREATER_THAN ? c > 0
                        : comparator == LESS_EQUAL ? c <= 0 : c < 0;
        }
    }

    private int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        String x = String.valueOf(a);
        String y = String.valueOf(b);
        return caseSensitive ? x.compareTo(y) : x.compareToIgnoreCase(y);
    }

    public String toString() {
        List<Object[]> params = new ArrayList<Object[]>();
        String sql = toSQL(params);
        for (Object[] p : params) {
            sql = sql.replaceFirst("\\?", java.util.regex.Matcher.quoteReplacement(String.valueOf(p[2])));
        }
        return sql;
    }
}
