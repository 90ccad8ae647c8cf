package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * A SELECT over one SharePoint table as the readers see it: the table's name, the columns asked
 * for (WildcardColumn or NamedColumn), the WHERE and ORDER BY handed to the site, and the row
 * limit. Values of literals and parameters are computed with the statement's parameters. The
 * query is its own table and target: getTable and getTarget give the query back. Of an INSERT,
 * UPDATE or DELETE it gives the entity set written, the filter and the values set.
 */
public class ParsedQuery extends QueryRequest {
	private final BaseElement statement;
	private final ParamList parameters;
	private final DateContext context;
	private final boolean complete;
	private final boolean checking;
	private EntitySet entitySet;

	/** The statement, its parameters (null to check what the site can take before they have values), the connection it runs in, and whether the site runs it whole (ORDER BY and LIMIT too). */
	public ParsedQuery(BaseElement statement, ParamList parameters, DateContext context, boolean complete) {
		this.statement = statement;
		// A null parameter list means checking mode. In that mode a bare parameter evaluates to
		// "?".
		this.checking = parameters == null;
		// An empty list stands in, so evaluation never gets a null list.
		this.parameters = parameters == null ? new ParamList() : parameters;
		this.context = context;
		this.complete = complete;
	}

	/** A query handed to the rewriters: its root statement, with no parameters or connection. */
	public ParsedQuery(BaseElement root) {
		this(root, null, null, false);
	}

	/** The root statement (the same as getStatement). */
	public BaseElement getRoot() {
		return statement;
	}

	public BaseElement getStatement() {
		return statement;
	}

	public ParsedQuery getTable() {
		return this;
	}

	public ParsedQuery getTarget() {
		return this;
	}

	public QualifiedName getQualifiedName() {
		return statement == null ? null : statement.getTable();
	}

	public QualifiedName getTableName() {
		return getQualifiedName();
	}

	/** The name the list goes by in the query when it is this query's table, else the name given. */
	public String getListInfo(String name) {
		QualifiedName qn = getQualifiedName();
		return qn != null && qn.getName() != null && qn.getName().equalsIgnoreCase(name) ? qn.getName() : name;
	}

	/** True when the site runs the whole query, its ORDER BY and LIMIT included. */
	public boolean isComplete() {
		return complete;
	}

	/** The columns of the select list: a WildcardColumn for *, a NamedColumn for each column named. */
	public CacheMap<CacheEntry> getColumns() {
		CacheMap<CacheEntry> out = new CacheMap<>();
		for (Expression e : statement.getSelectList()) {
			if (e instanceof AllColumns) {
				// A * takes one WildcardColumn whatever the FROM list holds.
				out.add(new WildcardColumn("*", "*"));
			} else if (e instanceof ColumnAssignment) {
				out.add(new NamedColumn(((ColumnAssignment) e).getColumnName()));
			} else {
				// For any other select item, only the ColumnAssignments among its children are
				// listed; literals add no column.
				for (TranslatedExpression r : ExprEvaluator.children(e)) {
					if (r instanceof ColumnAssignment) {
						out.add(new NamedColumn(((ColumnAssignment) r).getColumnName()));
					}
				}
			}
		}
		return out;
	}

	public TranslatedExpression getCriteria() {
		return statement.getCriteria();
	}

	@Override
	public TranslatedExpression getFilter() {
		return getCriteria();
	}

	/** The SET list of an UPDATE; the columns of an INSERT. */
	@Override
	public CacheMap<CacheEntry> getExpressions() {
		return statement instanceof UpdateStatement ? ((UpdateStatement) statement).getSetList()
				: statement instanceof RowsStatement ? ((RowsStatement) statement).getColumns() : new CacheMap<>();
	}

	@Override
	public Options getOptions() {
		return statement.getOptions();
	}

	@Override
	public String getSourceName() {
		return statement.getTable() != null ? statement.getTable().getName() : statement.getTableName();
	}

	@Override
	public QualifiedName getSourceDef() {
		return statement.getTable() != null ? statement.getTable() : new QualifiedName(statement.getTableName());
	}

	/**
	 * The entity set an INSERT writes: its table and columns. The rows of a VALUES list of more than
	 * one row come from a #temp table that holds them (as text), which the writer drops when done.
	 */
	public EntitySet getEntitySet() throws InfoException {
		if (!(statement instanceof RowsStatement)) {
			return null;
		}
		// Built once and then cached. The temp table below is created only on the first call.
		if (entitySet == null) {
			RowsStatement st = (RowsStatement) statement;
			EntitySet source = null;
			// A single-row VALUES has no source set, and its values are written directly.
			if (st.getRows().size() > 1) {
				// The identity hash in hex plus nanoTime keeps the names of two queries, or of one
				// query called again, apart.
				String name = "#temp_" + Integer.toHexString(System.identityHashCode(this)) + "_" + System.nanoTime();
				Table rows = TempTables.createTable(name, true);
				for (CacheEntry c : st.getColumns()) {
					// Every column is VARCHAR because each value is stored as the text from
					// valueText.
					rows.addColumn(new Column(name, c instanceof ColumnAssignment ? ((ColumnAssignment) c).getColumnName() : c.getName(), java.sql.Types.VARCHAR));
				}
				try {
					for (TranslatedExpression[] r : st.getRows()) {
						Object[] values = new Object[r.length];
						for (int i = 0; i < r.length; i++) {
							values[i] = valueText(evaluate(r[i]));
						}
						rows.addRow(values);
					}
				} catch (Exception e) {
					// On any failure the half-filled table is dropped before the error is thrown
					// as an InvalidRequestException.
					TempTables.dropTable(name);
					throw new InvalidRequestException(e);
				}
				source = new EntitySet(new QualifiedName(name), st.getColumns(), null);
			}
			// source stays null for a single row. The outer set always names the statement's own
			// table.
			entitySet = new EntitySet(getSourceDef(), st.getColumns(), source);
		}
		return entitySet;
	}

	/** A value as the service takes it in text: a timestamp in ISO form, a whole double without ".0". */
	public static String valueText(Object v) {
		if (v instanceof java.sql.Timestamp) {
			// LocalDateTime text has a 'T' between date and time, and leaves the seconds out when
			// they and the nanos are zero.
			return ((java.sql.Timestamp) v).toLocalDateTime().toString();
		}
		// 3.0 gives "3" and 3.5 stays "3.5". Infinities are excluded because rint returns them
		// unchanged. NaN fails the equality and falls through.
		if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && !Double.isInfinite((Double) v)) {
			return String.valueOf(((Double) v).longValue());
		}
		// null stays null and is not turned into the text "null".
		return v == null ? null : String.valueOf(v);
	}

	/** The WHERE as the per-table URL templates of the REST reader read it. */
	public FilterExpression getWhereClause() {
		return new FilterExpression(statement.getCriteria(), this);
	}

	/** The ORDER BY items, when the site is to sort. */
	public CacheMap<SortItem> getOrderBy() {
		// When the site does not run the whole query, no ORDER BY is handed over, and the caller
		// sorts.
		return complete && statement instanceof QueryStatement ? ((QueryStatement) statement).getOrderBy() : new CacheMap<>();
	}

	/** The LIMIT (or TOP) as text when the site runs the whole query and there is one, else null. */
	public String getRowLimitText() {
		if (!complete || !(statement instanceof QueryStatement)) {
			return null;
		}
		QueryStatement q = (QueryStatement) statement;
		// LIMIT wins when both LIMIT and TOP are given.
		TranslatedExpression limit = q.getLimit() != null ? q.getLimit() : q.getTop();
		if (limit == null) {
			return null;
		}
		try {
			Object v = evaluate(limit);
			return v == null ? null : ValueConverter.toText(v, null);
		} catch (Exception e) {
			return null;
		}
	}

	/** The row limit, or -1 for none. */
	public int getRowLimit() {
		return PlatformUtil.toInt(getRowLimitText(), -1);
	}

	/** The value of a literal or parameter (or of an expression of them); while checking, a parameter's is "?". */
	public Object evaluate(TranslatedExpression e) throws Exception {
		// Only a bare parameter is replaced. A parameter inside a larger expression is evaluated
		// against the empty list.
		if (checking && e instanceof ParameterExpression) {
			return "?";
		}
		// A new evaluator on each call, built with the connection's context and the statement's
		// parameters.
		return new ExprEvaluator(new EvalContext(context, parameters), null).eval(e, null);
	}

	/**
	 * The parts of a clause of the root query: for Grouping one GroupingState per GROUP BY item
	 * (PROJECTED when the select list holds it); for Join the AND-ed parts of inner-join ON
	 * conditions that read one FROM item only (filters that may move to WHERE);
	 * for CRITERIA the AND-ed conditions of WHERE; for HAVING its condition. Empty otherwise.
	 */
	public List<Object> getClauses(ClauseType type) {
		List<Object> out = new ArrayList<>();
		if (!(statement instanceof QueryStatement)) {
			return out;
		}
		QueryStatement q = (QueryStatement) statement;
		switch (type) {
		case Grouping:
			for (TranslatedExpression g : q.getGroupBy()) {
				out.add(isProjected(q, g) ? GroupingState.PROJECTED : GroupingState.HIDDEN);
			}
			break;
		case Join:
			for (QualifiedName t : q.getTables()) {
				// Only INNER joins qualify. Moving an outer join's ON condition to WHERE would
				// change which rows are kept with nulls.
				if (t.getJoinCondition() != null && JoinType.of(t.getJoinType()) == JoinType.INNER) {
					List<TranslatedExpression> conjuncts = new ArrayList<>();
					// "a.x = 1 AND a.y = 2" gives two parts, and each part is judged on its own.
					Decomposer.splitAnd(t.getJoinCondition(), conjuncts);
					for (TranslatedExpression c : conjuncts) {
						if (readsOneItem(c, q)) {
							out.add(c);
						}
					}
				}
			}
			break;
		case CRITERIA:
			List<TranslatedExpression> parts = new ArrayList<>();
			// A query with no WHERE gives an empty list, as far as splitAnd adds nothing for null.
			Decomposer.splitAnd(q.getCriteria(), parts);
			out.addAll(parts);
			break;
		case HAVING:
			if (q.getHaving() != null) {
				out.add(q.getHaving());
			}
			break;
		default:
			break;
		}
		return out;
	}

	/** True when every column of the condition is qualified with the same FROM item, and it holds no sub-query. */
	private static boolean readsOneItem(TranslatedExpression c, QueryStatement q) {
		java.util.Set<String> items = new java.util.HashSet<>();
		// False for an unqualified column, a sub-query, no column at all, or columns of two FROM
		// items.
		if (!collectQualifiers(c, items) || items.size() != 1) {
			return false;
		}
		String key = items.iterator().next();
		for (QualifiedName t : q.getTables()) {
			// The qualifier must also name a FROM item of this query (case ignored); a qualifier
			// from outside gives false.
			if (key.equalsIgnoreCase(t.getKey())) {
				return true;
			}
		}
		return false;
	}

	private static boolean collectQualifiers(TranslatedExpression e, java.util.Set<String> out) {
		if (e instanceof SubqueryExpression) {
			return false;
		}
		if (e instanceof ColumnAssignment) {
			String t = ((ColumnAssignment) e).getTableName();
			if (t == null) {
				return false;
			}
			// Lowercased, so "T.a" and "t.b" count as one FROM item.
			out.add(t.toLowerCase());
		}
		for (TranslatedExpression child : ExprEvaluator.children(e)) {
			if (!collectQualifiers(child, out)) {
				return false;
			}
		}
		return true;
	}

	private static boolean isProjected(QueryStatement q, TranslatedExpression g) {
		// Group items are matched by their printed text with case ignored, or by alias or column
		// name.
		String text = String.valueOf(g);
		for (Expression e : q.getSelectList()) {
			// A SELECT * projects every GROUP BY item.
			if (e instanceof AllColumns || String.valueOf(e).equalsIgnoreCase(text)
					|| g instanceof ColumnAssignment && e.hasAlias() && e.getAlias().equalsIgnoreCase(((ColumnAssignment) g).getColumnName())) {
				return true;
			}
			if (e instanceof ColumnAssignment && g instanceof ColumnAssignment
					&& ((ColumnAssignment) e).getColumnName().equalsIgnoreCase(((ColumnAssignment) g).getColumnName())) {
				return true;
			}
		}
		return false;
	}
	// ---- a CACHE statement (CacheQuery) as CacheStatement reads it; for other statements the
	// element is the statement itself and the flags are off

	private CacheQuery cache() {
		// null for any statement that is not a CACHE statement, so each flag below is false and
		// each value null.
		return statement instanceof CacheQuery ? (CacheQuery) statement : null;
	}

	/** What the CACHE statement reads from the source (its SELECT, DELETE or passthrough text), else the statement. */
	public BaseElement getElement() {
		// For a CACHE statement, what it reads; for any other statement, the statement itself.
		return cache() != null ? cache().getBody() : statement;
	}

	public boolean isBegin() {
		return cache() != null && cache().isBegin();
	}

	public boolean isCommit() {
		return cache() != null && cache().isCommit();
	}

	public boolean isRollback() {
		return cache() != null && cache().isRollback();
	}

	public boolean isRename() {
		return cache() != null && cache().isRename();
	}

	public boolean isExternal() {
		return cache() != null && cache().isExternal();
	}

	public boolean isNoPrimary() {
		return cache() != null && cache().isNoPrimary();
	}

	public boolean isTruncating() {
		return cache() != null && cache().isTruncating();
	}

	public boolean isDeleteFlagged() {
		return cache() != null && cache().isDeleteFlagged();
	}

	public boolean isUpdate() {
		return cache() != null && cache().isUpdate();
	}

	public String getTransactionId() {
		return cache() != null ? cache().getTransactionId() : null;
	}

	/** The new name of a CACHE RENAME. */
	public String getNewName() {
		return cache() != null ? cache().getNewName() : null;
	}

	/** The name = value options of a CACHE statement (empty for other statements). */
	public CacheMap<ParameterEntry> getParameters() {
		// A new empty map on each call for other statements.
		return cache() != null ? cache().getCacheParameters() : new CacheMap<>();
	}
}
