package SeldaLor;

/**
 * The template node InsertSelect (the rows an INSERT adds).
 */
public class InsertNode extends StatementNode {
	/**
	 * Subclasses and this package build the node from options; other code wraps a parsed element.
	 */
	protected InsertNode(Options options) {
		super(options);
	}

	public InsertNode(BaseElement source) {
		super(source);
	}
}
