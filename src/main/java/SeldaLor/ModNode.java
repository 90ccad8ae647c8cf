/*
 * Passes its expression and arguments unchanged to FunctionNode, adding nothing.
 */
package SeldaLor;

import java.util.List;

public class ModNode extends FunctionNode {
	public ModNode(FunctionExpression expression, List<?> arguments) {
		super(expression, arguments);
	}
}
