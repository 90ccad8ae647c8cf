package SeldaLor;

/**
 * Resolves the nodes of a tree, one at a time, against the names of a frame.
 */
public interface Resolver {
	/**
	 * The frame gives the names in scope for this node.
	 */
	void resolve(NodeBase node, Frame frame);
}
