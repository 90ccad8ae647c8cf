package SeldaLor;

/**
 * The operator of a predicate; Operator holds the comparison operators.
 */
public interface PredicateOperator {
	/**
	 * FALSE is the Operator constant itself, so both names refer to one object.
	 */
	PredicateOperator FALSE = Operator.FALSE;
}
