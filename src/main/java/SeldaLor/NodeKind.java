package SeldaLor;

/**
 * The scope of a processor that works on one kind of node.
 */
public class NodeKind extends ProcessingScope {
	protected NodeKind(String name) {
		super(name);
	}
}
