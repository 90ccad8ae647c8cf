package SeldaLor;

/**
 * Builds an expression as a copy of another.
 */
public class ExpressionBuilder {
	private TranslatedExpression source;

	public ExpressionBuilder copyOf(TranslatedExpression e) {
		this.source = e;
		return this;
	}

	/** A deep copy of the expression given to copyOf. */
	public TranslatedExpression build() {
		// Null when copyOf was never called or was given null.
		return source == null ? null : (TranslatedExpression) source.clone();
	}
}
