/*
 * A FunctionNode that passes its expression and arguments through unchanged.
 */
package SeldaLor;

import java.util.List;

public class SumNode extends FunctionNode {
	public SumNode(FunctionExpression expression, List<?> arguments) {
		super(expression, arguments);
	}
}
