package SeldaLor;

/**
 * The kind of a node held by a NodeHolder; NodeType lists them.
 */
public interface TreeNode {
	/**
	 * An enum implementing this interface gets name() from Enum.
	 */
	String name();
}
