package SeldaLor;

/**
 * The query of a statement: its text, its parse as a ParsedQuery, and what kind of query it is (as
 * a statement source it gives the engine its text and its statement element); and the same query
 * over one table as the REST feed reader reads it: the table, the WHERE, the ORDER BY, the select
 * list, TOP/LIMIT and OFFSET, with the values of its literals and parameters. The query is also its
 * own request and statement view (getRequest and getStatement give it back).
 */
public class SqlQuery extends SqlSource {
    private final ParsedQuery parsed;
    private final QueryType type;
    private final BaseElement statement;
    private final ParamList parameters;
    private final DateContext context;
    /** The parsed query the engine handed to a table's source, or null. */
    private final ParsedQuery given;

    /**
     * The parse is a ParsedQuery, or the statement element it is the parse of (wrapped in one);
     * null for text that is not parsed.
     */
    public SqlQuery(String text, Object parsed, QueryType type) {
        // The element is worked out both here and for the statement field, since super must be
        // called first.
        super(text, elementOf(parsed), null);
        // Any other kind of parse object, or null, leaves the query with no parse.
        this.parsed = parsed instanceof ParsedQuery ? (ParsedQuery) parsed
                : parsed instanceof BaseElement ? new ParsedQuery((BaseElement) parsed) : null;
        this.type = type;
        this.statement = elementOf(parsed);
        this.parameters = new ParamList();
        // With no context and no query from the engine, evaluate uses a fresh ExprEvaluator over
        // the empty parameter list.
        this.context = null;
        this.given = null;
    }

    /**
     * fromText uses this constructor. The element is null when the text did not parse, and the
     * error holds the reason.
     */
    private SqlQuery(String text, BaseElement element, Exception error) {
        super(text, element, error);
        this.parsed = element == null ? null : new ParsedQuery(element);
        this.type = typeOf(element);
        this.statement = element;
        this.parameters = new ParamList();
        this.context = null;
        this.given = null;
    }

    public SqlQuery(BaseElement statement, ParamList parameters, DateContext context) {
        super(null, statement, null);
        this.statement = statement;
        // Null parameters become an empty list, so evaluation never sees null.
        this.parameters = parameters == null ? new ParamList() : parameters;
        this.context = context;
        this.parsed = statement == null ? null : new ParsedQuery(statement);
        this.type = typeOf(statement);
        this.given = null;
    }

    /**
     * The query the engine hands to a table's source: its values are computed as the parsed query
     * computes them, and when the engine does not let the source run it whole, its ORDER BY, TOP
     * and OFFSET are the engine's to apply.
     */
    public SqlQuery(ParsedQuery parsed) {
        super(null, parsed.getStatement(), null);
        this.statement = parsed.getStatement();
        this.parameters = new ParamList();
        this.context = null;
        this.parsed = parsed;
        this.type = typeOf(statement);
        // A non-null given marks a query the engine handed over, and whole() and evaluate depend
        // on it.
        this.given = parsed;
    }

    private static QueryType typeOf(BaseElement element) {
        // The CacheQuery check comes first, so an element that is both a CacheQuery and a
        // QueryStatement counts as CACHE.
        return element instanceof CacheQuery ? QueryType.CACHE : element instanceof QueryStatement ? QueryType.SELECT : QueryType.UNPARSED;
    }

    private static BaseElement elementOf(Object parsed) {
        return parsed instanceof ParsedQuery ? ((ParsedQuery) parsed).getStatement() : parsed instanceof BaseElement ? (BaseElement) parsed : null;
    }

    /** The text with its parse; a text that does not parse keeps the error and has no parse. */
    public static SqlQuery fromText(String sql) {
        SqlSource s = SqlSource.fromText(sql);
        // On an error the element is dropped, even when the parser produced one.
        return new SqlQuery(sql, s.getError() == null ? s.getBaseElement() : null, s.getError());
    }

    /** The parse, or null when the text was not parsed (or did not parse). */
    public ParsedQuery getParsed() {
        return parsed;
    }

    public QueryType getType() {
        return type;
    }

    /** The query object of a run: a SqlQuery, or a ParsedQuery the engine gave. */
    public static SqlQuery of(Object query) throws InfoException {
        if (query instanceof SqlQuery) {
            return (SqlQuery) query;
        }
        if (query instanceof ParsedQuery) {
            return new SqlQuery((ParsedQuery) query);
        }
        throw new InvalidRequestException("The request has no query to run.");
    }

    /** True unless the engine keeps part of the query (its ORDER BY, TOP, aggregates) to itself. */
    public boolean whole() {
        // A query that did not come from the engine is always whole.
        return given == null || given.isComplete();
    }

    /** The query of one SQL statement; a statement that doesn't parse gives an invalid-request error. */
    public static SqlQuery parse(String sql) throws InfoException {
        try {
            SqlSource source = SqlSource.fromSql(sql);
            if (source.getError() != null) {
                // InfoExceptions pass through unchanged. Any other failure is wrapped as an
                // invalid request below.
                throw source.getError();
            }
            return new SqlQuery(source.getBaseElement(), (ParamList) null, null);
        } catch (InfoException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidRequestException(e);
        }
    }

    public SqlQuery getRequest() {
        return this;
    }

    public SqlQuery getStatement() {
        return this;
    }

    public BaseElement getElement() {
        return statement;
    }

    public ParamList getParameters() {
        return parameters;
    }

    public QualifiedName getTable() {
        QualifiedName t = statement.getTable();
        return t != null ? t : statement.getTarget();
    }

    public String getTableName() {
        QualifiedName t = getTable();
        return t == null ? null : t.getName();
    }

    /** The WHERE of the statement, or null. */
    public TranslatedExpression getWhere() {
        return statement.getCriteria();
    }

    /** The items of the select list: AllColumns for *, a ColumnAssignment per column named, else the expression. */
    public CacheMap<CacheEntry> getColumns() {
        CacheMap<CacheEntry> out = new CacheMap<>();
        for (Expression e : statement.getSelectList()) {
            out.add(e);
        }
        return out;
    }

    public ExpressionList<Expression> getSelectList() {
        return statement.getSelectList();
    }

    public CacheMap<SortItem> getOrderBy() {
        // When the engine keeps part of the query to itself, the ORDER BY is left out so the
        // source does not apply it.
        return statement instanceof QueryStatement && whole() ? ((QueryStatement) statement).getOrderBy() : new CacheMap<>();
    }

    /** The TOP or LIMIT as a number, or -1 when there is none or it has no value. */
    public int getTop() {
        if (!(statement instanceof QueryStatement) || !whole()) {
            return -1;
        }
        QueryStatement q = (QueryStatement) statement;
        // LIMIT is used over TOP when both are present.
        return toInt(q.getLimit() != null ? q.getLimit() : q.getTop());
    }

    /** The OFFSET as a number, or -1. */
    public int getSkip() {
        return statement instanceof QueryStatement && whole() ? toInt(((QueryStatement) statement).getOffset()) : -1;
    }

    private int toInt(TranslatedExpression e) {
        if (e == null) {
            return -1;
        }
        try {
            Object v = evaluate(e);
            // Evaluation that fails or gives no number reads as -1, the same as having no limit.
            return v == null ? -1 : PlatformUtil.toInt(String.valueOf(v), -1);
        } catch (Exception ex) {
            return -1;
        }
    }

    /** True for a literal or a parameter, ? or @name (or arithmetic of them), which has a value before any row is read. */
    public static boolean isValue(TranslatedExpression e) {
        // a named parameter (@name) is a VariableExpression
        if (e instanceof ParameterExpression || e instanceof TypedLiteral || e instanceof VariableExpression) {
            return true;
        }
        if (e instanceof OperatorExpression) {
            // Arithmetic counts only when both sides are values. A missing side, such as a null
            // left operand, makes the whole expression not a value.
            return isValue(((OperatorExpression) e).getLeft()) && isValue(((OperatorExpression) e).getRight());
        }
        return false;
    }

    /** A value as text: a whole number without its ".0". */
    public String text(Object v) {
        // For example, 5.0 gives 5 and 5.5 stays 5.5. Infinities and NaN keep their usual text.
        if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && !Double.isInfinite((Double) v)) {
            return String.valueOf(((Double) v).longValue());
        }
        // Null stays null rather than becoming the text "null".
        return v == null ? null : String.valueOf(v);
    }

    /** The value of a literal or parameter (or an expression of them) with the statement's parameters. */
    public Object evaluate(TranslatedExpression e) throws Exception {
        // A query the engine gave has its values computed by that parsed query.
        if (given != null) {
            return given.evaluate(e);
        }
        return new ExprEvaluator(new EvalContext(context, parameters), null).eval(e, null);
    }
}
