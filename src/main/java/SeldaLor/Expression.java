package SeldaLor;

/**
 * A named select-list or column item: its name, its qualified name, the table it is qualified
 * with and an optional alias.
 */
public class Expression extends CacheEntry {
	private String name;
	private String qualifiedName;
	private QualifiedName qualifier;
	private String alias;
	/** The select item's text as the client wrote it (without its alias), or null. */
	private String sourceText;

	public Expression(String name, String qualifiedName) {
		this.name = name;
		this.qualifiedName = qualifiedName;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

	public QualifiedName getQualifier() {
		return qualifier;
	}

	public void setQualifier(QualifiedName qualifier) {
		this.qualifier = qualifier;
	}

	/** The table the item is bound to (its qualifier), or null for a bare name. */
	public QualifiedName getTable() {
		return qualifier;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getSourceText() {
		return sourceText;
	}

	public void setSourceText(String sourceText) {
		this.sourceText = sourceText;
	}

	public boolean hasAlias() {
		// An empty alias counts as none, so getLabel then falls back to the name.
		return alias != null && alias.length() > 0;
	}

	/** The name the item has in a result: its alias, else its name. */
	public String getLabel() {
		return hasAlias() ? alias : name;
	}

	public boolean isExplicitName() {
		// A plain item never counts as explicitly named.
		return false;
	}

	public boolean matchesName(String otherName) {
		// Matching ignores case; a null alias never matches, since equalsIgnoreCase(null) is
		// false.
		return otherName != null && (otherName.equalsIgnoreCase(name) || otherName.equalsIgnoreCase(alias));
	}

	/** The function name for function calls, else null. */
	public String getFunctionName() {
		// A function call keeps its function name in name.
		return this instanceof FunctionExpression ? name : null;
	}

	/** The first argument of a function call, else null. */
	public TranslatedExpression getArgument() {
		if (this instanceof FunctionExpression) {
			ExpressionList<TranslatedExpression> args = ((FunctionExpression) this).getArguments();
			return args != null && args.size() > 0 ? args.get(0) : null;
		}
		return null;
	}

	@Override
	protected void copyFrom(TranslatedExpression src) {
		if (src instanceof Expression) {
			Expression e = (Expression) src;
			name = e.name;
			qualifiedName = e.qualifiedName;
			// The qualifier is cloned rather than shared, so changing it on one copy leaves the
			// other alone.
			qualifier = e.qualifier == null ? null : (QualifiedName) e.qualifier.clone();
			alias = e.alias;
			sourceText = e.sourceText;
		}
	}

	@Override
	protected void copyChildren() {
		qualifier = copy(qualifier);
	}

	@Override
	protected void acceptChildren(Visitor v) throws Exception {
		if (this instanceof FunctionExpression) {
			// Only function calls have children here, and their arguments are visited in order.
			for (TranslatedExpression a : ((FunctionExpression) this).getArguments()) {
				a.accept(v);
			}
		}
	}
}
