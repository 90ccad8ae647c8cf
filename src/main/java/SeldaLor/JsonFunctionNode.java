package SeldaLor;

import java.util.List;

/**
 * JSON_EXTRACT, JSON_COUNT, JSON_SUM, JSON_MIN or JSON_MAX.
 */
public class JsonFunctionNode extends FunctionNode {
	public JsonFunctionNode(FunctionExpression expression, String name, List<?> arguments) {
		super(expression, name, arguments);
	}
}
