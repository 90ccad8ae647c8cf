package SeldaLor;

/**
 * An arithmetic operator of a two-sided SQL expression, with its SQL symbol.
 */
public enum BinaryOperator {
	/**
	 * Only subtraction is listed; getSymbol gives "-" for SQL output.
	 */
	MINUS("-");

	private final String symbol;

	BinaryOperator(String symbol) {
		this.symbol = symbol;
	}

	public String getSymbol() {
		return symbol;
	}
}
