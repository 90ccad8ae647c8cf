package SeldaLor;

/**
 * The kinds of MERGE WHEN clauses.
 */
public enum NodeType implements TreeNode {
	MERGE_UPDATE, MERGE_INSERT, MERGE_DELETE;
}
