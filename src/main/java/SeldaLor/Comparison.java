package SeldaLor;

/**
 * A condition of the form left op right as the query-template code reads it: the left column's
 * text, the operator and the two operands.
 */
public interface Comparison {
	TranslatedExpression getLeft();

	TranslatedExpression getRight();

	Operator getOperator();

	/** The left column's text. */
	String getText();

	boolean isLeftLiteral();

	boolean isRightLiteral();
}
