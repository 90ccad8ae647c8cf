package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides which conditions of a query's WHERE the data source is given. The WHERE is split at its
 * ANDs; each part goes to the source when every FROM item may take filters (supportsTable) and
 * supportsFilter accepts it, else it stays with the client. The base accepts a part that has no
 * sub-query or aggregate, reads one FROM item only, and uses only operators and functions the
 * source's evaluation does not list as unsupported; subclasses add the source's own rules.
 */
public class FilterAnalyzer {
	protected QueryContext queryContext;
	protected SourceProperties properties;
	private EvalResult evaluation;
	private QueryStatement statement;
	private FilterPlan plan;

	/** Plans the WHERE of the query for a source whose evaluation is given. */
	public FilterPlan plan(QueryStatement q, DateContext context, EvalResult evaluation) {
		this.statement = q;
		this.queryContext = new QueryContext(QueryContext.of(q));
		this.properties = new SourceProperties(context);
		this.evaluation = evaluation;
		this.plan = new FilterPlan();
		return analyze(queryContext.getSelect());
	}

	protected FilterPlan analyze(SelectQuery root) {
		for (QualifiedName t : statement.getTables()) {
			String j = t.getJoinType();
			if (!supportsTable(t) || j != null && !j.equals(",") && !j.equalsIgnoreCase("INNER") && !j.equalsIgnoreCase("CROSS")) {
				plan.setTableSupported(false);
			}
		}
		List<TranslatedExpression> parts = new ArrayList<>();
		Decomposer.splitAnd(root.getWhere(), parts);
		for (TranslatedExpression c : parts) {
			if (plan.isTableSupported() && !plan.isClientFilter(c) && supportsFilter(c) && Decomposer.targetOf(c, statement) != null) {
				plan.addSourceFilter(c);
			} else {
				addClientFilter(c);
			}
		}
		return plan;
	}

	/** Leaves a condition to the client. */
	protected void addClientFilter(TranslatedExpression c) {
		plan.addClientFilter(c);
	}

	protected boolean supportsTable(QualifiedName name) {
		return !name.isSubquery();
	}

	/** An AND or OR goes to the source only when each of its sides may. */
	protected boolean supportsFilter(TranslatedExpression c) {
		if (c instanceof LogicalExpression) {
			return supportsFilter(((LogicalExpression) c).getLeft()) && supportsFilter(((LogicalExpression) c).getRight());
		}
		return !hasSubqueryOrAggregate(c) && supportsOperators(c);
	}

	/** A select-list column the source may give: a plain column. */
	protected boolean supportsColumn(SelectColumn column) {
		return column.getExpression() instanceof ColumnReference;
	}

	/** A function call the source may evaluate. */
	protected boolean supportsFunction(TranslatedExpression call) {
		return evaluation == null || !evaluation.isUnsupported(call.getName());
	}

	protected boolean supportsSort(TranslatedExpression e) {
		return true;
	}

	protected boolean supportsGrouping(TranslatedExpression e) {
		return true;
	}

	private static boolean hasSubqueryOrAggregate(TranslatedExpression e) {
		if (e instanceof SubqueryExpression || e instanceof FunctionExpression && FunctionRegistry.isAggregate(e.getName())) {
			return true;
		}
		for (TranslatedExpression child : ExprEvaluator.children(e)) {
			if (hasSubqueryOrAggregate(child)) {
				return true;
			}
		}
		return false;
	}

	private boolean supportsOperators(TranslatedExpression e) {
		if (evaluation != null) {
			if (e instanceof ComparisonExpression && evaluation.isUnsupported(((ComparisonExpression) e).getOperator())) {
				return false;
			}
			if (e instanceof OperatorExpression && evaluation.isUnsupported(((OperatorExpression) e).getOperator())) {
				return false;
			}
		}
		if (e instanceof FunctionExpression && !supportsFunction(e)) {
			return false;
		}
		for (TranslatedExpression child : ExprEvaluator.children(e)) {
			if (!supportsOperators(child)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The condition without its comparisons of the FullClientFilter pseudo column (a connection
	 * setting written as a condition), which no table has; TRUE when nothing is left.
	 */
	static TranslatedExpression withoutPseudoColumns(TranslatedExpression e) {
		if (e instanceof LogicalExpression) {
			LogicalExpression l = (LogicalExpression) e;
			TranslatedExpression a = withoutPseudoColumns(l.getLeft());
			TranslatedExpression b = withoutPseudoColumns(l.getRight());
			return a == l.getLeft() && b == l.getRight() ? e : new LogicalExpression(a, l.getOperator(), b);
		}
		if (e instanceof ComparisonExpression) {
			ComparisonExpression c = (ComparisonExpression) e;
			if ("FullClientFilter".equalsIgnoreCase(c.getLeftColumnName()) || "FullClientFilter".equalsIgnoreCase(c.getRightColumnName())) {
				return new TypedLiteral(DataType.BOOLEAN, "true");
			}
		}
		return e;
	}
}
