package SeldaLor;

/**
 * Scope under the name the syntax passes use.
 */
public class VisitContext extends Scope {
	public VisitContext(BaseElement element) {
		super(element);
	}

	public VisitContext(NodeHandler parent, BaseElement element) {
		super(parent, element);
	}

	/** The scope itself when it is a VisitContext, else a context inside it for the same statement. */
	public static VisitContext of(Scope scope) {
		// A null scope gives null.
		if (scope == null || scope instanceof VisitContext) {
			return (VisitContext) scope;
		}
		// The new context has the scope as parent and shares its element.
		return new VisitContext(scope, scope.getElement());
	}
}
