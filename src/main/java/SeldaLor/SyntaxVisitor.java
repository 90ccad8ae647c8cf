package SeldaLor;

import java.util.List;

/**
 * ValidationVisitor under the name the syntax passes use: they handle an element in a
 * VisitContext and call their error list warnings.
 */
public abstract class SyntaxVisitor extends ValidationVisitor {
	protected final List<Exception> warnings;

	protected SyntaxVisitor(ValidationVisitor parent, List<Exception> warnings) {
		super(parent, warnings);
		// The same list goes to the parent and is also kept here as warnings.
		this.warnings = warnings;
	}

	public abstract void visit(BaseElement element, VisitContext context) throws Exception;

	@Override
	public void visit(BaseElement element, Scope scope) throws Exception {
		// Scope visits are routed to the VisitContext form, so subclasses implement only that one.
		visit(element, VisitContext.of(scope));
	}
}
