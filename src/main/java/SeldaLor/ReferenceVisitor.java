package SeldaLor;

import java.util.List;

/**
 * ScopeBinder under the name the syntax passes use.
 */
public class ReferenceVisitor extends ScopeBinder {
	public ReferenceVisitor(ValidationVisitor parent, List<Exception> errors, Scope scope) {
		// Adds nothing; all behaviour is ScopeBinder's.
		super(parent, errors, scope);
	}
}
