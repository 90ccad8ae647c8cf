package SeldaLor;

/**
 * The query a filter analysis runs over.
 */
public class QueryContext {
	private final SelectQuery select;

	public QueryContext(SelectQuery select) {
		this.select = select;
	}

	public SelectQuery getSelect() {
		return select;
	}

	/** A QueryStatement as a SelectQuery: the target is its first table. */
	static SelectQuery of(QueryStatement q) {
		return new SelectQuery() {
			@Override
			public TranslatedExpression getWhere() {
				return q.getCriteria();
			}

			@Override
			public QualifiedName getSource() {
				// The source is the last table and the target the first. With one table both are
				// that table; with none both are null.
				return q.getTables().isEmpty() ? null : q.getTables().get(q.getTables().size() - 1);
			}

			@Override
			public QualifiedName getTarget() {
				return q.getTables().isEmpty() ? null : q.getTables().get(0);
			}
		};
	}
}
