package SeldaLor;

/**
 * The comparison operators under the name the filter analysis uses.
 */
public final class ComparisonOperator {
	public static final Operator EQUAL = Operator.EQUAL;
	public static final Operator LIKE = Operator.LIKE;
	public static final Operator IN = Operator.IN;

	private ComparisonOperator() {
	}
}
