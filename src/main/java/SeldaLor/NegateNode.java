/*
 * A FunctionNode over an expression and its arguments, adding no behaviour.
 */
package SeldaLor;

import java.util.List;

public class NegateNode extends FunctionNode {
	public NegateNode(FunctionExpression expression, List<?> arguments) {
		super(expression, arguments);
	}
}
