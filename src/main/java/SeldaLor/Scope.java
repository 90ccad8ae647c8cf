package SeldaLor;

/**
 * The names visible to a validation pass over one statement.
 */
public class Scope extends NodeHandler {
	public Scope(BaseElement element) {
		super(element);
	}

	public Scope(NodeHandler parent, BaseElement element) {
		super(parent, element);
	}
}
