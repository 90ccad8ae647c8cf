package SeldaLor;

/**
 * The kinds of evaluator nodes.
 */
public enum ExprType {
	/**
	 * Every node reports one of these kinds through getType.
	 */
	LITERAL, COLUMN, PARAMETER, FUNCTION, UNARY, BINARY, COMPARISON, LOGICAL, TABLE;
}
