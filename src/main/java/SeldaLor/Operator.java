package SeldaLor;

/**
 * Comparison operators with their SQL symbols. FALSE is a comparison that never holds.
 */
public enum Operator implements PredicateOperator {
	EQUAL("="), NOT_EQUAL("<>"), LESS("<"), LESS_EQUAL("<="), GREATER(">"), GREATER_EQUAL(">="),
	LIKE("LIKE"), NOT_LIKE("NOT LIKE"), IN("IN"), NOT_IN("NOT IN"), BETWEEN("BETWEEN"), NOT_BETWEEN("NOT BETWEEN"),
	IS("IS"), IS_NOT("IS NOT"), EXISTS("EXISTS"), FALSE("FALSE");

	private final String symbol;

	Operator(String symbol) {
		this.symbol = symbol;
	}

	public String getSymbol() {
		return symbol;
	}

	/** The symbol in upper case, as written into SQL text. */
	public String toUpperCase() {
		return symbol.toUpperCase();
	}

	/** The length of the symbol. */
	public int length() {
		return symbol.length();
	}

	/** The operator written with the given symbol (= and == both mean EQUAL), or null. */
	public static Operator fromSymbol(String s) {
		// "!=" has no constant of its own and maps here.
		if ("!=".equals(s) || "<>".equals(s)) {
			return NOT_EQUAL;
		}
		if ("==".equals(s)) {
			return EQUAL;
		}
		for (Operator o : values()) {
			// Matching ignores case, so "like" and "not like" are found too. A null symbol matches
			// nothing and gives null.
			if (o.symbol.equalsIgnoreCase(s)) {
				return o;
			}
		}
		return null;
	}

	/** The operator with its sides swapped: a < b is b > a. */
	public Operator mirror() {
		// Only the four order comparisons change; every other operator comes back unchanged.
		return this == LESS ? GREATER : this == GREATER ? LESS : this == LESS_EQUAL ? GREATER_EQUAL : this == GREATER_EQUAL ? LESS_EQUAL : this;
	}
}
