package SeldaLor;

/**
 * A SELECT of one system variable and nothing else (SELECT @@[scope.]name [LIMIT n]).
 */
public class VariableQuery extends QueryStatement {
	public VariableQuery(Options options) {
		super(options);
	}

	/**
	 * Holds only for queries that passed isVariableQuery, where the lone select item is a
	 * VariableExpression.
	 */
	private VariableExpression variable() {
		return (VariableExpression) selectList.get(0);
	}

	/** GLOBAL or SESSION. */
	public String getScope() {
		return variable().getScope();
	}

	public String getVariableName() {
		return variable().getVariableName();
	}

	/** True when the query selects a lone system variable from no table. */
	static boolean isVariableQuery(QueryStatement q) {
		// Only a lone @@ system variable counts: user variables (scope "@"), tables, criteria and
		// unions all rule the query out.
		return q.getTables().isEmpty() && q.getSelectList().size() == 1 && q.getCriteria() == null && q.getUnion() == null
				&& q.getSelectList().get(0) instanceof VariableExpression
				&& !"@".equals(((VariableExpression) q.getSelectList().get(0)).getScope());
	}
}
