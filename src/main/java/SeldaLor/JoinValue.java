package SeldaLor;

/**
 * A join key: a column and the value it must equal.
 */
public class JoinValue {
	private final String column;
	private final TranslatedExpression value;

	public JoinValue(String column, TranslatedExpression value) {
		this.column = column;
		this.value = value;
	}

	public String getColumn() {
		return column;
	}

	public TranslatedExpression getValue() {
		return value;
	}
}
