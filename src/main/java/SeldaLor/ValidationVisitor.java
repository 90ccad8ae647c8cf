package SeldaLor;

import java.util.List;

/**
 * A pass over the elements of a statement that checks or completes them within a scope and
 * keeps each problem in a shared error list instead of stopping. As a Visitor it handles every
 * element it is sent in the scope of its last visit.
 */
public abstract class ValidationVisitor implements Visitor {
	protected final ValidationVisitor parent;
	protected final List<Exception> errors;
	protected Scope scope;

	protected ValidationVisitor(ValidationVisitor parent, List<Exception> errors) {
		this.parent = parent;
		this.errors = errors;
	}

	public ValidationVisitor getParent() {
		return parent;
	}

	public List<Exception> getErrors() {
		return errors;
	}

	/** Handles one element in the given scope. */
	public abstract void visit(BaseElement element, Scope scope) throws Exception;

	@Override
	public void visit(BaseElement node) throws InfoException {
		try {
			// Uses the scope field, which may be null until it is set.
			visit(node, scope);
		} catch (InfoException e) {
			// An InfoException passes through unchanged. Any other exception is wrapped as a
			// QueryException that keeps its message and cause.
			throw e;
		} catch (Exception e) {
			throw new InfoException("QueryException", e.getMessage(), e);
		}
	}

	/**
	 * These element kinds are ignored here. A subclass overrides a method to check them.
	 */
	@Override
	public void visit(CacheEntry ce) throws InfoException {
	}

	@Override
	public void visit(QualifiedName cte) throws InfoException {
	}

	@Override
	public void visit(SqlTranslator ste) throws InfoException {
	}
}
