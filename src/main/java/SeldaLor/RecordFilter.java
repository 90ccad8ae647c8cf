package SeldaLor;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the records of the nodes a definition selects. A node matches when its name matches the
 * definition, or, with descendants on, when a node under it does; with exclude on the filter
 * keeps the records of the nodes that do not match instead.
 */
public class RecordFilter {
	protected final FilterDefinition definition;
	protected final boolean exclude;
	protected final boolean descendants;

	public RecordFilter(FilterDefinition definition, boolean exclude, boolean descendants) {
		this.definition = definition;
		this.exclude = exclude;
		this.descendants = descendants;
	}

	/**
	 * The records of a node that pass: none when the node does not match, else each record as
	 * {@link #filterRecord} leaves it, less those it drops.
	 */
	public List<Record> apply(Node node, List<Record> records) throws Exception {
		List<Record> kept = new ArrayList<>();
		// A node that does not match drops all of its records, even those filterRecord would keep.
		if (!matches(node)) {
			return kept;
		}
		for (Record r : records) {
			Record out = filterRecord(r);
			if (out != null) {
				kept.add(out);
			}
		}
		return kept;
	}

	protected boolean matches(Node node) throws Exception {
		// Exclusive or: exclude flips the selection. For example, selects true with exclude true
		// gives false.
		return selects(node) != exclude;
	}

	private boolean selects(Node node) {
		if (definition.matches(node.getName())) {
			return true;
		}
		// Null children count as none. The search goes depth first and stops at the first match.
		if (descendants && node.getChildren() != null) {
			for (Node child : node.getChildren()) {
				if (selects(child)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The record as it passes the filter, or null to drop it; records pass unchanged here. */
	protected Record filterRecord(Record record) throws Exception {
		// Subclasses override this to change records or drop them; returning null removes the
		// record from apply's result.
		return record;
	}
}
