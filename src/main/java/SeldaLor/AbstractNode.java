package SeldaLor;

/**
 * NodeBase under the name the list nodes extend.
 */
public abstract class AbstractNode extends NodeBase {
	/**
	 * Passes every argument to NodeBase unchanged, in the same order.
	 */
	protected AbstractNode(Scope scope, String node, Parent parent, boolean optional, boolean empty, Settings settings, Metadata metadata) {
		super(scope, node, parent, optional, empty, settings, metadata);
	}
}
