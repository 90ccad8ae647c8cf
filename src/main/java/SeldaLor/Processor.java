package SeldaLor;

/**
 * Walks a node tree, giving each node the table it is checked against (null when there is none).
 */
public interface Processor {
	/**
	 * Callers must handle null, given for nodes with no table to check against.
	 */
	Table getTable(NodeBase node) throws Exception;
}
