package SeldaLor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The client side of the engine. It reads each table of a SELECT from the data source, handing
 * down the WHERE conditions the source can take (per the evaluation of the query), and does the
 * rest itself: joins, the whole filter, grouping and aggregates, HAVING, the select list with its
 * expressions and functions, DISTINCT, ORDER BY, OFFSET and LIMIT, and UNION.
 */
public class Decomposer {
	private final BaseElement element;
	private final DateContext context;
	private final Policy policy;
	private EvalResult evaluation;
	private boolean clientOnly = true;
	private ClauseType plan = ClauseType.NONE;
	/** The WHERE conjuncts handed to the source, per FROM item. */
	private final Map<QualifiedName, List<TranslatedExpression>> pushed = new IdentityHashMap<>();

	public Decomposer(QueryTree tree, DateContext context, Policy policy) {
		this(tree instanceof BaseElement ? (BaseElement) tree : null, context, policy);
	}

	public Decomposer(BaseElement element, DateContext context, Policy policy) {
		this.element = withJoinsRewritten(element);
		this.context = context;
		this.policy = policy == null ? Policy.DEFAULT : policy;
		try {
			expandDateRanges(this.element);
		} catch (Exception e) {
			prepareError = e;
		}
	}

	/**
	 * A chain of inner joins over tables goes through the JoinRewriter: the parts of its ON
	 * conditions that read one table move to WHERE, where the source may take them.
	 */
	private static BaseElement withJoinsRewritten(BaseElement e) {
		if (!(e instanceof QueryStatement) || e instanceof DerivedSelect) {
			return e;
		}
		QueryStatement q = (QueryStatement) e;
		if (q.getUnion() != null || q.getTables().size() < 2) {
			return e;
		}
		for (QualifiedName t : q.getTables()) {
			JoinType j = JoinType.of(t.getJoinType());
			if (t.isSubquery() || t.getFunction() != null || j != JoinType.INNER && j != JoinType.CROSS) {
				return e;
			}
		}
		BaseReference ref = BaseReference.of(q);
		try {
			return new JoinRewriter(new QueryBlock(ref)).rewrite(ref);
		} catch (Exception ex) {
			// a chain the pass cannot take runs as it was written
			return e;
		}
	}

	/** An error found while the query was prepared; raised when it runs. */
	private Exception prepareError;

	/** Relative date ranges in WHERE become comparisons, before the source is asked what it can take. */
	private void expandDateRanges(BaseElement e) throws Exception {
		for (QueryStatement q = e instanceof QueryStatement ? (QueryStatement) e : null; q != null; q = q.getUnion()) {
			q.setWhere(DateRange.expand(q.getCriteria(), context));
		}
	}

	/**
	 * Takes the evaluation of the query: with clientOnly nothing but the tables is read from the
	 * source; otherwise the WHERE conditions the source can take are handed down.
	 */
	public void setEvaluation(EvalResult evaluation, boolean clientOnly) {
		this.evaluation = evaluation;
		this.clientOnly = clientOnly;
		pushed.clear();
		plan = ClauseType.NONE;
		if (!clientOnly && element instanceof QueryStatement) {
			planPushdown((QueryStatement) element);
		}
	}

	public EvalResult getEvaluation() {
		return evaluation;
	}

	/** How far the query goes to the source. */
	public ClauseType getPlan() {
		return plan;
	}

	/** The WHERE conditions handed to the source for a FROM item. */
	public List<TranslatedExpression> getPushed(QualifiedName item) {
		List<TranslatedExpression> l = pushed.get(item);
		return l == null ? new ArrayList<>() : l;
	}

	/** Runs the query as planned; null when no evaluation was set (the caller then runs it whole on the client). */
	public Table run(Connection conn, ParamList parameters, int pageSize, DataAccess access, DateContext ctx) throws Exception {
		if (evaluation == null) {
			return null;
		}
		return execute(conn, parameters, pageSize, access);
	}

	/** Runs the query on the client, reading its tables through the access. */
	public Table execute(Connection conn, ParamList parameters, int pageSize, DataAccess access) throws Exception {
		if (prepareError != null) {
			throw prepareError;
		}
		if (!(element instanceof QueryStatement)) {
			throw ErrorFactory.create("QueryException", "Only SELECT statements can be run on the client.");
		}
		return new Runner(conn, parameters, pageSize, access).query((QueryStatement) element, null);
	}

	/**
	 * The FullClientFilter analysis splits the WHERE between the source and the client; each
	 * condition the source is given goes to the one FROM item it reads, and the CriteriaRewriter
	 * then drops from it what that table cannot filter on.
	 */
	private void planPushdown(QueryStatement q) {
		if (q.getUnion() != null || q.getCriteria() == null || evaluation.isUnsupported(PartialClause.WHERE)) {
			return;
		}
		FilterPlan filters = new FullClientFilter().plan(q, context, evaluation);
		Map<QualifiedName, List<TranslatedExpression>> byItem = new IdentityHashMap<>();
		for (TranslatedExpression c : filters.getSourceFilters()) {
			TranslatedExpression x = FilterAnalyzer.withoutPseudoColumns(c);
			QualifiedName target = x.isLiteral() ? null : targetOf(x, q);
			if (target != null && !target.isSubquery()) {
				byItem.computeIfAbsent(target, k -> new ArrayList<>()).add(x);
			}
		}
		for (Map.Entry<QualifiedName, List<TranslatedExpression>> e : byItem.entrySet()) {
			QualifiedName item = e.getKey();
			Hashtable<String, TableDef> tables = new Hashtable<>();
			try {
				Table t = SchemaCache.getTable(new SourceProperties(context), item.getName());
				tables.put(PlatformUtils.toUpperKey(item.getFullName()), new TableDef(t.getColumns()));
			} catch (InfoException ex) {
				// columns not known: the rewriter keeps every condition
			}
			BaseReference probe = new BaseReference((QualifiedName) item.clone());
			probe.setWhere(joinAnd(e.getValue()));
			try {
				TranslatedExpression where = new CriteriaRewriter(tables, item).rewrite(probe).getCriteria();
				if (where != null) {
					pushed.put(item, new ArrayList<>(Arrays.asList(where)));
					plan = ClauseType.CRITERIA;
				}
			} catch (Exception ex) {
				// a condition the rewriter cannot take stays with the client
			}
		}
	}

	static void splitAnd(TranslatedExpression e, List<TranslatedExpression> out) {
		if (e instanceof LogicalExpression && ((LogicalExpression) e).getOperator() == LogicalOperator.And) {
			splitAnd(((LogicalExpression) e).getLeft(), out);
			splitAnd(((LogicalExpression) e).getRight(), out);
		} else if (e instanceof Predicate) {
			splitAnd(((Predicate) e).getCondition(), out);
		} else if (e != null) {
			out.add(e);
		}
	}

	/** The one FROM item all columns of the condition belong to, or null. */
	static QualifiedName targetOf(TranslatedExpression c, QueryStatement q) {
		List<ColumnAssignment> refs = new ArrayList<>();
		if (!collectColumns(c, refs)) {
			return null;
		}
		QualifiedName target = null;
		for (ColumnAssignment r : refs) {
			QualifiedName t = null;
			if (r.getTableName() == null) {
				if (q.getTables().size() != 1) {
					return null;
				}
				t = q.getTables().get(0);
			} else {
				for (QualifiedName x : q.getTables()) {
					if (r.getTableName().equalsIgnoreCase(x.getKey()) || r.getTableName().equalsIgnoreCase(x.getName())) {
						t = x;
					}
				}
			}
			if (t == null || target != null && target != t) {
				return null;
			}
			target = t;
		}
		return target != null ? target : q.getTables().isEmpty() ? null : q.getTables().get(0);
	}

	/** Collects the column references; false when the condition holds a sub-query or an aggregate. */
	private static boolean collectColumns(TranslatedExpression e, List<ColumnAssignment> refs) {
		if (e instanceof SubqueryExpression || e instanceof FunctionExpression && FunctionRegistry.isAggregate(e.getName())) {
			return false;
		}
		if (e instanceof ComparisonExpression && ((ComparisonExpression) e).getRight() instanceof SubqueryExpression) {
			return false;
		}
		if (e instanceof ColumnAssignment) {
			refs.add((ColumnAssignment) e);
		}
		for (TranslatedExpression child : ExprEvaluator.children(e)) {
			if (!collectColumns(child, refs)) {
				return false;
			}
		}
		return true;
	}

	static TranslatedExpression joinAnd(List<TranslatedExpression> list) {
		TranslatedExpression r = null;
		for (TranslatedExpression e : list) {
			r = r == null ? (TranslatedExpression) e.clone() : new BinaryCondition(r, LogicalOperator.And, (TranslatedExpression) e.clone());
		}
		return r;
	}

	/** One output row: its values and the frame it was computed in (for ORDER BY). */
	private static final class OutRow {
		final Object[] values;
		final RowFrame frame;

		OutRow(Object[] values, RowFrame frame) {
			this.values = values;
			this.frame = frame;
		}
	}

	private final class Runner implements ExprEvaluator.SubqueryRunner {
		private final Connection conn;
		private final ParamList parameters;
		private final int pageSize;
		private final DataAccess access;
		private final ExprEvaluator eval;

		Runner(Connection conn, ParamList parameters, int pageSize, DataAccess access) {
			this.conn = conn;
			this.parameters = parameters == null ? new ParamList() : parameters;
			this.pageSize = pageSize;
			this.access = access;
			this.eval = new ExprEvaluator(new EvalContext(context, this.parameters), this);
		}

		@Override
		public Table run(QueryStatement query, RowFrame outer) throws Exception {
			return query(query, outer);
		}

		Table query(QueryStatement q, RowFrame outer) throws Exception {
			TranslatedExpression where = FilterAnalyzer.withoutPseudoColumns(q.getCriteria());
			if (where != q.getCriteria()) {
				q = (QueryStatement) q.clone();
				q.setWhere(where);
			}
			if (q.getUnion() == null && !q.getGroupBy().isEmpty() && !(q instanceof DerivedSelect)) {
				// a grouped query runs as a grouping inner query and an outer query that reduces it
				BaseReference ref = BaseReference.of(q);
				q = new AggregateRewriter(new ParsedQuery(ref)).rewrite(ref);
			}
			q = resolved(q);
			if (q.getUnion() == null) {
				return select(q, outer, true);
			}
			prepareUnion(q);
			Table result = select(q, outer, false);
			QueryStatement prev = q;
			QueryStatement last = q;
			for (QueryStatement b = q.getUnion(); b != null; b = b.getUnion()) {
				Table t = select(b, outer, false);
				if (t.getColumnCount() != result.getColumnCount()) {
					throw ErrorFactory.create("QueryException", "The queries of a UNION must have the same number of columns ({0} and {1}).",
							result.getColumnCount(), t.getColumnCount());
				}
				result.getRows().addAll(t.getRows());
				if (!prev.isUnionAll()) {
					distinct(result.getRows());
				}
				prev = b;
				last = b;
			}
			List<OutRow> out = new ArrayList<>();
			List<Column> cols = Arrays.asList(result.getColumns());
			for (Object[] r : result.getRows()) {
				out.add(new OutRow(r, new RowFrame(cols, r, outer)));
			}
			return finish(last, result.getColumns(), out);
		}

		/**
		 * Checks a union through UnionQueryProcessor before its selects run: sides with explicit
		 * select lists must give the same number of columns. A side with a * is counted from its
		 * rows when it runs.
		 */
		private PreparedQuery prepareUnion(QueryStatement q) throws Exception {
			UnionQuery union = new UnionQuery(q);
			for (QueryStatement side : new QueryStatement[] { union.getLeft(), union.getRight() }) {
				for (Expression e : side.getSelectList()) {
					if (e instanceof AllColumns) {
						return null;
					}
				}
			}
			try {
				return new UnionQueryProcessor(new PreparedQuery(), new Metabase(new Catalog(context)), union, new Registry<>()).prepare();
			} catch (InfoException e) {
				throw e;
			} catch (Exception e) {
				throw ErrorFactory.create("QueryException", "{0}", e.getMessage());
			}
		}

		/**
		 * The select with its columns resolved by ColumnQualifier: bare columns qualified with their
		 * table, a bare * expanded per table, ORDER BY positions replaced by their items; an unknown or
		 * ambiguous column of a statement that is not inside another is an error here. A union, a
		 * select the passes built, and one reading a table function or a table whose columns the
		 * source does not tell are left as they are.
		 */
		private QueryStatement resolved(QueryStatement q) throws Exception {
			if (q.getUnion() != null || q instanceof DerivedSelect || q.getTables().isEmpty()) {
				return q;
			}
			Catalog catalog = new Catalog(context);
			for (QualifiedName t : q.getTables()) {
				if (t.getFunction() != null) {
					return q;
				}
				if (!t.isSubquery()) {
					try {
						catalog.getColumns(t.getCatalog(), t.getSchema(), t.getName());
					} catch (InfoException e) {
						return q;
					}
				}
			}
			BaseReference ref = q instanceof BaseReference ? (BaseReference) q.clone() : BaseReference.of(q);
			List<Exception> errors = new ArrayList<>();
			new ColumnQualifier(null, errors).rewrite(ref, catalog);
			if (!errors.isEmpty() && ref.isTopLevel()) {
				throw errors.get(0);
			}
			// the FROM items were copied: the conditions planned for the source go with the copies
			for (int i = 0; i < q.getTables().size() && i < ref.getTables().size(); i++) {
				List<TranslatedExpression> conds = pushed.get(q.getTables().get(i));
				if (conds != null) {
					pushed.put(ref.getTables().get(i), conds);
				}
			}
			return ref;
		}

		/** A SELECT; with withTail its ORDER BY, OFFSET and LIMIT too. */
		private Table select(QueryStatement q, RowFrame outer, boolean withTail) throws Exception {
			if (q.getHaving() != null) {
				CacheMap<CacheEntry> items = new CacheMap<>();
				for (Expression e : q.getSelectList()) {
					items.add(e);
				}
				q = new HavingClauseRewriter(items).rewrite(q);
			}
			List<Column> cols = new ArrayList<>();
			List<Object[]> rows = from(q, outer, cols);
			RowFrame probe = new RowFrame(cols, null, outer);
			ExprEvaluator.validate(q.getCriteria(), probe, null);
			for (TranslatedExpression g : q.getGroupBy()) {
				ExprEvaluator.validate(g, probe, null);
			}
			List<TranslatedExpression> items = new ArrayList<>();
			List<String> labels = new ArrayList<>();
			List<Column> outCols = new ArrayList<>();
			expand(q, cols, items, labels, outCols);
			for (TranslatedExpression e : items) {
				ExprEvaluator.validate(e, probe, null);
			}
			String[] labelArray = labels.toArray(new String[0]);
			if (q.getHaving() != null) {
				ExprEvaluator.validate(q.getHaving(), probe, labelArray);
			}
			for (SortItem s : q.getOrderBy()) {
				ExprEvaluator.validate(s.getExpression(), probe, labelArray);
			}
			List<Object[]> kept = new ArrayList<>();
			for (Object[] r : rows) {
				if (eval.test(q.getCriteria(), new RowFrame(cols, r, outer))) {
					kept.add(r);
				}
			}
			boolean grouped = !q.getGroupBy().isEmpty() || q.getHaving() != null;
			for (TranslatedExpression e : items) {
				grouped |= ExprEvaluator.hasAggregate(e);
			}
			List<OutRow> out = new ArrayList<>();
			if (grouped) {
				Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
				for (Object[] r : kept) {
					RowFrame f = new RowFrame(cols, r, outer);
					List<Object> key = new ArrayList<>();
					for (TranslatedExpression g : q.getGroupBy()) {
						key.add(groupKey(eval.eval(g, f)));
					}
					groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
				}
				if (groups.isEmpty() && q.getGroupBy().isEmpty()) {
					groups.put(new ArrayList<>(), new ArrayList<>());
				}
				for (List<Object[]> g : groups.values()) {
					RowFrame f = new RowFrame(cols, g.isEmpty() ? null : g.get(0), outer);
					f.group = g;
					Object[] values = project(items, f);
					f.outputLabels = labelArray;
					f.output = values;
					if (q.getHaving() == null || eval.test(q.getHaving(), f)) {
						out.add(new OutRow(values, f));
					}
				}
			} else {
				for (Object[] r : kept) {
					RowFrame f = new RowFrame(cols, r, outer);
					Object[] values = project(items, f);
					f.outputLabels = labelArray;
					f.output = values;
					out.add(new OutRow(values, f));
				}
			}
			for (int i = 0; i < outCols.size(); i++) {
				if (outCols.get(i) == null) {
					outCols.set(i, resultColumn(labels.get(i), items.get(i), out, i));
				}
			}
			if (q.isDistinct()) {
				Map<List<Object>, OutRow> seen = new LinkedHashMap<>();
				for (OutRow r : out) {
					seen.putIfAbsent(groupKeyRow(r.values), r);
				}
				out = new ArrayList<>(seen.values());
			}
			Column[] columns = outCols.toArray(new Column[0]);
			if (!withTail) {
				Table t = new Table(columns);
				for (OutRow r : out) {
					t.addRow(r.values);
				}
				return t;
			}
			return finish(q, columns, out);
		}

		/** ORDER BY, OFFSET and LIMIT (or TOP) of the query over the output rows. */
		private Table finish(QueryStatement q, Column[] columns, List<OutRow> out) throws Exception {
			if (!q.getOrderBy().isEmpty()) {
				List<SortItem> sort = q.getOrderBy().getItems();
				Map<Object[], Object[]> keyOf = new IdentityHashMap<>();
				for (OutRow r : out) {
					Object[] k = new Object[sort.size()];
					for (int i = 0; i < k.length; i++) {
						TranslatedExpression e = sort.get(i).getExpression();
						Integer pos = position(e);
						if (pos != null) {
							if (pos < 1 || pos > columns.length) {
								throw ErrorFactory.create("QueryException", "ORDER BY position {0} is not in the select list.", pos);
							}
							k[i] = r.values[pos - 1];
						} else {
							k[i] = eval.eval(e, r.frame);
						}
					}
					keyOf.put(r.values, k);
				}
				Comparator<OutRow> cmp = (a, b) -> {
					Object[] ka = keyOf.get(a.values);
					Object[] kb = keyOf.get(b.values);
					for (int i = 0; i < sort.size(); i++) {
						int c = compareNullsFirst(ka[i], kb[i]);
						if (c != 0) {
							return sort.get(i).isDescending() ? -c : c;
						}
					}
					return 0;
				};
				out.sort(cmp);
			}
			int offset = q.getOffset() == null ? 0 : count(q.getOffset());
			int limit = q.getLimit() != null ? count(q.getLimit()) : q.getTop() != null ? count(q.getTop()) : -1;
			Table t = new Table(columns);
			for (int i = Math.max(0, offset); i < out.size() && (limit < 0 || i < offset + limit); i++) {
				t.addRow(out.get(i).values);
			}
			return t;
		}

		private Integer position(TranslatedExpression e) throws Exception {
			if (e instanceof TypedLiteral && ((TypedLiteral) e).getType() == DataType.NUMBER) {
				return ValueConverter.toInt(((TypedLiteral) e).asString("0"), 0);
			}
			return null;
		}

		private int count(TranslatedExpression e) throws Exception {
			Object v = eval.eval(e, new RowFrame(new ArrayList<>(), null));
			int n = ValueConverter.toInt(v, -1);
			if (n < 0) {
				throw ErrorFactory.create("QueryException", "LIMIT and OFFSET must not be negative.");
			}
			return n;
		}

		private Object[] project(List<TranslatedExpression> items, RowFrame f) throws Exception {
			Object[] values = new Object[items.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = eval.eval(items.get(i), f);
			}
			return values;
		}

		/** The select list with * expanded: the expressions, their labels and (for plain columns) their columns. */
		private void expand(QueryStatement q, List<Column> cols, List<TranslatedExpression> items, List<String> labels,
				List<Column> outCols) throws Exception {
			for (Expression e : q.getSelectList()) {
				if (e instanceof AllColumns) {
					QualifiedName t = e.getQualifier();
					boolean any = false;
					for (Column c : cols) {
						if (t == null || t.getKey().equalsIgnoreCase(c.getTableAlias()) || t.getKey().equalsIgnoreCase(c.getTableName())) {
							ColumnAssignment ref = new ColumnReference(c.getName(), c.getName(), null);
							ref.setQualifier(new QualifiedName(c.getTableAlias()));
							items.add(ref);
							labels.add(c.getName());
							outCols.add(outputColumn(c, c.getName()));
							any = true;
						}
					}
					if (!any && t != null) {
						throw ErrorFactory.create("QueryException", "The table [{0}] is not in the FROM clause.", t.getKey());
					}
					continue;
				}
				items.add(e);
				String label = QueryRewriter.labelOf(e);
				labels.add(label);
				Column src = null;
				if (e instanceof ColumnAssignment) {
					RowFrame probe = new RowFrame(cols, null);
					int i = probe.indexOf(((ColumnAssignment) e).getColumnName(), ((ColumnAssignment) e).getTableName());
					src = i >= 0 ? outputColumn(cols.get(i), label) : null;
				}
				outCols.add(src);
			}
		}

		private Column outputColumn(Column c, String label) {
			Column o = new Column(c);
			o.setName(label);
			o.setLabel(label);
			return o;
		}

		private Column resultColumn(String label, TranslatedExpression e, List<OutRow> out, int i) {
			int type = java.sql.Types.VARCHAR;
			FunctionBase fn = e instanceof FunctionExpression ? FunctionRegistry.get(e.getName()) : null;
			if (e instanceof FunctionExpression && "COUNT".equalsIgnoreCase(e.getName())) {
				type = java.sql.Types.BIGINT;
			} else if (fn != null) {
				ColumnInfo c = functionColumn(fn, (FunctionExpression) e);
				return new Column(-1, "", "", "", "", label, label, c.getDataType(), 0, c.getLength(), c.getPrecision(), c.getScale(), false,
						false, true, true, true, c.isDeterministic(), false, null, null, null);
			} else {
				for (OutRow r : out) {
					if (r.values[i] != null) {
						type = ValueConverter.sqlTypeOf(r.values[i]);
						break;
					}
				}
			}
			return new Column(-1, "", "", "", "", label, label, type, 0, 0, 0, 0, false, false, true, true, true, true, false, null,
					null, null);
		}

		/** The column a function call gives, from the function with its constant arguments. */
		private ColumnInfo functionColumn(FunctionBase fn, FunctionExpression call) {
			ColumnInfo c = null;
			try {
				call = ExprEvaluator.translated(call);
				SqlExpression[] args = new SqlExpression[call.getArguments().size()];
				for (int i = 0; i < args.length; i++) {
					TranslatedExpression a = call.getArguments().get(i);
					args[i] = a.isLiteral() ? SqlExpression.constant(ValueConverter.fromTyped(a.evaluate())) : new SqlExpression(null, null);
				}
				c = fn.createExpression(args).getColumn();
			} catch (Exception ex) {
				// a type the function cannot tell before it runs: the function's own type
			}
			int own = fn.getSqlType() == -99 ? java.sql.Types.VARCHAR : fn.getSqlType();
			return c != null && c.getDataType() != -99 ? c : new ColumnInfo("", fn.getName(), own);
		}

		/** The rows of the FROM clause, joined; cols receives their columns. */
		private List<Object[]> from(QueryStatement q, RowFrame outer, List<Column> cols) throws Exception {
			List<Object[]> rows = new ArrayList<>();
			if (q.getTables().isEmpty()) {
				rows.add(new Object[0]);
				return rows;
			}
			boolean first = true;
			for (QualifiedName item : q.getTables()) {
				Table t = item.isSubquery() ? query(item.getSubquery(), outer) : item.getFunction() != null ? call(q, item) : fetch(item);
				List<Column> itemCols = new ArrayList<>();
				for (Column c : t.getColumns()) {
					Column x = new Column(c);
					x.setTableAlias(item.getKey());
					if (!item.isSubquery()) {
						x.setTableName(item.getName());
					}
					itemCols.add(x);
				}
				List<Object[]> itemRows = read(t);
				if (first) {
					cols.addAll(itemCols);
					rows = itemRows;
					first = false;
				} else {
					rows = join(rows, cols, itemRows, itemCols, item.getJoinType(), item.getJoinCondition(), outer);
					cols.addAll(itemCols);
				}
			}
			return rows;
		}

		private List<Object[]> read(Table t) throws Exception {
			List<Object[]> rows = new ArrayList<>();
			int n = t.getColumns().length;
			while (t.next()) {
				Object[] r = new Object[n];
				for (int i = 0; i < n; i++) {
					r[i] = context == null ? t.getValue(i) : context.handleValue(t.getValue(i));
				}
				rows.add(r);
			}
			t.close();
			return rows;
		}

		/** Runs a table function of the FROM clause (ExecSP) on this connection. */
		private Table call(QueryStatement q, QualifiedName item) throws Exception {
			TableFunction f = TableFunction.of(item.getFunction().getName(), access.getConnection() instanceof ConnectionProperties ? (ConnectionProperties) access.getConnection() : null);
			if (f == null) {
				throw ErrorFactory.create("QueryException", "The table function {0} is not supported.", item.getFunction().getName());
			}
			f.bind(new TableFunctionQuery(q, item.getFunction()), new ProcedureConnection(access, context, parameters));
			return f.execute(1);
		}

		/** Reads a table from the source, with the WHERE conditions planned for it. */
		private Table fetch(QualifiedName item) throws Exception {
			BaseReference ref = new BaseReference(new QualifiedName(item.getCatalog(), item.getSchema(), item.getName(), item.getAlias()));
			List<TranslatedExpression> conds = pushed.get(item);
			if (conds != null && !conds.isEmpty()) {
				ref.setWhere(joinAnd(conds));
			}
			ExecRequest task = access.createTask(conn, new SqlSource(ref), null);
			return access.executeTask(task, parameters, pageSize, false);
		}

		private List<Object[]> join(List<Object[]> left, List<Column> leftCols, List<Object[]> right, List<Column> rightCols,
				String type, TranslatedExpression on, RowFrame outer) throws Exception {
			String j = type == null ? "," : type.toUpperCase();
			List<Column> all = new ArrayList<>(leftCols);
			all.addAll(rightCols);
			if (on != null) {
				ExprEvaluator.validate(on, new RowFrame(all, null, outer), null);
			}
			List<Object[]> result = new ArrayList<>();
			boolean[] rightHit = new boolean[right.size()];
			for (Object[] l : left) {
				boolean hit = false;
				for (int k = 0; k < right.size(); k++) {
					Object[] row = concat(l, right.get(k));
					if (on == null || eval.test(on, new RowFrame(all, row, outer))) {
						result.add(row);
						hit = true;
						rightHit[k] = true;
						if (result.size() > policy.getMaxJoinRows() && policy.getMaxJoinRows() > 0) {
							throw ErrorFactory.create("QueryException", "The join gives more than {0} rows.", policy.getMaxJoinRows());
						}
					}
				}
				if (!hit && (j.equals("LEFT") || j.equals("FULL"))) {
					result.add(concat(l, new Object[rightCols.size()]));
				}
			}
			if (j.equals("RIGHT") || j.equals("FULL")) {
				for (int k = 0; k < right.size(); k++) {
					if (!rightHit[k]) {
						result.add(concat(new Object[leftCols.size()], right.get(k)));
					}
				}
			}
			return result;
		}
	}

	private static Object[] concat(Object[] a, Object[] b) {
		Object[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** NULL sorts before every value. */
	static int compareNullsFirst(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		try {
			return ValueConverter.compare(a, b);
		} catch (InfoException e) {
			return ValueConverter.toText(a, "").compareTo(ValueConverter.toText(b, ""));
		}
	}

	/** A value as a grouping key: numbers by value, text ignoring case. */
	/** The value as GROUP BY and DISTINCT compare it: numbers by value, text without case. */
	static Object groupKey(Object v) {
		if (v instanceof Number) {
			return new BigDecimal(v.toString()).stripTrailingZeros();
		}
		if (v instanceof String) {
			return ((String) v).toLowerCase();
		}
		return v instanceof byte[] ? Arrays.toString((byte[]) v) : v;
	}

	private static List<Object> groupKeyRow(Object[] values) {
		List<Object> k = new ArrayList<>();
		for (Object v : values) {
			k.add(groupKey(v));
		}
		return k;
	}

	private static void distinct(List<Object[]> rows) {
		Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
		for (Object[] r : rows) {
			seen.putIfAbsent(groupKeyRow(r), r);
		}
		rows.clear();
		rows.addAll(seen.values());
	}
}
