package SeldaLor;

/**
 * A join: its kind, the item on its left and its ON condition.
 */
public class JoinClause {
	private final JoinType type;
	private final QualifiedName left;
	private final Condition condition;

	public JoinClause(JoinType type, QualifiedName left, Condition condition) {
		this.type = type;
		this.left = left;
		this.condition = condition;
	}

	public JoinClause(JoinType type, QualifiedName left, TranslatedExpression condition) {
		// The cast throws ClassCastException when the expression is not also a Condition.
		this(type, left, (Condition) condition);
	}

	public JoinType getType() {
		return type;
	}

	public QualifiedName getLeft() {
		return left;
	}

	public Condition getCondition() {
		return condition;
	}
}
