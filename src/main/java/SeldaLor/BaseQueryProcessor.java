package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a query into a PreparedQuery: collects its sources (FROM and joins), takes its target list,
 * lets the subclass complete the targets into operands, and records GROUP BY, ORDER BY, LIMIT and
 * OFFSET. Subclasses say where each part comes from for their kind of query.
 */
public abstract class BaseQueryProcessor {

	/** A target item bound to the source it reads: its position in the target list and its name. */
	public static class TargetBinding {
		private final int index;
		private final String name;
		private final TableSource source;

		public TargetBinding(int index, String name, TableSource source) {
			this.index = index;
			this.name = name;
			this.source = source;
		}

		public int getIndex() {
			return index;
		}

		public String getName() {
			return name;
		}

		public TableSource getSource() {
			return source;
		}
	}

	private final PreparedQuery prepare;
	private final Metabase metabase;
	private final BaseElement query;
	private final Registry<PreparedQuery> targets;

	protected BaseQueryProcessor(PreparedQuery prepare, Metabase metabase, BaseElement query, Registry<PreparedQuery> targets) {
		this.prepare = prepare;
		this.metabase = metabase;
		this.query = query;
		this.targets = targets;
	}

	protected BaseElement getQuery() {
		return query;
	}

	protected Registry<PreparedQuery> getTargets() {
		return targets;
	}

	/** Processes the query into the prepared query given at construction, and returns it. */
	public PreparedQuery prepare() throws Exception {
		ArrayList<TableSource> sources = new ArrayList<>();
		// Sources from the subclass come first; the FROM chain's source is appended last.
		collectSources(query, sources);
		TableSource from = getFromSource(query);
		sources.add(getJoinSource(query, from));
		// A query whose FROM source is null, or a source without a qualified name, fails here.
		checkSources(sources);
		BaseList<Expression> returns = getTargetList(query);
		complete(returns, sources);
		// The targets are read from the query again. This is a separate list from the one complete
		// was given.
		prepare.targets = getTargetList(query);
		prepare.sources = sources;
		prepare.groupBy = getGroupByList(query);
		prepare.orderBy = getOrderByList(query);
		applyOptions(query, prepare.options);
		return prepare;
	}

	/** Binds the target items to operands over the sources. */
	protected abstract void complete(BaseList<Expression> returns, ArrayList<TableSource> sources) throws Exception;

	/**
	 * The operands a target item binds: with a column name, that column of the target's source (or of
	 * the source the qualifier names); without one (a *), every column of the source.
	 */
	protected List<Operand> resolveOperands(TargetBinding target, String qualifier, String column, boolean caseSensitive,
			ArrayList<TableSource> sources) throws Exception {
		TableSource source = target.getSource();
		// With a qualifier, the source is looked up by alias among all sources, and the last match
		// wins. No match is an error.
		if (qualifier != null) {
			source = null;
			for (TableSource s : sources) {
				if (s != null && (caseSensitive ? qualifier.equals(s.getAlias()) : qualifier.equalsIgnoreCase(s.getAlias()))) {
					source = s;
				}
			}
			if (source == null) {
				throw new Exception("Unknown table '" + qualifier + "'.");
			}
		}
		List<Operand> operands = new ArrayList<>();
		for (String name : metabase.getColumns(source)) {
			// With no column (a *), every column of the source's metadata becomes an operand.
			if (column == null || (caseSensitive ? column.equals(name) : column.equalsIgnoreCase(name))) {
				operands.add(new Operand(target, name));
			}
		}
		// A named column that the metadata does not list is still bound by its name.
		if (column != null && operands.isEmpty()) {
			operands.add(new Operand(target, column));
		}
		return operands;
	}

	/** Adds an operand to the prepared query's output columns. */
	protected void completeOperand(Operand operand, ArrayList<TableSource> sources) throws Exception {
		prepare.operands.add(operand);
	}

	/** The first source of the query's FROM; for a union, that of its first select. */
	protected TableSource getFromSource(BaseElement query) {
		// A union uses the FROM of its left select.
		if (query instanceof UnionQuery) {
			return ((UnionQuery) query).getLeft().getFrom();
		}
		// Any other kind of query gives null, which checkSources then rejects.
		return query instanceof BaseReference ? ((BaseReference) query).getFrom() : null;
	}

	protected BaseList<TranslatedExpression> getGroupByList(BaseElement query) throws Exception {
		// This and the other default readers require the query to be a BaseReference; other kinds
		// fail the cast.
		return ((BaseReference) query).getGroupBy();
	}

	protected BaseList<SortSpec> getOrderByList(BaseElement query) throws Exception {
		return ((BaseReference) query).getOrderSpecs();
	}

	/** Sources the query reads besides its FROM chain (none for a plain select). */
	protected void collectSources(BaseElement query, ArrayList<TableSource> input) throws Exception {
	}

	protected BaseList<Expression> getTargetList(BaseElement query) throws Exception {
		BaseList<Expression> list = new BaseList<>();
		list.addAll(((BaseReference) query).getSelectList());
		return list;
	}

	/** The source the FROM chain stands for. */
	protected TableSource getJoinSource(BaseElement query, TableSource from) {
		return from;
	}

	/** Every source must name a table or a subquery. */
	protected void checkSources(ArrayList<TableSource> sources) throws Exception {
		for (TableSource s : sources) {
			if (s == null || s.getQualifiedName() == null) {
				throw new Exception("A query needs a FROM source.");
			}
		}
	}

	protected void applyOptions(BaseElement query, ResultOptions target) throws Exception {
		BaseReference q = (BaseReference) query;
		target.setLimit(q.getLimit());
		target.setOffset(q.getOffset());
	}
}
