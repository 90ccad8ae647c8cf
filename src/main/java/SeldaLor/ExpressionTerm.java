package SeldaLor;

import java.util.Objects;

/**
 * One condition term in three-valued logic: its SQL text, its known value (TRUE, FALSE or null
 * when unknown), whether it may be NULL, whether the source can evaluate it, and its source.
 * intersect joins two terms with AND, combine joins them with OR.
 */
public class ExpressionTerm {
	private final boolean supported;
	private final String expression;
	private final Boolean value;
	private final boolean nullable;
	private final TermSource source;

	public ExpressionTerm(boolean supported, String expression, Boolean value, boolean nullable, TermSource source) {
		this.supported = supported;
		this.expression = expression;
		this.value = value;
		this.nullable = nullable;
		this.source = source;
	}

	public ExpressionTerm copy() {
		return new ExpressionTerm(supported, expression, value, nullable, source);
	}

	/** AND: FALSE if either is FALSE, TRUE if both are TRUE, otherwise unknown. */
	public ExpressionTerm intersect(ExpressionTerm other, ResolveContext resolveContext) throws Exception {
		Boolean v;
		// Three-valued AND: FALSE with an unknown gives FALSE, and TRUE with an unknown stays
		// unknown.
		if (Boolean.FALSE.equals(value) || Boolean.FALSE.equals(other.value))
			v = Boolean.FALSE;
		else if (Boolean.TRUE.equals(value) && Boolean.TRUE.equals(other.value))
			v = Boolean.TRUE;
		else
			v = null;
		// The result is nullable if either term is, and the resolve context decides the joined
		// source.
		return new ExpressionTerm(supported && other.supported, join(other, "AND"), v, nullable || other.nullable,
				resolveContext.join(source, other.source));
	}

	/**
	 * OR: TRUE if either is TRUE, FALSE if both are FALSE, otherwise unknown. Unless forced, terms
	 * of different sources are not combined (null).
	 */
	public ExpressionTerm combine(ExpressionTerm other, boolean force) {
		// Sources are compared by identity. A term without a source combines with any other.
		if (!force && source != null && other.source != null && source != other.source)
			return null;
		Boolean v;
		if (Boolean.TRUE.equals(value) || Boolean.TRUE.equals(other.value))
			v = Boolean.TRUE;
		else if (Boolean.FALSE.equals(value) && Boolean.FALSE.equals(other.value))
			v = Boolean.FALSE;
		else
			v = null;
		return new ExpressionTerm(supported && other.supported, join(other, "OR"), v, nullable || other.nullable,
				source == other.source ? source : null);
	}

	private String join(ExpressionTerm other, String op) {
		// A missing text yields the other term's text, and identical texts are not repeated. a
		// with a gives a; a with b gives (a) AND (b).
		if (expression == null)
			return other.expression;
		if (other.expression == null || expression.equals(other.expression))
			return expression;
		return "(" + expression + ") " + op + " (" + other.expression + ")";
	}

	public boolean isTrue() { return Boolean.TRUE.equals(value); }
	public boolean isFalse() { return Boolean.FALSE.equals(value); }
	public boolean isNullable() { return nullable; }
	public boolean isSupported() { return supported; }
	public String getExpression() { return expression; }
	public TermSource getSource() { return source; }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ExpressionTerm))
			return false;
		ExpressionTerm t = (ExpressionTerm) o;
		return supported == t.supported && nullable == t.nullable && Objects.equals(expression, t.expression)
				&& Objects.equals(value, t.value) && source == t.source;
	}

	@Override
	public int hashCode() {
		// The source is left out of the hash; equal terms still hash alike.
		return Objects.hash(supported, expression, value, nullable);
	}
}
