package SeldaLor;

/**
 * A name = value item of a statement's options (CACHE ... WITH BatchSize = 100): the name, and
 * the value as a select-list item over its expression.
 */
public class ParameterEntry {
	private final String name;
	private final ExpressionEntry value;

	public ParameterEntry(String name, TranslatedExpression expression) {
		this.name = name;
		// The value entry is built once here and gets the option's name along with the expression.
		this.value = new ExpressionEntry(expression, name);
	}

	public String getName() {
		return name;
	}

	public ExpressionEntry getValue() {
		return value;
	}
}
