/*
 * Formula node for a call that keeps the FunctionExpression it came from; the arguments must
 * already be FormulaNode instances, since the base constructor casts each one.
 */
package SeldaLor;

import java.util.List;

/**
 * A function call with its converted arguments.
 */
public class FunctionNode extends FormulaNode {
	private final FunctionExpression expression;

	public FunctionNode(FunctionExpression expression, String name, List<?> arguments) {
		super(name, arguments);
		this.expression = expression;
	}

	public FunctionNode(FunctionExpression expression, List<?> arguments) {
		this(expression, expression.getName(), arguments);
	}

	public FunctionExpression getExpression() {
		return expression;
	}
}
