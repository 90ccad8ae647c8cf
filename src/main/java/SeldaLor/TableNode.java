package SeldaLor;

/**
 * The template node Table (the table a statement works on).
 */
public class TableNode extends StatementNode {
	/**
	 * Only subclasses build one from options alone; others start from a source element.
	 */
	protected TableNode(Options options) {
		super(options);
	}

	public TableNode(BaseElement source) {
		super(source);
	}
}
