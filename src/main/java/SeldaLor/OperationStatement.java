package SeldaLor;

import java.sql.Timestamp;

/**
 * The SQL statement a script operation runs for, as its clauses: the table with the column values
 * the statement gives (an INSERT's first row, an UPDATE's SET list), the INSERT, UPDATE and DELETE
 * clauses (with the query that feeds them, when there is one) and the row limit. Values of
 * literals and parameters are computed with the statement's parameters.
 */
public class OperationStatement {
    private final ParsedQuery query;
    private final BaseElement element;

    public OperationStatement(ParsedQuery query) {
        this.query = query;
        this.element = query.getStatement();
    }

    /** The statement of the run's "query" object (a ParsedQuery or a parsed element), or null when there is none. */
    public static OperationStatement of(Object query) {
        if (query instanceof ParsedQuery) {
            return new OperationStatement((ParsedQuery) query);
        }
        if (query instanceof BaseElement) {
            // A bare element is given a ParsedQuery of its own, so its literals and parameters are
            // computed the same way as for a parsed query.
            return new OperationStatement(new ParsedQuery((BaseElement) query, null, null, true));
        }
        return null;
    }

    public BaseElement getElement() {
        return element;
    }

    public StatementTable getTable() {
        // Each call gives a new view that reads the element when asked; it holds no copy of the
        // values.
        return new StatementTable();
    }

    public Clause getInsertClause() {
        return element instanceof InsertStatement ? new Clause(((InsertStatement) element).getSelect()) : null;
    }

    /** The UPDATE; the statements parsed here take no source query. */
    public Clause getUpdateClause() {
        return element instanceof UpdateStatement ? new Clause(null) : null;
    }

    public Clause getDeleteClause() {
        return element instanceof DeleteStatement ? new Clause(null) : null;
    }

    /** The LIMIT (or TOP), or null when the statement has none. */
    public LimitClause getLimitClause() {
        TranslatedExpression limit = null;
        if (element instanceof QueryStatement) {
            QueryStatement q = (QueryStatement) element;
            // When a query has both, LIMIT is used and TOP is ignored.
            limit = q.getLimit() != null ? q.getLimit() : q.getTop();
        } else if (element instanceof UpdateStatement) {
            limit = ((UpdateStatement) element).getLimit();
        } else if (element instanceof DeleteStatement) {
            limit = ((DeleteStatement) element).getLimit();
        }
        return limit == null ? null : new LimitClause(limit);
    }

    /** A value as the site takes it: dates as yyyy-MM-ddTHH:mm:ssZ, booleans as 1 or 0, numbers without exponent. */
    public static String toSiteText(Object value) {
        if (value instanceof Timestamp || value instanceof java.util.Date) {
            // Timestamp is tested first because it is itself a java.util.Date. Other Date values
            // become a Timestamp so one text form serves both.
            String s = ValueConverter.toText(value instanceof Timestamp ? value : new Timestamp(((java.util.Date) value).getTime()), null);
            // Text of the form yyyy-MM-dd HH:mm:ss.fff becomes yyyy-MM-ddTHH:mm:ssZ. Text with no
            // space is taken as a date alone and gets T00:00:00Z.
            return s.replace(' ', 'T').replaceAll("\\.\\d+$", "") + (s.indexOf(' ') > 0 ? "Z" : "T00:00:00Z");
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return ValueConverter.toText(value, null);
    }

    /** The clause of a write, with the query that feeds it (null when the values are given). */
    public static class Clause {
        private final QueryStatement source;

        Clause(QueryStatement source) {
            this.source = source;
        }

        /**
         * Both getters return the same source query.
         */
        public QueryStatement getSelectQuery() {
            return source;
        }

        public QueryStatement getSourceQuery() {
            return source;
        }
    }

    /**
     * Not static: the limit is computed with the enclosing statement's query and its parameters.
     */
    public class LimitClause {
        private final TranslatedExpression limit;

        LimitClause(TranslatedExpression limit) {
            this.limit = limit;
        }

        public TranslatedExpression getRowLimit() {
            return limit;
        }

        /** The limit's value with the statement's parameters; -1 when it has none. */
        public int getRowLimitValue() throws ConnectorException {
            try {
                // -1 is the fallback toInt returns when the value does not convert.
                return ValueConverter.toInt(query.evaluate(limit), -1);
            } catch (ConnectorException e) {
                // Rethrown as is so it is not wrapped a second time. Only other failures are
                // wrapped.
                throw e;
            } catch (Exception e) {
                throw new InfoException("SharePoint Exception", ExceptionUtil.getMessage(e), e);
            }
        }
    }

    /** The statement's table and the values it gives its columns. */
    public class StatementTable {
        public String getTableName() {
            return element.getTableName();
        }

        /** The columns given values, each a Column with the name and the value (null for NULL); an INSERT gives its first row. */
        public CacheMap<Column> getColumnValues() throws ConnectorException {
            CacheMap<Column> out = new CacheMap<>();
            try {
                if (element instanceof RowsStatement) {
                    RowsStatement r = (RowsStatement) element;
                    if (!r.getRows().isEmpty()) {
                        TranslatedExpression[] row = r.getRows().get(0);
                        // Stops at the shorter of the column list and the first row, so surplus
                        // values or columns are left out. Later rows are never read.
                        for (int i = 0; i < r.getColumns().size() && i < row.length; i++) {
                            out.add(new Column(name(r.getColumns().get(i)), query.evaluate(row[i])));
                        }
                    }
                } else if (element instanceof UpdateStatement) {
                    for (CacheEntry set : ((UpdateStatement) element).getSetList()) {
                        out.add(new Column(name(set), query.evaluate(set.getValueExpression())));
                    }
                }
            } catch (ConnectorException e) {
                throw e;
            } catch (Exception e) {
                throw new InfoException("SharePoint Exception", ExceptionUtil.getMessage(e), e);
            }
            return out;
        }

        private String name(CacheEntry column) {
            // An assignment carries the name of the column it sets; other entries go by their own
            // name.
            return column instanceof ColumnAssignment ? ((ColumnAssignment) column).getColumnName() : column.getName();
        }
    }

    /** Reads the statement's values for the operations. */
    public static class SqlHelper {
        /** The names of the columns the statement sets to NULL, comma-separated ("" when none). */
        public String getEmptyColumnNames(StatementTable table) throws ConnectorException {
            // With a = 1, b = NULL and c = NULL the result is "b,c".
            StringBuilder names = new StringBuilder();
            for (Column c : table.getColumnValues()) {
                if (c.getValue() == null) {
                    names.append(names.length() > 0 ? "," : "").append(c.getName());
                }
            }
            return names.toString();
        }
    }
}
