/*
 * A FunctionNode that hands its expression and argument list unchanged to FunctionNode.
 */
package SeldaLor;

import java.util.List;

public class RowNumberNode extends FunctionNode {
	public RowNumberNode(FunctionExpression expression, List<?> arguments) {
		super(expression, arguments);
	}
}
