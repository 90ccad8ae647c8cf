package SeldaLor;

/**
 * A join in a chain of FROM items: its kind, the item it joins (its target), its ON condition and
 * the options and flags it was written with.
 */
public class NameJoin extends JoinClause {
	private final Object options;
	private final Object flags;

	public NameJoin(JoinType type, QualifiedName target, Condition condition, Object options, Object flags) {
		super(type, target, condition);
		this.options = options;
		this.flags = flags;
	}

	public NameJoin(JoinType type, QualifiedName target, Condition condition) {
		this(type, target, condition, null, null);
	}

	/**
	 * The target is kept as the left side of the JoinClause.
	 */
	public QualifiedName getTarget() {
		return getLeft();
	}

	/** The item the join attaches (getTarget under the name the query item uses). */
	public QualifiedName getName() {
		return getTarget();
	}

	/**
	 * The cast throws ClassCastException when the condition is not a ConditionExpression.
	 */
	public ConditionExpression getJoinCondition() {
		return (ConditionExpression) getCondition();
	}

	public Object getOptions() {
		return options;
	}

	public Object getFlags() {
		return flags;
	}
}
