package SeldaLor;

/**
 * A join in a chain of FROM sources: its kind, the source it joins, its ON condition, and the
 * hints and options it was written with.
 */
public class JoinElement {
	private final JoinType joinType;
	private final TableSource source;
	private final Condition condition;
	private final Object hints;
	private final Object options;

	public JoinElement(JoinType joinType, TableSource source, Condition condition, Object hints, Object options) {
		this.joinType = joinType;
		this.source = source;
		this.condition = condition;
		this.hints = hints;
		this.options = options;
	}

	public JoinType getJoinType() {
		return joinType;
	}

	public TableSource getSource() {
		return source;
	}

	public Condition getCondition() {
		return condition;
	}

	public Object getHints() {
		return hints;
	}

	public Object getOptions() {
		return options;
	}
}
