package SeldaLor;

/**
 * A select-list item that is not itself a named item (a literal, arithmetic, CASE, a sub-select
 * ...), with its alias.
 */
public class ExpressionEntry extends Expression {
	private TranslatedExpression expression;

	public ExpressionEntry(TranslatedExpression expression) {
		this(expression, null);
	}

	public ExpressionEntry(TranslatedExpression expression, String alias) {
		// The entry has no name of its own, so getLabel gives the alias, or null when there is
		// none.
		super(null, null);
		this.expression = expression;
		setAlias(alias);
	}

	public TranslatedExpression getExpression() {
		return expression;
	}

	@Override
	public TranslatedExpression getValueExpression() {
		return expression;
	}

	@Override
	public TypedValue evaluate() throws InfoException {
		return expression.evaluate();
	}

	@Override
	public boolean isLiteral() {
		return expression.isLiteral();
	}

	@Override
	protected void copyChildren() {
		super.copyChildren();
		// The base copies the qualifier first, then the wrapped expression is deep-copied.
		expression = copy(expression);
	}

	@Override
	protected void acceptChildren(Visitor v) throws Exception {
		expression.accept(v);
	}
}
