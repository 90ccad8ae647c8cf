/*
 * A FunctionNode subtype that passes its expression and arguments straight to FunctionNode.
 */
package SeldaLor;

import java.util.List;

public class IsNullNode extends FunctionNode {
	public IsNullNode(FunctionExpression expression, List<?> arguments) {
		super(expression, arguments);
	}
}
