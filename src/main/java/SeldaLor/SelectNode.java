package SeldaLor;

/**
 * The template node Query/...Select (a statement with its column values).
 */
public class SelectNode extends StatementNode {
	/**
	 * Protected, so only subclasses and this package build an empty node from options.
	 */
	protected SelectNode(Options options) {
		super(options);
	}

	public SelectNode(BaseElement source) {
		super(source);
	}
}
