package SeldaLor;

/**
 * One value of a VALUES row.
 */
public class ValueItem {
	/**
	 * The translated expression of this one row value; set once.
	 */
	private final TranslatedExpression value;

	public ValueItem(TranslatedExpression value) {
		this.value = value;
	}

	public TranslatedExpression getValue() {
		return value;
	}
}
