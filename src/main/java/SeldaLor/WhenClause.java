package SeldaLor;

/**
 * One WHEN condition THEN result pair of a CASE.
 */
public class WhenClause {
	private final FormulaNode when;
	private final FormulaNode then;

	/**
	 * Condition and result are fixed when the clause is built.
	 */
	public WhenClause(FormulaNode when, FormulaNode then) {
		this.when = when;
		this.then = then;
	}

	public FormulaNode getWhen() {
		return when;
	}

	public FormulaNode getThen() {
		return then;
	}
}
