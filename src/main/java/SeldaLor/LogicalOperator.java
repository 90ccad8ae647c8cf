package SeldaLor;

/**
 * AND and OR.
 */
public enum LogicalOperator {
	/**
	 * LogicalExpression treats every value other than And as Or.
	 */
	And, Or;
}
