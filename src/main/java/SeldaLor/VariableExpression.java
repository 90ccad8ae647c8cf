package SeldaLor;

/**
 * A variable read: @@name, @@SESSION.name, @@GLOBAL.name (a MYSQL_SYSTEM_VARIABLE call whose
 * arguments are the name and the scope) or a user variable @name (scope "@").
 */
public class VariableExpression extends FunctionExpression {
	public VariableExpression(String name, String qualifiedName, ExpressionList arguments) {
		super(name, qualifiedName, arguments);
	}

	/**
	 * Null when there is no first argument.
	 */
	public String getVariableName() {
		TranslatedExpression a = getArgument();
		return a == null ? null : a.getName();
	}

	/**
	 * The scope is the second argument (SESSION, GLOBAL or "@"); null when there is only a name.
	 */
	public String getScope() {
		ExpressionList<TranslatedExpression> args = getArguments();
		return args.size() > 1 ? args.get(1).getName() : null;
	}

	/**
	 * The copy gets its own cloned argument list; copyFrom brings over the rest of the state.
	 */
	@Override
	public Object clone() {
		VariableExpression copy = new VariableExpression(getName(), getQualifiedName(),
				(ExpressionList) getArguments().clone());
		copy.copyFrom(this);
		return copy;
	}
}
