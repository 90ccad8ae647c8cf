/*
 * Exposes parts of a parsed query as named string values. getValues hands a name to resolve, which
 * picks the matching branch and renders that part of the query's element through a default
 * database dialect. The result comes back as a one-item Vector, and any failure is rethrown as an
 * InfoException. getNames lists the names callers can ask for, and getSuffix gives the item's
 * suffix. The query, columns and mode are fixed at construction.
 */
package SeldaLor;

import java.util.Vector;

public class AdoQueryItem implements ItemSource
{
    /**
     * Value names matched by resolve through PlatformUtil.matches; each one has its own branch
     * there.
     */
    private static String QUERY = "Query";
    private static String SELECT_COLUMNS = "SelectColumns";
    private static String TABLE = "Table";
    private static String IS_JOIN = "Isjoin";
    private static String JOIN_TABLE = "Jointable";
    private static String CRITERIA = "Criteria";
    /**
     * Answered by resolve but left out of getNames, so only callers that already know this name
     * reach it.
     */
    private static String RESOLVED_CRITERIA = "ResolvedCriteria";
    private static String ORDER_BY = "Orderby";
    private static String GROUP_BY = "Groupby";
    private static String LIMIT = "Limit";
    private static String OFFSET = "Offset";
    private static String INSERT_SELECT = "Insertselect";
    private static String UPDATE_SELECT = "Updateselect";
    private static String UPSERT_SELECT = "Upsertselect";
    private static String DELETE_SELECT = "Deleteselect";
    private static String BULK_OPERATION_COLUMNS = "Bulkoperationcolumns";
    private static String TEMP_TABLE_COLUMNS = "Temptablecolumns";
    private static String NULL_UPDATES = "Nullupdates";
    private static String IS_SCHEMA_ONLY = "Isschemaonly";

    private Query query;
    private ColumnList columns;
    /**
     * Only the value 2 is tested; it makes IsSchemaOnly return "True".
     */
    private int mode;

//#region Constructor
    public AdoQueryItem(Query query, ColumnList columns, int mode)
    {
        this.query = query;
        this.columns = columns;
        this.mode = mode;
    }
//#endregion

//#region Public methods

    @Override
    public Vector getValues(String name) throws InfoException
    {
        try
        {
            // A null result becomes a null Vector rather than an empty one. Any other string, even
            // "", is wrapped as a single entry.
            String result = resolve(name);

            if (null == result) return null;

            Vector output = new Vector();
            output.add(result);

            return output;
        }
        catch (Exception ex)
        {
            // Every exception from resolve, checked or not, is wrapped with the ADOQueryItem
            // source and a description from ExceptionHelper, and the original is kept as the
            // cause.
            throw new InfoException("ADOQueryItem", ExceptionHelper.describe(ex), ex);
        }
    }

    @Override
    public String getValue(String name, String index) throws InfoException
    {
        // Every name and index yields an empty string here, so values are only obtainable through
        // getValues.
        return "";
    }

    @Override
    public String[] getNames()
    {
        // A fresh array of the 18 names is built on each call.
        return new String[] {
            QUERY,
            SELECT_COLUMNS,
            TABLE,
            IS_JOIN,
            JOIN_TABLE,
            CRITERIA,
            ORDER_BY,
            GROUP_BY,
            LIMIT,
            OFFSET,
            INSERT_SELECT,
            UPDATE_SELECT,
            UPSERT_SELECT,
            DELETE_SELECT,
            BULK_OPERATION_COLUMNS,
            TEMP_TABLE_COLUMNS,
            NULL_UPDATES,
            IS_SCHEMA_ONLY
        };
    }

    @Override
    public String getSuffix()
    {
        return "_query";
    }

//#endregion

//#region Private methods

    private String resolve(String name) throws Exception
    {
        // Two dialects are made on each call. The plain one renders every value except
        // ResolvedCriteria, which uses a clone whose metadata is switched to read-only and set
        // back on it.
        DatabaseDialect dialect = DatabaseDialect.createDefault();
        DatabaseDialect resolvingDialect = dialect.clone();
        Metadata metaData = resolvingDialect.getMetadata();
        metaData.setReadOnly(true);
        resolvingDialect.setMetadata(metaData);
        BaseElement element = query.getElement();

        // With no element, every name resolves to "".
        if (element != null)
        {
            // Branches are tried in order and the first matching name wins. A matched branch whose
            // condition fails falls through to the final empty string; it does not go on to try
            // later names.
            if (PlatformUtil.matches(QUERY, name))
            {
                if (query != null)
                {
                    return query.getQueryText();
                }
            }
            else if (PlatformUtil.matches(SELECT_COLUMNS, name))
            {
                return dialect.formatSelectList(element.getSelectColumns());
            }
            else if (PlatformUtil.matches(TABLE, name))
            {
                return dialect.formatTable(element.getTable());
            }
            else if (PlatformUtil.matches(IS_JOIN, name))
            {
                // Rendered as the strings "True" or "False", the same forms IsSchemaOnly uses.
                return element.getTable().isJoin() ? "True" : "False";
            }
            else if (PlatformUtil.matches(JOIN_TABLE, name))
            {
                QualifiedName tableName = element.getTable();
                // A join table is rendered only when the table is flagged as a join and also has a
                // join object; otherwise the result is "".
                if (tableName.isJoin() && tableName.getJoin() != null)
                {
                    return dialect.formatTable(tableName.getJoin().getName());
                }
            }
            else if (PlatformUtil.matches(CRITERIA, name))
            {
                return dialect.formatCriteria(element.getCriteria());
            }
            else if (PlatformUtil.matches(RESOLVED_CRITERIA, name))
            {
                return resolvingDialect.formatCriteria(element.getCriteria());
            }
            else if (PlatformUtil.matches(ORDER_BY, name))
            {
                if (element instanceof BaseReference)
                {
                    BaseReference refElement = (BaseReference)element;
                    return dialect.formatOrderBy(refElement.getOrderBy());
                }
            }
            else if (PlatformUtil.matches(GROUP_BY, name))
            {
                // Like Orderby, only a BaseReference element yields a value; otherwise "".
                if (element instanceof BaseReference)
                {
                    return dialect.formatGroupBy(((BaseReference)element).getGroupBy());
                }
            }
            else if (PlatformUtil.matches(LIMIT, name))
            {
                // Limit and Offset both need a LimitElement, and each is rendered by the dialect
                // as a number.
                if (element instanceof LimitElement)
                {
                    return dialect.formatNumber(((LimitElement)element).getLimit());
                }
            }
            else if (PlatformUtil.matches(OFFSET, name))
            {
                if (element instanceof LimitElement)
                {
                    return dialect.formatNumber(((LimitElement)element).getOffset());
                }
            }
            else if (PlatformUtil.matches(INSERT_SELECT, name))
            {
                // The four *select names render the whole statement, but only when the element is
                // that statement kind and carries a nested select. For example, an InsertElement
                // with no select gives "".
                if (element instanceof InsertElement && (((InsertElement)element).getSelect() != null))
                {
                    return dialect.formatStatement(element);
                }
            }
            else if (PlatformUtil.matches(UPDATE_SELECT, name))
            {
                if (element instanceof UpdateElement && (((UpdateElement)element).getSelect() != null))
                {
                    return dialect.formatStatement(element);
                }
            }
            else if (PlatformUtil.matches(UPSERT_SELECT, name))
            {
                if (element instanceof UpsertElement && (((UpsertElement)element).getSelect() != null))
                {
                    return dialect.formatStatement(element);
                }
            }
            else if (PlatformUtil.matches(DELETE_SELECT, name))
            {
                if (element instanceof DeleteElement && (((DeleteElement)element).getSelect() != null))
                {
                    return dialect.formatStatement(element);
                }
            }
            else if (PlatformUtil.matches(BULK_OPERATION_COLUMNS, name))
            {
                // For insert, update and upsert, the element's own select columns are listed,
                // while a delete lists the columns of its nested select.
                if (element instanceof InsertElement && (((InsertElement)element).getSelect() != null))
                {
                    return dialect.formatSelectList(element.getSelectColumns());
                }
                else if (element instanceof UpdateElement && (((UpdateElement)element).getSelect() != null))
                {
                    return dialect.formatSelectList(element.getSelectColumns());
                }
                else if (element instanceof UpsertElement && (((UpsertElement)element).getSelect() != null))
                {
                    return dialect.formatSelectList(element.getSelectColumns());
                }
                else if (element instanceof DeleteElement && (((DeleteElement)element).getSelect() != null))
                {
                    return dialect.formatSelectList(((DeleteElement)element).getSelect().getSelectColumns());
                }
            }
            else if (PlatformUtil.matches(TEMP_TABLE_COLUMNS, name))
            {
                // Here every statement kind lists its nested select's columns. The checks run
                // insert, delete, update, upsert, and the first match wins.
                if (element instanceof InsertElement && (((InsertElement)element).getSelect() != null))
                {
                    return dialect.formatSelectList(((InsertElement)element).getSelect().getSelectColumns());
                }
                else if (element instanceof DeleteElement && (((DeleteElement)element).getSelect() != null))
                {
                    return dialect.formatSelectList(((DeleteElement)element).getSelect().getSelectColumns());
                }
                else if (element instanceof UpdateElement && (((UpdateElement)element).getSelect() != null))
                {
                    return dialect.formatSelectList(((UpdateElement)element).getSelect().getSelectColumns());
                }
                else if (element instanceof UpsertElement && (((UpsertElement)element).getSelect() != null))
                {
                    return dialect.formatSelectList(((UpsertElement)element).getSelect().getSelectColumns());
                }
            }
            else if (PlatformUtil.matches(NULL_UPDATES, name))
            {
                // A new NullUpdateFormatter renders the element on each request.
                return new NullUpdateFormatter().format(element);
            }
            else if (PlatformUtil.matches(IS_SCHEMA_ONLY, name))
            {
                return (mode == 2) ? "True" : "False";
            }
        }

        // Reached when the element is null, no name matches, or a matched branch's condition
        // fails.
        return "";
    }

//#endregion
}
