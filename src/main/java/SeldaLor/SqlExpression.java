package SeldaLor;

/**
 * What the planner knows of an expression before it runs: the column it gives (type, size,
 * whether it is deterministic) and, for a constant, its value.
 */
public class SqlExpression {
	private final ColumnInfo column;
	/**
	 * This is null for an expression that is not constant. A constant whose value is null still
	 * has a Constant, so the two cases stay apart.
	 */
	private final Constant constant;

	/** A constant's value. */
	public static final class Constant {
		private final Object value;

		public Constant(Object value) {
			this.value = value;
		}

		public Object getValue() {
			return value;
		}
	}

	public SqlExpression(ColumnInfo column, Constant constant) {
		this.column = column;
		this.constant = constant;
	}

	/** A constant expression with its value. */
	public static SqlExpression constant(Object value) {
		// A constant carries no column information.
		return new SqlExpression(null, new Constant(value));
	}

	public ColumnInfo getColumn() {
		return column;
	}

	/** The constant, or null when the expression is not constant. */
	public Constant getConstant() {
		return constant;
	}
}
