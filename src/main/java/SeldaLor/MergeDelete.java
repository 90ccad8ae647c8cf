package SeldaLor;

/**
 * WHEN MATCHED THEN DELETE.
 */
public class MergeDelete extends NodeHolder {
	public MergeDelete() {
		// The node type alone carries the action; there is nothing else to hold.
		super(NodeType.MERGE_DELETE);
	}
}
