package SeldaLor;

/**
 * A pass over expressions that rewrites entries, table names and whole expressions; subclasses
 * override the hooks and fall back to these. As a FunctionSupport it runs over the function calls the
 * engine evaluates.
 */
public abstract class ExpressionRewriter implements FunctionSupport {
	protected final NameMapper mapper;
	/** Whether the arguments of function calls are rewritten too. */
	private final boolean rewriteArguments;
	/** Whether the table names items are qualified with are rewritten. */
	private final boolean rewriteQualifiers;

	protected ExpressionRewriter(NameMapper mapper, boolean rewriteArguments, boolean rewriteQualifiers) {
		this.mapper = mapper;
		this.rewriteArguments = rewriteArguments;
		this.rewriteQualifiers = rewriteQualifiers;
	}

	/** The entry with its qualifier and (when asked for) its call arguments rewritten. */
	protected CacheEntry rewriteEntry(CacheEntry entry) throws Exception {
		// The qualifier is changed in place on the entry itself, not on a copy.
		if (rewriteQualifiers && entry instanceof Expression && entry.getQualifier() != null) {
			((Expression) entry).setQualifier(rewriteName(entry.getQualifier()));
		}
		if (rewriteArguments && entry instanceof FunctionExpression) {
			ExpressionList<TranslatedExpression> args = ((FunctionExpression) entry).getArguments();
			for (int i = 0; args != null && i < args.size(); i++) {
				// Arguments are replaced in place in the call's own list.
				args.set(i, rewriteExpression(args.get(i)));
			}
		}
		return entry;
	}

	/** The name as the pass leaves it; subclasses map it. */
	protected QualifiedName rewriteName(QualifiedName name) throws Exception {
		return name;
	}

	/** Entries go through rewriteEntry, arithmetic through both sides; other nodes stay. */
	protected TranslatedExpression rewriteExpression(TranslatedExpression expression) throws Exception {
		if (expression instanceof CacheEntry) {
			return rewriteEntry((CacheEntry) expression);
		}
		if (expression instanceof OperatorExpression) {
			OperatorExpression op = (OperatorExpression) expression;
			// The left side is null for unary minus.
			TranslatedExpression left = op.getLeft() == null ? null : rewriteExpression(op.getLeft());
			TranslatedExpression right = rewriteExpression(op.getRight());
			// A new node is built only when a side changed, so an unchanged tree keeps its
			// identity.
			if (left != op.getLeft() || right != op.getRight()) {
				return new OperatorExpression(left, op.getOperator(), right);
			}
		}
		return expression;
	}

	@Override
	public boolean isSupported(Expression expression) {
		// Only function calls are offered to this pass.
		return expression instanceof FunctionExpression;
	}

	@Override
	public TranslatedExpression translate(Expression expression) throws Exception {
		return rewriteExpression(expression);
	}
}
