/*
 * Builds a function node by passing the expression and its arguments to FunctionNode.
 */
package SeldaLor;

import java.util.List;

public class AvgNode extends FunctionNode {
	public AvgNode(FunctionExpression expression, List<?> arguments) {
		super(expression, arguments);
	}
}
