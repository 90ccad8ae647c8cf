/*
 * A function-call node that hands its expression and argument list to FunctionNode unchanged.
 */
package SeldaLor;

import java.util.List;

public class LeastNode extends FunctionNode {
	public LeastNode(FunctionExpression expression, List<?> arguments) {
		super(expression, arguments);
	}
}
