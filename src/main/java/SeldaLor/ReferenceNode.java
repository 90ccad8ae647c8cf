/*
 * Wraps a column or subquery expression as a formula node that takes the expression's name.
 */
package SeldaLor;

/**
 * A reference to a column or to a subquery's result.
 */
public class ReferenceNode extends FormulaNode {
	private final TranslatedExpression reference;

	public ReferenceNode(ReferenceExpression reference) {
		// The argument must also be a TranslatedExpression; otherwise this cast throws
		// ClassCastException.
		this((TranslatedExpression) reference);
	}

	public ReferenceNode(SubqueryExpression reference) {
		this((TranslatedExpression) reference);
	}

	private ReferenceNode(TranslatedExpression reference) {
		super(reference.getName());
		this.reference = reference;
	}

	public TranslatedExpression getReference() {
		return reference;
	}
}
