package SeldaLor;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * An element on the path being flattened: its name, its parent, its child elements in document
 * order and the values it holds by column index.
 */
public class PathNode {
	private String name = "";
	private PathNode parent;
	private Vector<PathNode> children = new Vector<>();
	private Vector<Object> values = new Vector<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public PathNode getParent() {
		return parent;
	}

	public void setParent(PathNode parent) {
		this.parent = parent;
	}

	public void addChild(PathNode child) {
		children.add(child);
	}

	public Vector<PathNode> getChildren() {
		return children;
	}

	/** The values by column index (null where the node has none). */
	public Vector getValues() {
		return values;
	}

	/**
	 * True when the children have more than one name: each group of same-named children then
	 * multiplies the rows of the groups before it.
	 */
	public boolean groupsChildren() {
		// Only distinct names count: no children, one child, or children that all share one name
		// give false.
		Set<String> names = new HashSet<>();
		for (PathNode c : children) {
			names.add(c.getName());
		}
		return names.size() > 1;
	}

	/** Lets go of the values and the children (rows already given out keep theirs). */
	public void clear() {
		// New vectors instead of clearing the old ones, so any vector already handed out by
		// getValues or getChildren keeps its contents.
		values = new Vector<>();
		children = new Vector<>();
	}
}
