package SeldaLor;

/**
 * The template node JoinTable (a joined table).
 */
public class JoinNode extends StatementNode {
	/**
	 * Used by copies; the public constructor takes the element it is built from.
	 */
	protected JoinNode(Options options) {
		super(options);
	}

	public JoinNode(BaseElement source) {
		super(source);
	}
}
