package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * What a query processor made of a query: its target items, the output columns (operands) they
 * bind, its sources, GROUP BY, ORDER BY and result options.
 */
public class PreparedQuery {
	BaseList<Expression> targets;
	/**
	 * operands and options are created here and never replaced; targets, sources, groupBy and
	 * orderBy stay null until set from within the package.
	 */
	final List<Operand> operands = new ArrayList<>();
	List<TableSource> sources;
	BaseList<TranslatedExpression> groupBy;
	BaseList<SortSpec> orderBy;
	final ResultOptions options = new ResultOptions();

	public BaseList<Expression> getTargets() {
		return targets;
	}

	public List<Operand> getOperands() {
		return operands;
	}

	public List<TableSource> getSources() {
		return sources;
	}

	public BaseList<TranslatedExpression> getGroupBy() {
		return groupBy;
	}

	public BaseList<SortSpec> getOrderBy() {
		return orderBy;
	}

	public ResultOptions getOptions() {
		return options;
	}
}
