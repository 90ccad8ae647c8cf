package SeldaLor;

/**
 * The tables and columns a checking task works against.
 */
public class MetaModel extends NodeHandler {
	public MetaModel(BaseElement element) {
		super(element);
	}

	/**
	 * Like the one-argument form, but with a parent handler passed on.
	 */
	public MetaModel(NodeHandler parent, BaseElement element) {
		super(parent, element);
	}
}
