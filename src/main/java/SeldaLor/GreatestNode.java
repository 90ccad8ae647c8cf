/*
 * A function-call node that passes its expression and arguments to FunctionNode.
 */
package SeldaLor;

import java.util.List;

public class GreatestNode extends FunctionNode {
	public GreatestNode(FunctionExpression expression, List<?> arguments) {
		super(expression, arguments);
	}
}
