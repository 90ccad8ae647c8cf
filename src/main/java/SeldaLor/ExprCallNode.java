/*
 * A FunctionNode built from a function expression and its argument list; it adds nothing to
 * FunctionNode.
 */
package SeldaLor;

import java.util.List;

public class ExprCallNode extends FunctionNode {
	public ExprCallNode(FunctionExpression expression, List<?> arguments) {
		super(expression, arguments);
	}
}
