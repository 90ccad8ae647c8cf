/*
 * Function node for a CAST call, built like any other function node.
 */
package SeldaLor;

import java.util.List;

public class CastNode extends FunctionNode {
	public CastNode(FunctionExpression expression, List<?> arguments) {
		super(expression, arguments);
	}
}
